package it.emr.arpa.meteo;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.Controllers.PrevisioniController;
import app.Controllers.PrevisioniDetailController;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import start.Host;
import stub.StubServer;

/**
 * Runs the app from its launcher on the host, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /** Bologna; the fallback coordinates are these too */
    static final double[] BOLOGNA = {44.4949, 11.3426};
    static final double[] MODENA = {44.6471, 10.9252};
    static final double[] MILANO = {45.4642, 9.1900};

    protected Host host;

    @Before
    public void startHost() throws Exception {
        StubServer.start();
        host = new Host();
    }

    /**
     * Launches the app and gives it the fix; returns once the forecast page of the fix is shown.
     */
    protected MainActivity launch(double[] fix) {
        if (host.front() == null) {
            host.launch();
        }
        host.until(() -> host.front() instanceof MainActivity, 3000);
        host.fix(fix[0], fix[1]);
        host.until(() -> page(1) != null && page(1).getView() != null
                && text(page(1).getView(), R.id.forecast_day).length() > 0, 15000);
        return (MainActivity) host.front();
    }

    protected static PrevisioniController forecast() {
        return (PrevisioniController) App.fragments().getCurrentInstance();
    }

    protected static PrevisioniDetailController page(int position) {
        return forecast() == null ? null : (PrevisioniDetailController) forecast().pagerMap.get(position);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * @return The message of the alert showing, null when none is
     */
    protected static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? org.robolectric.Shadows.shadowOf(dialog).getMessage().toString() : null;
    }

    protected void pressAlert(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.run(100);
    }

    /**
     * Taps the screen at the centre of the view, as a finger does, through the front activity.
     */
    protected void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        Activity activity = host.front();
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(100);
    }
}
