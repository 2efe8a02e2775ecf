package io.welveza.zen.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Base application: holds the app context, the main activity and the framework services.
 */
public class ZenApplication extends Application {
    private static ZenApplication instance;
    private static ZenActivityMain appActivity;
    private static Activity frontActivity;
    private static ZenCache cache;
    private static ZenFragments fragments;
    private static ZenNavigation navigation;

    /**
     * Handler on the main looper, used to run code on the UI thread.
     */
    public static Handler applicationHandler;

    /**
     * Exception logger (App.log.e(e)).
     */
    public static final ZenLog log = new ZenLog();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationHandler = new Handler(Looper.getMainLooper());
        appActivity = null;
        frontActivity = null;
        cache = null;
        fragments = new ZenFragments();
        navigation = new ZenNavigation();
    }

    public static Context context() {
        return instance;
    }

    public static Resources resources() {
        return instance.getResources();
    }

    public static void log(String message) {
        Log.d("Zen", message);
    }

    /**
     * @return The main activity, null while none is alive
     */
    public static ZenActivityMain getAppActivity() {
        return appActivity;
    }

    static void setAppActivity(ZenActivityMain activity) {
        appActivity = activity;
    }

    /**
     * @return The activity in front, or the main activity when none is known
     */
    public static Activity frontActivity() {
        return frontActivity != null ? frontActivity : appActivity;
    }

    static void setFrontActivity(Activity activity) {
        frontActivity = activity;
    }

    /**
     * The cache is opened on first use, so it is never touched before the app has a context.
     */
    public static synchronized ZenCache cache() {
        if (cache == null) {
            cache = new ZenCache(instance);
        }
        return cache;
    }

    public static ZenFragments fragments() {
        return fragments;
    }

    public static ZenNavigation navigation() {
        return navigation;
    }
}
