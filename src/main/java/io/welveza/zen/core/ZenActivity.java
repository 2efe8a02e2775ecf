package io.welveza.zen.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base activity: onCreate runs _preHelpers, getElements and buildElements in this order.
 */
public class ZenActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without state recovery the saved fragments are not restored, and the activity adds its
        // own again.
        super.onCreate(doAndroidStateRecover() ? savedInstanceState : null);
        ZenApplication.setFrontActivity(this);
        _preHelpers(savedInstanceState);
        getElements();
        buildElements();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZenApplication.setFrontActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ZenApplication.frontActivity() == this) {
            ZenApplication.setFrontActivity(null);
        }
    }

    /**
     * @return true when the saved state is handed to the activity on recreation
     */
    public boolean doAndroidStateRecover() {
        return true;
    }

    public void _preHelpers(Bundle savedInstanceState) {
    }

    public void getElements() {
    }

    public void buildElements() {
    }

    /**
     * Opens another activity of the app
     * @param klass The activity to open
     * @param finish Whether this activity closes behind it
     * @param clearTop Whether the activities above an existing instance of klass are closed
     */
    public void goTo(Class<?> klass, boolean finish, boolean clearTop) {
        Intent intent = new Intent(this, klass);
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        if (finish) {
            finish();
        }
    }

    /**
     * Opens another activity after the given time and closes this one behind it
     * @param klass The activity to open
     * @param ms Delay in milliseconds
     */
    public void goToOnTimeout(final Class<?> klass, int ms) {
        ZenApplication.applicationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goTo(klass, true, false);
            }
        }, ms);
    }
}
