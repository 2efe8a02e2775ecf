/*
 * Activity that shows the settings layout, logs its launch and back presses, and closes on back.
 */
package it.emr.arpa.meteo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class EasterActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.log("SETTINGS LAUNCHED");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
    }

    @Override
    public void onBackPressed() {
        App.log("SETTINGS back pressed");
        // Back only finishes this screen.
        finish();
    }
}
