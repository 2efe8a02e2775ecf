package io.welveza.zen.core;

import android.os.Bundle;

/**
 * The app's main activity: it is the app activity and loads the first screen.
 */
public class ZenActivityMain extends ZenActivity {
    /**
     * Name of the screen loaded first
     */
    public static final String FIRST_SCREEN = "previsioni";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ZenApplication.setAppActivity(this);
        super.onCreate(savedInstanceState);
        ZenApplication.fragments().load(FIRST_SCREEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ZenApplication.getAppActivity() == this) {
            ZenApplication.setAppActivity(null);
        }
    }
}
