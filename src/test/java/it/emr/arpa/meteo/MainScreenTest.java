/*
 * Tests the app's activity flow as Host drives it: splash to main screen, the tablet variant, the
 * no-connection alert, the sliding menu, and settings. The settings tests cover language changes,
 * the info dialog and the easter screen reached by quick taps on the version. Host starts
 * activities the app requests and destroys finishing ones between steps, so most assertions follow
 * a host.run or until.
 */
package it.emr.arpa.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import app.Controllers.OsservatiMapController;
import app.Controllers.PrevisioniController;

import io.welveza.zen.translator.ZenTranslator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class MainScreenTest extends AppHarness {

    @Test
    public void splashHandsOverToTheMainScreenShowingTheForecast() {
        // Splash is still in front after 500 ms and gone by 1200, so its handover delay falls in
        // between.
        assertTrue(host.launch() instanceof Splashscreen);
        host.run(500);
        assertTrue(host.front() instanceof Splashscreen);
        host.run(700);
        assertTrue(host.front() instanceof MainActivity);
        // App reports the new main screen as its app activity, and its fragment manager has opened
        // previsioni.
        assertSame(host.front(), App.getAppActivity());
        assertEquals("previsioni", App.fragments().getCurrent());
        assertTrue(App.fragments().getCurrentInstance() instanceof PrevisioniController);
        assertNotNull(host.front().findViewById(R.id.pager_content));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletStartsTheTabletMainScreen() {
        host.launch();
        host.run(1200);
        assertEquals(TabletMainActivity.class, host.front().getClass());
        assertTrue(((TabletMainActivity) host.front()).isTablet());
        assertEquals("previsioni", App.fragments().getCurrent());
    }

    @Test
    public void noConnectionShowsTheErrorAndOkClosesTheScreen() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection; it is set before launch so that the first
        // check already sees it.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.launch();
        host.run(1200);
        MainActivity main = (MainActivity) host.front();
        assertEquals(main.getString(R.string.no_connessione), alertMessage());
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        // The positive button finishes the main screen; isFinishing stays true after Host destroys
        // it during pressAlert's run.
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuSlidesTheContentAndSwitchesScreens() {
        MainActivity main = launch(MODENA);
        View content = main.findViewById(R.id.frameInterceptor);
        // The menu's height is only known after layout, and the content slides down by exactly
        // that height.
        int menuHeight = main.findViewById(R.id.menuContainer).getHeight();
        assertTrue(menuHeight > 0);

        main.findViewById(R.id.menuButton).performClick();
        host.run(300);
        assertEquals(menuHeight, content.getTranslationY(), 0.5);
        // a tap on the slid content closes the menu
        tap(main.findViewById(R.id.fragment_container));
        host.run(300);
        assertEquals(0, content.getTranslationY(), 0.5);

        main.findViewById(R.id.menuButton).performClick();
        host.run(300);
        // Choosing an entry opens its fragment and slides the content back to 0.
        tap(main.findViewById(R.id.menu_osservati));
        assertTrue(host.until(() -> App.fragments().getCurrentInstance() instanceof OsservatiMapController
                && App.fragments().getCurrentInstance().getView() != null, 3000));
        assertEquals("osservati", main.currentFragment);
        host.run(300);
        assertEquals(0, content.getTranslationY(), 0.5);

        main.findViewById(R.id.menuButton).performClick();
        host.run(300);
        tap(main.findViewById(R.id.menu_previsioni));
        assertTrue(host.until(() -> forecast() != null && forecast().getView() != null, 3000));
        assertEquals("previsioni", main.currentFragment);

        main.findViewById(R.id.menuButton).performClick();
        host.run(300);
        tap(main.findViewById(R.id.menu_radar));
        // Radar opens as its own activity on top while App keeps main as its app activity. Its
        // back button finishes it, and Host then resumes main.
        assertTrue(host.until(() -> host.front() instanceof RadarActivity, 3000));
        assertSame(main, App.getAppActivity());
        host.front().findViewById(R.id.radar_back).performClick();
        host.run(200);
        assertSame(main, host.front());
    }

    @Test
    public void languageChosenInSettingsRestartsTheMainScreenInIt() {
        MainActivity main = launch(MODENA);
        assertEquals("Settings", ((Button) main.findViewById(R.id.settingsButton)).getText().toString());
        main.findViewById(R.id.settingsButton).performClick();
        host.run(100);
        SettingsActivity settings = (SettingsActivity) host.front();
        ((ListPreference) settings.findPreference(SettingsActivity.languageKey)).setValue("it");
        assertTrue(host.until(() -> host.front() instanceof MainActivity && host.front() != main, 3000));
        assertTrue(main.isDestroyed());
        assertSame(host.front(), App.getAppActivity());
        assertEquals("Impostazioni", ((Button) host.front().findViewById(R.id.settingsButton)).getText().toString());
        // texts() keeps only views that are shown and not covered, so Oggi must actually be
        // visible, not merely present in the layout.
        assertTrue(host.texts().contains("Oggi"));
    }

    @Test
    public void infoEntryOpensTheInfoDialogAndExitClosesSettings() {
        MainActivity main = launch(MODENA);
        main.findViewById(R.id.settingsButton).performClick();
        host.run(100);
        SettingsActivity settings = (SettingsActivity) host.front();
        Button exit = (Button) settings.findViewById(R.id.exit);
        // The exit button must be tall enough for its padding plus one line of text.
        assertTrue(exit.getHeight() >= exit.getPaddingTop() + exit.getLineHeight() + exit.getPaddingBottom());
        Preference info = settings.findPreference("info_butt");
        // Preference clicks are made by calling the preference's click listener directly.
        info.getOnPreferenceClickListener().onPreferenceClick(info);
        assertEquals(settings.getString(R.string.pref_arpa_info_long), alertMessage());
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertNull(alertMessage());
        exit.performClick();
        host.run(100);
        assertSame(main, host.front());
    }

    @Test
    public void fourQuickTapsOnTheVersionOpenTheEasterScreenSlowOnesDoNot() throws Exception {
        MainActivity main = launch(MODENA);
        main.findViewById(R.id.settingsButton).performClick();
        host.run(100);
        SettingsActivity settings = (SettingsActivity) host.front();
        Preference version = settings.findPreference("info_version");
        for (int i = 0; i < 4; i++) {
            // Thread.sleep spaces the clicks in real time only. Four clicks 1100 ms apart leave
            // settings in front, while four back-to-back clicks open EasterActivity over it
            // without finishing settings.
            Thread.sleep(1100);
            version.getOnPreferenceClickListener().onPreferenceClick(version);
        }
        host.run(100);
        assertSame(settings, host.front());
        for (int i = 0; i < 4; i++) {
            version.getOnPreferenceClickListener().onPreferenceClick(version);
        }
        host.run(100);
        assertTrue(host.front() instanceof EasterActivity);
        assertFalse(settings.isFinishing());
    }

    @Test
    public void storedLanguageIsAppliedWhenTheMainScreenResumes() {
        MainActivity main = launch(MODENA);
        // Writing the preference directly leaves the translator in English until the main screen
        // resumes.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(SettingsActivity.languageKey, "it").commit();
        assertEquals("Error", ZenTranslator.T("error"));
        main.findViewById(R.id.settingsButton).performClick();
        host.run(100);
        // Leaving settings through exit resumes main, which then applies the stored language.
        host.front().findViewById(R.id.exit).performClick();
        host.run(100);
        assertSame(main, host.front());
        assertEquals("Errore", ZenTranslator.T("error"));
    }
}
