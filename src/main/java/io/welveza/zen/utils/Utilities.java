package io.welveza.zen.utils;

import io.welveza.zen.core.ZenApplication;

import java.lang.reflect.InvocationTargetException;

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

    /**
     * Calls the target's public method of that name. A missing method or one that throws is logged,
     * not thrown.
     * @return What the method returned, null on failure
     */
    public static Object call(Object target, String method, Class<?>[] types, Object... args) {
        try {
            return target.getClass().getMethod(method, types).invoke(target, args);
        } catch (InvocationTargetException e) {
            ZenApplication.log.e(e.getCause());
        } catch (Exception e) {
            ZenApplication.log.e(e);
        }
        return null;
    }
}
