package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part under Robolectric: launches the app as the launcher does, keeps its activity
 * stack, feeds it location fixes, and runs the main looper alongside real time for its background
 * work.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<ActivityController<? extends Activity>>();
    private Bitmap screen;

    public Host() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Starts the manifest's launcher activity.
     */
    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Gives the device a location fix.
     */
    public void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Runs the app for ms milliseconds of both looper and real time.
     */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
    }

    /**
     * Runs the app until the condition holds, for ms at most.
     * @return Whether it holds
     */
    public boolean until(java.util.function.BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) {
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        draw();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            start(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                if (!stopped.contains(controller)) {
                    controller.pause().stop();
                }
                controller.destroy();
                stack.remove(i);
                stopped.remove(controller);
                if (top && !stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                    below.restart().resume().windowFocusChanged(true);
                    stopped.remove(below);
                }
            }
        }
    }

    /**
     * Draws the front window, as the display does each frame: scrolls and other animations that
     * run while drawing move on.
     */
    private void draw() {
        View window = front() == null ? null : front().getWindow().getDecorView();
        if (window != null && window.getWidth() > 0 && window.getHeight() > 0) {
            if (screen == null || screen.getWidth() != window.getWidth() || screen.getHeight() != window.getHeight()) {
                screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            }
            window.draw(new Canvas(screen));
        }
    }

    private void start(Intent intent) {
        if (!stack.isEmpty() && !stopped.contains(stack.get(stack.size() - 1))) {
            stack.get(stack.size() - 1).pause().stop();
            stopped.add(stack.get(stack.size() - 1));
        }
        try {
            Class<? extends Activity> klass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(klass, intent).setup().windowFocusChanged(true));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return The dialog showing over the app, null when there is none
     */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * @return The texts the screen shows: the front activity's, then the dialog's
     */
    public List<String> texts() {
        List<String> texts = new ArrayList<String>();
        collect(front().getWindow().getDecorView(), texts);
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!covered(group, i)) {
                    collect(group.getChildAt(i), texts);
                }
            }
        }
    }

    /**
     * @return Whether a later sibling with a background, drawn over the child, hides it whole
     */
    private static boolean covered(ViewGroup group, int child) {
        Rect area = new Rect(), over = new Rect();
        group.getChildAt(child).getGlobalVisibleRect(area);
        for (int i = child + 1; i < group.getChildCount(); i++) {
            View sibling = group.getChildAt(i);
            if (sibling.isShown() && sibling.getBackground() != null
                    && sibling.getGlobalVisibleRect(over) && over.contains(area)) {
                return true;
            }
        }
        return false;
    }
}
