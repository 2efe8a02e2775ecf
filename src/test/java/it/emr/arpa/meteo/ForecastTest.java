/*
 * Tests the forecast screen of MainActivity against the answers of StubServer. Expected values are
 * read from the same URLs with ZenHTTP.read, so the assertions follow whatever the server returns
 * rather than fixed strings. Several tests start the app, then put an altered copy of an answer
 * into App.cache under the exact key the app uses, so the next launch renders from that copy.
 * Other tests click views directly or tap through touch events, then run the host long enough for
 * animations to finish before checking views.
 */
package it.emr.arpa.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.Controllers.PrevisioniDetailController;
import app.Controllers.SearchController;

import io.welveza.zen.core.ZenResManager;
import io.welveza.zen.http.ZenHTTP;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ForecastTest extends AppHarness {

    /**
     * Returns the key format of the days object, yyyyMMdd in the default time zone. Calendar.add
     * rolls over month and year, so plusDays 1 at the end of a month still gives the next day.
     */
    static String today(int plusDays) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, plusDays);
        return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
    }

    /** The stand-in server's answer for the forecast page of a place */
    static JSONObject serverForecast(double[] place) throws Exception {
        // Reads the page answer as a UTF-8 string and parses it; a non-JSON answer throws.
        return new JSONObject(new String(ZenHTTP.read(forecastUrl(place)), "UTF-8"));
    }

    /** Modena's day, today plus the days given, in the stand-in server's answer */
    static JSONObject serverDay(int plusDays) throws Exception {
        return serverForecast(MODENA).getJSONObject("data").getJSONObject("days").getJSONObject(today(plusDays));
    }

    /**
     * This must match the app's cache key exactly, because the refresh test finds the app's stored
     * answer under it. lat and lon print as Java doubles, and lang is the default locale's
     * language code.
     */
    static String forecastUrl(double[] place) {
        return Util.forecastsUrl + "?lat=" + place[0] + "&lon=" + place[1] + "&lang=" + Locale.getDefault().getLanguage();
    }

    @Test
    public void pageOneShowsTheForecastOfThePlaceTheFixNames() throws Exception {
        launch(MODENA);
        View page = page(1).getView();
        // A fix inside the region names its own place rather than the Bologna fallback.
        assertEquals("Modena", text(page, R.id.detail_location));
        assertEquals(View.VISIBLE, page.findViewById(R.id.city_main_season).getVisibility());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()), text(page, R.id.forecast_day));
        JSONObject day = serverDay(0);
        // wstrings holds one string per phase: index 0 is night, 1 morning, and 2 afternoon, as
        // the tomorrow test checks.
        assertEquals(day.getJSONArray("wstrings").getString(1), text(page, R.id.morning_weather));
        assertEquals(day.getJSONArray("wstrings").getString(0), text(page, R.id.night_weather));
        assertNotNull(((ImageView) page.findViewById(R.id.evening_weather_icon)).getDrawable());
        // The update time is two digits each for day, month, hour and minute, in the form dd/MM
        // HH:mm.
        assertTrue(text(page, R.id.detail_update_text).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        // Pager position 0 holds the search page, which is why forecast pages start at position 1.
        assertTrue(forecast().getFragment(0) instanceof SearchController);
    }

    @Test
    public void fixOutsideTheRegionFallsBackToBolognaOnceAndItsGeoButtonSavesIt() {
        // Milan lies outside the region, so the page shows Bologna together with the
        // no-geolocation alert.
        MainActivity main = launch(MILANO);
        PrevisioniDetailController page = page(1);
        assertEquals("Bologna", text(page.getView(), R.id.detail_location));
        // lat keeps the fallback's own string, 44.494887, which is finer than BOLOGNA's 44.4949.
        assertEquals("44.494887", page.lat);
        assertEquals(main.getString(R.string.no_geoloc), alertMessage());
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        // Pressing the positive button records on the activity that the alert has been shown.
        assertTrue(main.geoAlertShown);

        // For the fallback place, detail_remove saves Bologna as a preference, shows the
        // location_added toast and enables trash.
        page.getView().findViewById(R.id.detail_remove).performClick();
        assertEquals(main.getString(R.string.location_added), ShadowToast.getTextOfLatestToast());
        main.getDb().open();
        assertNotNull(main.getDb().getPref("Bologna"));
        assertTrue(page.trashEnabled);
    }

    @Test
    public void geoButtonSavesTheCurrentPlaceOnce() {
        MainActivity main = launch(MODENA);
        View trash = page(1).getView().findViewById(R.id.detail_remove);
        // Once the place is saved the button is gone, but performClick still runs its listener on
        // a gone view. The single preference counted below proves that the listener itself refuses
        // a duplicate.
        trash.performClick();
        assertEquals(View.GONE, trash.getVisibility());
        trash.performClick();
        // The preference store is opened before it is read.
        main.getDb().open();
        assertEquals(1, main.getDb().getAllPrefs().size());
        assertEquals("Modena", main.getDb().getAllPrefs().get(0).getEid());
    }

    @Test
    public void dayTabsRenderThatDayAndRecolourTheTabs() throws Exception {
        MainActivity main = launch(MODENA);
        View page = page(1).getView();
        // The day tabs belong to the activity, yet clicking one re-renders page 1 with that day's
        // date and weather strings.
        main.findViewById(R.id.tomorrow).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(tomorrow.getTime()), text(page, R.id.forecast_day));
        JSONObject day = serverDay(1);
        assertEquals(day.getJSONArray("wstrings").getString(2), text(page, R.id.afternoon_weather));
        // The selected tab's RelativeLayout gets 0xff005e9d, and the tab selected before it
        // returns to 0xff0d3360.
        assertEquals(0xff005e9d, tabColour(main, R.id.tomorrow));
        assertEquals(0xff0d3360, tabColour(main, R.id.today));

        main.findViewById(R.id.duedays).performClick();
        assertEquals(0xff005e9d, tabColour(main, R.id.duedays));
        assertEquals(0xff0d3360, tabColour(main, R.id.tomorrow));
    }

    static int tabColour(MainActivity main, int button) {
        // The colour sits on the button's parent. This throws ClassCastException if that parent is
        // not a RelativeLayout or its background is not a ColorDrawable.
        return ((ColorDrawable) ((RelativeLayout) main.findViewById(button).getParent()).getBackground()).getColor();
    }

    @Test
    public void aDayMissingFromTheDataShowsTheErrorDialog() throws Exception {
        // The app is started first and run for 1200 ms, then the cached answer is replaced; launch
        // below reuses the running app and only gives the fix.
        host.launch();
        host.run(1200);
        JSONObject response = serverForecast(MODENA);
        // JSONObject.remove drops tomorrow's key, so the tomorrow tab finds no data and shows the
        // no_dati alert.
        response.getJSONObject("data").getJSONObject("days").remove(today(1));
        App.cache().put(forecastUrl(MODENA), response.toString());
        MainActivity main = launch(MODENA);
        main.findViewById(R.id.tomorrow).performClick();
        assertEquals(main.getString(R.string.no_dati), alertMessage());
    }

    @Test
    public void tappingAPhaseOpensItsPanelAgainClosesAnotherSwaps() throws Exception {
        launch(MODENA);
        View page = page(1).getView();
        View panel = page.findViewById(R.id.inner_block);
        // The panel starts invisible; when closed it is also collapsed to height 0, as the end of
        // this test checks.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // tap dispatches real touch events through the activity, so the block's touch handling is
        // exercised, and 500 ms lets the opening animation reach its final height of 230 px.
        tap(page.findViewById(R.id.morning_block));
        host.run(500);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(230, panel.getLayoutParams().height);
        JSONObject day = serverDay(0);
        assertEquals("Morning", text(page, R.id.forecast_hour));
        // Hourly arrays run in 3-hour slots from midnight, so morning's first slot, h 6/9, reads
        // temperature index 2, and its second slot reads humidity index 3. Night's first slot, h
        // 0/3, is index 0.
        assertEquals("h 6/9", text(page, R.id.time0));
        assertEquals(day.getJSONArray("temperature").getString(2), text(page, R.id.temp0));
        assertEquals(day.getJSONArray("humidity").getString(3), text(page, R.id.hum1));
        // The wind text starts with the v field of wind entry 1 followed by " - ".
        assertTrue(text(page, R.id.wind_text).startsWith(day.getJSONArray("wind").getJSONObject(1).getString("v") + " - "));
        assertNotNull(page.findViewById(R.id.morning_block_selector).getBackground());
        // a decimal amount of rain counts as rain
        assertEquals("0-5", page(1).getRainLabel("2.5"));
        // getDropHeight shrinks as rain grows: 2.5 gives less than 0 does.
        assertTrue(page(1).getDropHeight("2.5") < page(1).getDropHeight("0"));

        // Tapping another phase swaps the content while the panel stays open, and removes
        // morning's selector background.
        tap(page.findViewById(R.id.night_block));
        host.run(500);
        assertEquals("Night", text(page, R.id.forecast_hour));
        assertEquals("h 0/3", text(page, R.id.time0));
        assertNull(page.findViewById(R.id.morning_block_selector).getBackground());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Tapping the open phase again closes it to invisible and height 0.
        tap(page.findViewById(R.id.night_block));
        host.run(500);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(0, panel.getLayoutParams().height);
    }

    @Test
    public void refreshFetchesAnewPastTheCache() throws Exception {
        host.launch();
        host.run(1200);
        JSONObject stale = serverForecast(MODENA);
        // Only today's morning string is changed to Stale, so the first render can be told apart
        // from the server's data.
        stale.getJSONObject("data").getJSONObject("days").getJSONObject(today(0)).getJSONArray("wstrings").put(1, "Stale");
        App.cache().put(forecastUrl(MODENA), stale.toString());
        // The modena_time key holds the update time the page shows, so a cached value is displayed
        // as it stands.
        App.cache().put("modena_time", "01/01 00:00");
        launch(MODENA);
        View page = page(1).getView();
        assertEquals("Stale", text(page, R.id.morning_weather));
        assertEquals("01/01 00:00", text(page, R.id.detail_update_text));

        // The update button fetches past the fresh cache: the page reaches the server's morning
        // string within 5000 ms, and the cache then holds the server's answer.
        page.findViewById(R.id.detail_update_button).performClick();
        String fresh = serverDay(0).getJSONArray("wstrings").getString(1);
        assertTrue(host.until(() -> text(page, R.id.morning_weather).equals(fresh), 5000));
        assertEquals(serverForecast(MODENA).toString(), App.cache().get(forecastUrl(MODENA), 15));
        assertTrue(text(page, R.id.detail_update_text).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertNotEquals("01/01 00:00", text(page, R.id.detail_update_text));
    }

    @Test
    public void withoutAFixBolognaIsShownWithTheNoGeolocationDialog() {
        // No fix is ever given, so unlike launch() this only waits up to 15000 ms for page 1 to
        // show a date.
        host.launch();
        assertTrue(host.until(() -> page(1) != null && page(1).getView() != null
                && text(page(1).getView(), R.id.forecast_day).length() > 0, 15000));
        assertEquals("Bologna", text(page(1).getView(), R.id.detail_location));
        assertEquals("44.494887", page(1).lat);
        assertEquals(App.context().getString(R.string.no_geoloc), alertMessage());
    }

    @Test
    public void regionalMapShowsFourteenIconsCyclingThePhasesAndFollowsTheDayTabs() throws Exception {
        MainActivity main = launch(MODENA);
        View mapToggle = main.findViewById(R.id.mapToggle);
        // The test waits until the toggle has a listener, because a click before then would run no
        // listener.
        assertTrue(host.until(mapToggle::hasOnClickListeners, 5000));
        // data holds one entry per day in tab order, each with a times object keyed by phase,
        // which holds at least 14 icon names.
        JSONArray days = new JSONObject(new String(ZenHTTP.read(Util.forecastsUrl + "/map"), "UTF-8")).getJSONArray("data");
        ViewGroup icons = (ViewGroup) main.findViewById(R.id.map_overlays);
        View pager = main.findViewById(R.id.flipper);

        mapToggle.performClick();
        host.run(500);
        // Opening the map slides the pager down by map_block's height; 0.5 px allows for the float
        // translation.
        assertEquals(main.findViewById(R.id.map_block).getHeight(), pager.getTranslationY(), 0.5);
        assertEquals(14, icons.getChildCount());
        assertEquals("Night", text(main.getWindow().getDecorView(), R.id.map_spinner_text));
        assertIcons(icons, days.getJSONObject(0).getJSONObject("times").getJSONArray("night"));

        // After 4200 ms more of running, the spinner has moved on from Night to Morning and the
        // icons follow.
        host.run(4200);
        assertEquals("Morning", text(main.getWindow().getDecorView(), R.id.map_spinner_text));
        assertIcons(icons, days.getJSONObject(0).getJSONObject("times").getJSONArray("morning"));

        // Changing the day restarts the cycle at Night with that day's icons.
        main.findViewById(R.id.tomorrow).performClick();
        host.run(100);
        assertEquals("Night", text(main.getWindow().getDecorView(), R.id.map_spinner_text));
        assertIcons(icons, days.getJSONObject(1).getJSONObject("times").getJSONArray("night"));

        mapToggle.performClick();
        host.run(500);
        assertEquals(0, pager.getTranslationY(), 0.5);
    }

    static void assertIcons(ViewGroup icons, JSONArray names) throws Exception {
        // Each overlay must show the drawable whose name is the entry plus _map, compared by
        // resource id through the Robolectric shadow.
        for (int i = 0; i < 14; i++) {
            assertEquals(ZenResManager.getDrawableId(names.getString(i) + "_map"),
                    shadowOf(((ImageView) icons.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void regionalMapOfADayWithoutDataShowsTheErrorLabel() throws Exception {
        host.launch();
        host.run(1200);
        JSONObject map = new JSONObject(new String(ZenHTTP.read(Util.forecastsUrl + "/map"), "UTF-8"));
        // data[2] is the day after tomorrow, the duedays tab, so that tab is left with no map
        // data.
        map.getJSONArray("data").remove(2);
        App.cache().put(Util.forecastsUrl + "/map", map.toString());
        MainActivity main = launch(MODENA);
        assertTrue(host.until(main.findViewById(R.id.mapToggle)::hasOnClickListeners, 5000));
        main.findViewById(R.id.duedays).performClick();
        main.findViewById(R.id.mapToggle).performClick();
        host.run(500);
        // The error label replaces the icons, which are made invisible rather than gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_error).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.map_overlays).getVisibility());
    }
}
