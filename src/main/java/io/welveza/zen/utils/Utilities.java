package io.welveza.zen.utils;

import io.welveza.zen.core.ZenApplication;

public class Utilities {
    private static final Integer lock = 1;

    /**
     * Queues the action on the application handler, so it runs later rather than inline.
     */
    public static void RunOnUIThread(Runnable action){
        synchronized (lock){
            ZenApplication.applicationHandler.post(action);
        }
    }
}
