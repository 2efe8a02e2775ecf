package io.welveza.zen.geo;

import io.welveza.zen.core.ZenApplication;
import io.welveza.zen.http.ZenHTTP;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geocoding through the geocoding web service: its results are handed on as an array of
 * {locality, municipality, province, region, lat, lon}.
 */
public class ZenGeoUtil {

    /**
     * The service's address; the system property zen.geocodeUrl replaces it.
     */
    public static String serviceUrl() {
        return System.getProperty("zen.geocodeUrl", "https://maps.googleapis.com/maps/api/geocode/");
    }

    /**
     * Reverse geocoding: calls target's methodName(JSONArray) with the places at lat, lon.
     * @param format The service's output format, "json"
     */
    public static void positionToAddress(double lat, double lon, String methodName, Object target, String format) {
        request(serviceUrl() + format + "?latlng=" + lat + "," + lon, methodName, target, null);
    }

    /**
     * Looks a place name up: calls target's methodName(JSONArray) with the places found.
     * @param components Filters, e.g. country IT
     * @param options province=short gives the province's short name
     */
    public static void findPosition(String text, String methodName, Object target, String format,
                                    Map<String, String> components, Map<String, String> options) {
        StringBuilder filter = new StringBuilder();
        for (Map.Entry<String, String> component : components.entrySet()) {
            filter.append(filter.length() > 0 ? "|" : "").append(component.getKey()).append(':').append(component.getValue());
        }
        try {
            request(serviceUrl() + format + "?address=" + URLEncoder.encode(text, "UTF-8")
                    + "&components=" + URLEncoder.encode(filter.toString(), "UTF-8"), methodName, target, options);
        } catch (Exception e) {
            ZenApplication.log.e(e);
        }
    }

    /**
     * Off the UI thread; a failed request hands on an empty array.
     */
    private static void request(final String url, final String methodName, final Object target,
                                final Map<String, String> options) {
        ZenHTTP.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray places = new JSONArray();
                try {
                    JSONArray results = new JSONObject(new String(ZenHTTP.read(url), "UTF-8")).getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        places.put(toPlace(results.getJSONObject(i), options));
                    }
                } catch (Exception e) {
                    ZenApplication.log.e(e);
                }
                ZenHTTP.callOnUI(target, methodName, new Class<?>[]{JSONArray.class}, places);
            }
        });
    }

    static JSONObject toPlace(JSONObject result, Map<String, String> options) throws Exception {
        boolean shortProvince = options != null && "short".equals(options.get("province"));
        JSONObject place = new JSONObject();
        JSONArray components = result.getJSONArray("address_components");
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            String type = component.getJSONArray("types").getString(0);
            String name = component.getString("long_name");
            if (type.equals("locality")) {
                place.put("locality", name);
            } else if (type.equals("administrative_area_level_3")) {
                place.put("municipality", name);
            } else if (type.equals("administrative_area_level_2")) {
                place.put("province", shortProvince ? component.getString("short_name") : name);
            } else if (type.equals("administrative_area_level_1")) {
                place.put("region", name);
            }
        }
        if (!place.has("municipality")) {
            place.put("municipality", place.optString("locality"));
        }
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        place.put("lat", "" + location.getDouble("lat"));
        place.put("lon", "" + location.getDouble("lng"));
        return place;
    }
}
