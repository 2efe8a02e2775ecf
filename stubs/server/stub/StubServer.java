// Stand-in for the two outside services the app calls, run on this machine: the weather service's
// forecast server (Util.baseUrl: forecasts, forecasts/map, observed/map, radar, radarimg/) and the
// geocoding web service (ZenGeoUtil: search by name, reverse lookup). Its answers are computed
// from the request, the date and the gazetteer stubs/data/places.tsv.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
    /** Weather icon names, shared with the app's drawables and strings. */
    static final String[] ICONS = {"sereno", "poco_nuvoloso", "nuvoloso", "pioggia", "temporale", "neve"};
    static final String[] TEXT_IT = {"Sereno", "Poco nuvoloso", "Nuvoloso", "Pioggia", "Temporale", "Neve"};
    static final String[] TEXT_EN = {"Clear", "Partly cloudy", "Cloudy", "Rain", "Thunderstorm", "Snow"};
    /** Offsets from the day's mean temperature for the eight 3-hour slots. */
    static final int[] DIURNAL = {-4, -5, -3, 1, 4, 5, 2, -1};
    static final String[] PHASES = {"night", "morning", "afternoon", "evening"};
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter FRAME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm");

    static class Place {
        String name, municipality, province, provinceLong, region;
        double lat, lon;
        int meanTemp;
    }

    final List<Place> places = new ArrayList<Place>();

    StubServer() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("/places.tsv"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split("\t");
            Place p = new Place();
            p.name = f[0];
            p.municipality = f[1];
            p.province = f[2];
            p.provinceLong = f[3];
            p.region = f[4];
            p.lat = Double.parseDouble(f[5]);
            p.lon = Double.parseDouble(f[6]);
            p.meanTemp = Integer.parseInt(f[7]);
            places.add(p);
        }
        in.close();
    }

    /**
     * Starts the server once on a free loopback port and points the app's address settings
     * (meteo.baseUrl, zen.geocodeUrl) at it.
     * @return The base address
     */
    public static synchronized String start() throws IOException {
        String url = System.getProperty("meteo.baseUrl");
        if (url == null) {
            url = "http://127.0.0.1:" + listen(0) + "/";
            System.setProperty("meteo.baseUrl", url);
            System.setProperty("zen.geocodeUrl", url + "geocode/");
        }
        return url;
    }

    static int listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new StubServer());
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    /** Runs the server alone: StubServer [port]. */
    public static void main(String[] args) throws IOException {
        System.out.println("stand-in servers at http://127.0.0.1:" + listen(args.length > 0 ? Integer.parseInt(args[0]) : 8090) + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "application/json";
        try {
            if (path.equals("/apis/api/json/forecasts")) {
                body = json(forecast(nearest(num(q, "lat"), num(q, "lon"), true), "en".equals(q.get("lang"))));
            } else if (path.equals("/apis/api/json/forecasts/map")) {
                body = json(forecastMap());
            } else if (path.equals("/apis/api/json/observed/map")) {
                body = json(observed(LocalDate.parse(q.get("d"), DAY), Integer.parseInt(q.get("h"))));
            } else if (path.equals("/apis/api/json/radar")) {
                body = json(radar(LocalDateTime.now()));
            } else if (path.startsWith("/radarimg/")) {
                body = radarImage(path.substring(10), q);
                type = "image/png";
            } else if (path.equals("/geocode/json")) {
                body = json(geocode(q));
            } else {
                body = null;
            }
        } catch (RuntimeException | JSONException e) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static double num(Map<String, String> q, String key) {
        return Double.parseDouble(q.get(key));
    }

    static byte[] json(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A stable number from its parts, so the same request always gets the same answer. */
    static int hash(Object... parts) {
        StringBuilder s = new StringBuilder();
        for (Object p : parts) s.append(p).append('|');
        int h = s.toString().hashCode() * 0x9E3779B1;
        return (h ^ (h >>> 15)) & 0x7fffffff;
    }

    Place nearest(double lat, double lon, boolean inRegionOnly) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double d = (p.lat - lat) * (p.lat - lat) + (p.lon - lon) * (p.lon - lon);
            if ((!inRegionOnly || p.region.equals("Emilia-Romagna")) && d < bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Mean temperature of the day: the place's mean, the season and a day-to-day swing. */
    static int dayMean(Place p, LocalDate day) {
        double season = 9 * Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.0);
        return (int) Math.round(p.meanTemp + season) + hash(p.name, day) % 7 - 3;
    }

    static int icon(int mean, Object... parts) {
        int roll = hash(parts) % 10;
        int icon = roll < 4 ? 0 : roll < 6 ? 1 : roll < 7 ? 2 : roll < 9 ? 3 : 4;
        return icon == 3 && mean < 3 ? 5 : icon;
    }

    JSONObject forecast(Place p, boolean english) throws JSONException {
        JSONObject days = new JSONObject();
        for (int d = 0; d < 3; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            int mean = dayMean(p, day);
            JSONArray weather = new JSONArray(), texts = new JSONArray(), rain = new JSONArray(), wind = new JSONArray();
            JSONArray temperature = new JSONArray(), humidity = new JSONArray();
            boolean wet = false;
            for (int i = 0; i < 4; i++) {
                int icon = icon(mean, p.name, day, i);
                wet |= icon >= 3;
                weather.put(ICONS[icon]);
                texts.put(english ? TEXT_EN[icon] : TEXT_IT[icon]);
                int h = hash(p.name, day, i, "rain");
                rain.put(icon == 3 ? 1 + h % 8 : icon == 4 ? 10 + h % 20 : icon == 5 ? 1 + h % 5 : 0);
                wind.put(new JSONObject().put("d", hash(p.name, day, i, "dir") % 360).put("v", (3 + h % 25) + " km/h"));
            }
            for (int k = 0; k < 8; k++) {
                temperature.put(mean + DIURNAL[k]);
                humidity.put(Math.min(100, 70 - 3 * DIURNAL[k] + (wet ? 15 : 0)));
            }
            days.put(day.format(DAY), new JSONObject().put("weather", weather).put("temperature", temperature)
                    .put("humidity", humidity).put("precipitation", rain).put("wind", wind).put("wstrings", texts));
        }
        return new JSONObject().put("data", new JSONObject().put("place", p.name).put("days", days));
    }

    /** The regional map: 14 areas, an icon for each phase of today, tomorrow and the day after. */
    JSONObject forecastMap() throws JSONException {
        JSONArray data = new JSONArray();
        for (int d = 0; d < 3; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            JSONObject times = new JSONObject();
            for (String phase : PHASES) {
                JSONArray icons = new JSONArray();
                for (int area = 0; area < 14; area++) {
                    icons.put(ICONS[icon(10, "map", day, phase, area)]);
                }
                times.put(phase, icons);
            }
            data.put(new JSONObject().put("times", times));
        }
        return new JSONObject().put("data", data);
    }

    /** Readings of the region's stations at that date and hour; a station lacks one sensor. */
    JSONObject observed(LocalDate day, int hour) throws JSONException {
        JSONArray data = new JSONArray();
        for (Place p : places) {
            if (!p.region.equals("Emilia-Romagna")) continue;
            int temperature = dayMean(p, day) + (int) Math.round(5 * Math.sin(2 * Math.PI * (hour - 9) / 24.0)) + hash(p.name, day, hour) % 3 - 1;
            int h = hash(p.name, day, hour, "obs");
            JSONObject row = new JSONObject()
                    .put("temperature", temperature)
                    .put("humidity", 40 + h % 55)
                    .put("wind", h % 30)
                    .put("precipitation", h % 4 == 0 ? h % 12 : 0)
                    .put("geo", new JSONObject().put("lat", p.lat).put("lon", p.lon));
            if (hash(p.name, "sensors") % 5 == 0) row.put("humidity", JSONObject.NULL);
            data.put(row);
        }
        return new JSONObject().put("data", data);
    }

    /** Six observed frames up to now and four forecast frames after it, 15 minutes apart. */
    static JSONObject radar(LocalDateTime now) throws JSONException {
        LocalDateTime last = now.withSecond(0).withNano(0).withMinute(now.getMinute() / 15 * 15);
        JSONArray obs = new JSONArray(), fore = new JSONArray();
        for (int i = -5; i <= 4; i++) {
            LocalDateTime t = last.plusMinutes(15L * i);
            String key = (i <= 0 ? "obs" : "fc") + t.format(FRAME);
            (i <= 0 ? obs : fore).put(new JSONObject().put("key", key).put("date", t.format(DATE)));
        }
        return new JSONObject().put("data", new JSONObject().put("obs", obs).put("fore", fore));
    }

    /** A frame: rain cells drifting east with the frame's time; disp 0, 1, 2 give large, medium, small. */
    static byte[] radarImage(String key, Map<String, String> q) {
        boolean forecast = key.startsWith("fc");
        if (forecast != "forecast".equals(q.get("imtype")) || !key.matches("(obs|fc)\\d{12}")) {
            return null;
        }
        int scale = 4 >> Integer.parseInt(q.getOrDefault("disp", "1"));
        int width = 200 * scale, height = 125 * scale;
        LocalDateTime t = LocalDateTime.parse(key.replaceAll("\\D", ""), FRAME);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(forecast ? new Color(230, 120, 30, 200) : new Color(30, 90, 230, 200));
        int step = (t.getHour() * 60 + t.getMinute()) / 15;
        for (int cell = 0; cell < 3; cell++) {
            int h = hash(t.toLocalDate(), cell);
            int x = (h % width + step * width / 40) % width;
            g.fillOval(x, h % (height - 20), 20 * scale, 12 * scale);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The geocoding service: latlng gives the nearest place, address the places matching it. */
    JSONObject geocode(Map<String, String> q) throws JSONException {
        JSONArray results = new JSONArray();
        if (q.containsKey("latlng")) {
            String[] ll = q.get("latlng").split(",");
            // Reverse lookup always gives exactly one result here: the nearest place in the whole
            // gazetteer, however far away it is, so the status is OK whenever the gazetteer has
            // any place. The geocoding service whose answer format this copies can instead return
            // several results, from street level up to country, for one point.
            results.put(address(nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), false)));
        } else {
            String text = q.get("address").toLowerCase();
            Map<String, String> filter = new HashMap<String, String>();
            // Only the administrative_area and country filters take effect here. Other filters in
            // components, such as locality or postal_code, are ignored, unlike the geocoding
            // service whose format this copies, which applies them. The address itself matches
            // only as a case-insensitive substring of a place's name or municipality, not as a
            // full address.
            for (String c : q.getOrDefault("components", "").split("\\|")) {
                if (c.contains(":")) filter.put(c.substring(0, c.indexOf(':')), c.substring(c.indexOf(':') + 1));
            }
            for (Place p : places) {
                if ((p.name.toLowerCase().contains(text) || p.municipality.toLowerCase().contains(text))
                        && filter.getOrDefault("administrative_area", p.region).equals(p.region)
                        && filter.getOrDefault("country", "IT").equals("IT")) {
                    results.put(address(p));
                }
            }
        }
        return new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    static JSONObject address(Place p) throws JSONException {
        JSONArray components = new JSONArray()
                .put(component(p.name, p.name, "locality"))
                .put(component(p.municipality, p.municipality, "administrative_area_level_3"))
                .put(component(p.provinceLong, p.province, "administrative_area_level_2"))
                .put(component(p.region, p.region, "administrative_area_level_1"))
                .put(component("Italia", "IT", "country"));
        return new JSONObject().put("address_components", components)
                .put("formatted_address", p.name + ", " + p.province + ", Italia")
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.lat).put("lng", p.lon)));
    }

    static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", longName).put("short_name", shortName)
                .put("types", new JSONArray().put(type).put("political"));
    }
}
