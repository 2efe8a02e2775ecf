package io.welveza.zen.core;

import android.app.Activity;

/**
 * Moves between the app's screens.
 */
public class ZenNavigation {
    /**
     * Goes back from the activity in front, as its back button does.
     */
    public void back() {
        Activity activity = ZenApplication.frontActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
