package io.welveza.zen.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import io.welveza.zen.core.ZenApplication;
import io.welveza.zen.utils.Utilities;

/**
 * Provides the device position.
 */
public class ZenGeoManager {

    /**
     * Asks for a location fix and calls target's public methodName(Location) with it on the UI
     * thread. When none comes within the seconds, it is called with the last known location, which
     * may be null.
     */
    public static void getPosition(String methodName, Object target, int seconds) {
        LocationManager manager = (LocationManager) ZenApplication.context().getSystemService(Context.LOCATION_SERVICE);
        Request request = new Request(manager, methodName, target);
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 0, 0, request, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            ZenApplication.log.e(e);
        }
        ZenApplication.applicationHandler.postDelayed(request, seconds * 1000L);
    }

    /**
     * One position request: the first fix, or the timeout, answers it.
     */
    private static class Request implements LocationListener, Runnable {
        final LocationManager manager;
        final String methodName;
        final Object target;
        boolean answered = false;

        Request(LocationManager manager, String methodName, Object target) {
            this.manager = manager;
            this.methodName = methodName;
            this.target = target;
        }

        @Override
        public void onLocationChanged(Location location) {
            answer(location);
        }

        /**
         * Timeout: answers with the newest last known location.
         */
        @Override
        public void run() {
            Location last = null;
            try {
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (last == null || location.getTime() > last.getTime())) {
                        last = location;
                    }
                }
            } catch (SecurityException e) {
                ZenApplication.log.e(e);
            }
            answer(last);
        }

        void answer(Location location) {
            if (!answered) {
                answered = true;
                manager.removeUpdates(this);
                Utilities.call(target, methodName, new Class<?>[]{Location.class}, location);
            }
        }
    }
}
