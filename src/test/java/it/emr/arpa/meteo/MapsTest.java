/*
 * Robolectric tests that drive the observed-stations map and the radar screen through their
 * buttons and then check the map object, the labels and the downloaded files. Each test launches
 * at MODENA and opens a screen from the side menu with openMenuItem. Map screens get their map
 * asynchronously, so the tests poll with host.until before reading it through mapOf. Marker counts
 * are checked against stationsWith, which fetches the same JSON from Util.observedUrl for the
 * screen's current date and hour. The failure test changes the static Util radar URLs and puts
 * them back in a finally block, because other tests read the same fields.
 */
package it.emr.arpa.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import app.Controllers.OsservatiMapController;
import app.Controllers.RadarController;

import com.google.android.gms.maps.GoogleMap;

import io.welveza.zen.core.ZenFragment;
import io.welveza.zen.http.ZenHTTP;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

public class MapsTest extends AppHarness {

    /**
     * Reads the map field declared on ZenFragment through reflection, so the same helper works for
     * the observed screen and for the radar screen. It gives null until the map has been handed to
     * the screen, which is why callers test for null inside host.until. A reflection failure
     * becomes an IllegalStateException, so the test fails instead of going on with no map.
     */
    static GoogleMap mapOf(ZenFragment screen) {
        try {
            Field map = ZenFragment.class.getDeclaredField("map");
            map.setAccessible(true);
            return (GoogleMap) map.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first pause lets the menu open so that the item's view can be clicked. The second pause
     * lets the chosen screen replace the current one before the caller looks at it.
     */
    void openMenuItem(MainActivity main, int item) {
        main.findViewById(R.id.menuButton).performClick();
        host.run(300);
        main.findViewById(item).performClick();
        host.run(300);
    }

    /** How many stations of the stand-in server have a value of that type at the screen's date and hour */
    static int stationsWith(OsservatiMapController screen, String type) throws Exception {
        // Builds the request from the screen's own state. The hour is parsed to an int, so an hstr
        // of "07" is sent as h=7, the same form as the cache key checked further down.
        // JSONObject.isNull is true both for a JSON null and for a missing key, so a station is
        // counted only when it has a real value for that type.
        JSONArray rows = new JSONObject(new String(ZenHTTP.read(Util.observedUrl + "/map?d=" + screen.current.get("dstring")
                + "&h=" + Integer.parseInt(screen.current.get("hstr").toString())), "UTF-8")).getJSONArray("data");
        int count = 0;
        for (int i = 0; i < rows.length(); i++) {
            count += rows.getJSONObject(i).isNull(type) ? 0 : 1;
        }
        return count;
    }

    @Test
    public void observedMapShowsStationValuesByTypeDayAndHour() throws Exception {
        MainActivity main = launch(MODENA);
        openMenuItem(main, R.id.menu_osservati);
        OsservatiMapController screen = (OsservatiMapController) App.fragments().getCurrentInstance();
        // Waits until the map has arrived and at least one marker is on it, because markers are
        // added only after the asynchronous map callback and the data download.
        assertTrue(host.until(() -> mapOf(screen) != null && !mapOf(screen).markers.isEmpty(), 8000));
        GoogleMap map = mapOf(screen);
        // Temperature is the type shown on opening, so there is one marker for each station that
        // has a temperature.
        assertEquals(stationsWith(screen, "temperature"), map.markers.size());
        assertEquals(MODENA[0], map.cameraTarget.latitude, 1e-6);
        assertNotNull(map.markers.get(0).icon.bitmap);
        assertNull(Host.dialog());

        main.findViewById(R.id.butt_humidity).performClick();
        host.run(200);
        // Some stations have no humidity, so the two counts differ. Without this check, the marker
        // count below would pass even if the button had not changed the type.
        assertTrue(stationsWith(screen, "humidity") < stationsWith(screen, "temperature"));
        assertEquals(stationsWith(screen, "humidity"), map.markers.size());
        // The selected type's indicator is opaque white (0xffffffff), and the one that is no
        // longer selected is fully transparent (0).
        assertEquals(0xffffffff, ((ColorDrawable) main.findViewById(R.id.butt_humidity_selected).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) main.findViewById(R.id.butt_temperature_selected).getBackground()).getColor());

        main.findViewById(R.id.osservati_applybutt_ieri).performClick();
        // The day change loads new data behind a dialog. The test waits for that dialog to close
        // before it reads the date and the markers.
        assertTrue(host.until(() -> Host.dialog() == null, 5000));
        assertEquals(ForecastTest.today(-1), screen.current.get("dstring"));
        assertEquals(stationsWith(screen, "humidity"), map.markers.size());

        // the hour picker: whole hours only, then the map of that hour
        main.findViewById(R.id.mappaosss_ora).performClick();
        host.run(200);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to 7:30, but the saved state shows minute 0, so the dialog keeps whole
        // hours.
        picker.updateTime(7, 30);
        assertEquals(0, picker.onSaveInstanceState().getInt("minute"));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> Host.dialog() == null, 5000));
        // The label pads the hour to two digits, and so does hstr. The cache key uses the unpadded
        // hour, so the map for hour 7 must now be cached under h=7.
        assertEquals("h 07 : 00", ((TextView) main.findViewById(R.id.mappaosss_ora)).getText().toString());
        assertEquals("07", screen.current.get("hstr"));
        assertNotNull(App.cache().get(Util.observedUrl + "/map?d=" + ForecastTest.today(-1) + "&h=7", 15));
        assertEquals(stationsWith(screen, "humidity"), map.markers.size());
    }

    /**
     * The screen keeps its frame times in an untyped map, so the cast to List<String> is
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void radarDownloadsItsFramesAndStepsPlaysAndGoesBack() throws Exception {
        MainActivity main = launch(MODENA);
        openMenuItem(main, R.id.menu_radar);
        FragmentActivity radar = (FragmentActivity) host.front();
        assertTrue(radar instanceof RadarActivity);
        host.run(200);
        RadarController screen = (RadarController) radar.getSupportFragmentManager().findFragmentById(R.id.radar_fragmentContainer);
        TextView hour = (TextView) radar.findViewById(R.id.radar_hour);
        // A non-empty hour label is the sign that the frame list has arrived and the first frame
        // is shown. The wait is long because all frames are downloaded first.
        assertTrue(host.until(() -> hour.getText().length() > 0, 10000));
        List<String> times = (List<String>) screen.current.get("times");
        // Ten frame times, and one saved file for each in radar_images.
        assertEquals(10, times.size());
        assertEquals(10, new File(App.context().getFilesDir(), "radar_images").list().length);
        GoogleMap map = mapOf(screen);
        assertEquals(1, map.groundOverlays.size());
        assertNotNull(map.groundOverlays.get(0).image.bitmap);
        // There is a single overlay whose image is swapped from frame to frame; its bounds start
        // at latitude 42.
        assertEquals(42, map.groundOverlays.get(0).bounds.southwest.latitude, 1e-6);
        // it starts on the newest observed frame
        assertEquals("h " + times.get(5).substring(9), hour.getText().toString());
        // The time strings are taken as yyyyMMdd followed by the time. substring(9) is the time
        // after the space, and the day label is made from characters 6-8, 4-6 and 2-4, giving "dd
        // / MM / yy".
        String d = times.get(5);
        assertEquals(d.substring(6, 8) + " / " + d.substring(4, 6) + " / " + d.substring(2, 4),
                ((TextView) radar.findViewById(R.id.radar_day)).getText().toString());

        // Forward from index 5 shows index 6, and two steps back show index 4. Forward after last
        // stays on index 9, so stepping does not wrap.
        radar.findViewById(R.id.radar_forward).performClick();
        host.run(100);
        assertEquals("h " + times.get(6).substring(9), hour.getText().toString());
        radar.findViewById(R.id.radar_backward).performClick();
        radar.findViewById(R.id.radar_backward).performClick();
        host.run(100);
        assertEquals("h " + times.get(4).substring(9), hour.getText().toString());
        radar.findViewById(R.id.radar_last).performClick();
        radar.findViewById(R.id.radar_forward).performClick();
        host.run(100);
        assertEquals("h " + times.get(9).substring(9), hour.getText().toString());

        // playing wraps from the last frame to the first
        radar.findViewById(R.id.radar_play).performClick();
        // Play started on the last frame must reach index 0 within the limit. The second click
        // stops playback, and there is still only one overlay.
        assertTrue(host.until(() -> hour.getText().toString().equals("h " + times.get(0).substring(9)), 3000));
        radar.findViewById(R.id.radar_play).performClick();
        assertEquals(1, map.groundOverlays.size());

        radar.findViewById(R.id.radar_back).performClick();
        host.run(200);
        assertSame(main, host.front());
    }

    @Test
    public void failedRadarDataOrDownloadsShowTheErrorAndGoBack() {
        // Util.radarUrl and Util.radarImgUrl are static and shared, so their values are saved here
        // and restored in finally.
        String data = Util.radarUrl, images = Util.radarImgUrl;
        try {
            MainActivity main = launch(MODENA);
            // First case: the frame-list URL is broken. Second case: the list loads but the image
            // prefix is broken. Both must show the no_radar alert, and OK must go back to a main
            // activity that is not finishing.
            for (String[] urls : new String[][] {{Util.baseUrl + "missing", images}, {data, Util.baseUrl + "missing/"}}) {
                Util.radarUrl = urls[0];
                Util.radarImgUrl = urls[1];
                openMenuItem(main, R.id.menu_radar);
                assertTrue(host.front() instanceof RadarActivity);
                assertTrue(host.until(() -> main.getString(R.string.no_radar).equals(alertMessage()), 10000));
                pressAlert(AlertDialog.BUTTON_POSITIVE);
                host.run(200);
                assertSame(main, host.front());
                assertFalse(main.isFinishing());
            }
            // the next radar downloads the frames again
            Util.radarImgUrl = images;
            openMenuItem(main, R.id.menu_radar);
            assertTrue(host.until(() -> ((TextView) host.front().findViewById(R.id.radar_hour)).getText().length() > 0, 10000));
            assertEquals(10, new File(App.context().getFilesDir(), "radar_images").list().length);
            host.front().findViewById(R.id.radar_back).performClick();
            host.run(200);
        } finally {
            Util.radarUrl = data;
            Util.radarImgUrl = images;
        }
    }
}
