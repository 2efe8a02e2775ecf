/*
 * Application subclass that registers two fragment screens under string keys at startup and
 * applies the language saved in the user's preferences. setLanguage is static, so activities can
 * call it again when they start or resume.
 */
package it.emr.arpa.meteo;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import app.Controllers.OsservatiMapController;
import app.Controllers.PrevisioniController;

import io.welveza.zen.core.ZenApplication;

import java.util.Locale;

public class App extends ZenApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // These keys are the names MainActivity passes to fragments().load and compares against
        // the current fragment.
        fragments().register("previsioni", PrevisioniController.class, R.layout.previsioni_fragment_view);
        fragments().register("osservati", OsservatiMapController.class, R.layout.osservati_fragment_view);
        setLanguage();
    }

    public static void setLanguage() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.context());
        Configuration cfg = App.resources().getConfiguration();
        String lang = preferences.getString(SettingsActivity.languageKey, "");
        // Example: saved "en" while the configuration is "it" switches the locale. An empty value
        // (nothing saved) or the same language changes nothing.
        if (!"".equals(lang) && !cfg.locale.getLanguage().equals(lang)) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            cfg.locale = locale;
            App.resources().updateConfiguration(cfg, context().getResources().getDisplayMetrics());
        }
    }
}
