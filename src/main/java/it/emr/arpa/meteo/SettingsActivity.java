/*
 * Shows the preference screen from the preferences resource under a custom title bar whose exit
 * button closes it. Rapid clicks on the version entry open EasterActivity, and the info entry
 * opens a translated message dialog. While the screen exists it listens to the default shared
 * preferences. A change to the language key finishes the app's activity, applies the language and
 * starts MainActivity again. The listener is registered in onCreate and removed in onDestroy.
 */
package it.emr.arpa.meteo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import io.welveza.zen.core.ZenResManager;
import io.welveza.zen.translator.ZenTranslator;
import io.welveza.zen.utils.Screen;

import java.util.Date;

public class SettingsActivity extends PreferenceActivity
	implements OnSharedPreferenceChangeListener {

	public static String languageKey = "language_key";
	
	Preference versionPreference;
	Preference infoPreference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title has to be requested before any content is added, so this comes first;
		// setFeatureInt below then supplies its layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		App.log("SETTINGS LAUNCHED");
		super.onCreate(savedInstanceState);
		
		if (Screen.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		

		addPreferencesFromResource(R.xml.preferences);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				ZenResManager.getLayoutId("settings_title_bar"));
		
		easterClicks = 0;
		
		versionPreference = findPreference("info_version");
		infoPreference = findPreference("info_butt");
	
		Button back = (Button) this.findViewById(R.id.exit);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				timerLoad();
				// Returning false leaves the click unconsumed, so the preference's default
				// handling still runs.
				return false;
			}
		});
		
		infoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showInfo();
				return false;
			}
		});
		
		// Set up a listener whenever a key changes
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);		
	}
	
	@Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the language key triggers a restart; every other key is ignored.
		if (key.equals(languageKey)) {
			Intent intent = new Intent(this, MainActivity.class);
			
			// The running main activity is closed before the language changes, so the MainActivity
			// started next is built fresh with the new language.
			App.getAppActivity().finish();
			
			App.setLanguage();
			
			startActivity(intent);
			finish();
		}
	}

	// EASTER EGG STUFF
	int easterClicks;
	long lastClickTime;
	
	/**
	 * Counts clicks made within one second of the first click of a run, because lastClickTime is
	 * set only on that first click. Clicks at 0, 300, 600 and 900 ms reach a count of 4 and open
	 * EasterActivity. A click at 1200 ms resets the count to 0, and the next click starts a new
	 * run.
	 */
	public void timerLoad() {
		if (easterClicks == 0) {
			lastClickTime = new Date().getTime();
			easterClicks++;
		}
		else {
			if (new Date().getTime() - lastClickTime < 1000) // less than 1 sec
				easterClicks++;
			else
				easterClicks = 0;
			
			if (easterClicks >= 4) {
				App.log("Easter egg");
				easterClicks = 0;
				startActivity(new Intent(this, EasterActivity.class));
			}
		}
	}
	
	/**
	 * Kept as a field so the OK listener can dismiss it; each showInfo call replaces it with a new
	 * dialog.
	 */
	AlertDialog infoDialog;
	
	public void showInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(ZenTranslator.T("pref_arpa_info_long"))
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						infoDialog.dismiss();
					}
				});
			
		infoDialog = builder.create();
		infoDialog.show();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// A closed screen no longer reacts to later changes
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	
}
