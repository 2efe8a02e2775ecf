package io.welveza.zen.core;

import android.util.Log;

/**
 * Logs exceptions for the framework and the app.
 */
public class ZenLog {
    public void e(Throwable e) {
        Log.e("Zen", String.valueOf(e), e);
    }
}
