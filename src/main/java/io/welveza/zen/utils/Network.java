package io.welveza.zen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.welveza.zen.core.ZenApplication;

/**
 * Provides functions to check network connection status.
 */
public class Network {
    /**
     * Holds the last result of isConnected(); it stays false until the first check runs.
     */
    private static boolean connected = false;

    /**
     * Refreshes network status and returns it;
     * <p/>
     * Network info needs the ACCESS_NETWORK_STATE permission
     * (AndroidManifest: <code>&ltuses-permission android:name="android.permission.ACCESS_NETWORK_STATE"/&gt</code>)
     * @return true if device is connecter, false if not
     */
    public static boolean isConnected() {
        // The service comes from the application context, so no activity reference is needed.
        ConnectivityManager cm =
                (ConnectivityManager) ZenApplication.context().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // no network info available counts as not connected
        setConnected(activeNetwork != null && activeNetwork.isConnected());
        return Network.connected;
    }

    /**
     * Sets connection status
     * @param connected status to set
     */
    public static void setConnected(boolean connected) {
        Network.connected = connected;
    }
}
