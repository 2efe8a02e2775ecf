package io.welveza.zen.json;

import io.welveza.zen.core.ZenApplication;
import io.welveza.zen.http.ZenHTTP;

import org.json.JSONObject;

/**
 * Fetches JSON objects off the UI thread, through the cache, with callbacks by method name on the
 * UI thread.
 */
public class ZenJson {

    /**
     * @see #get(String, Object, String, String, int, boolean)
     */
    public static void get(String url, Object target, String okMethod, String errorMethod, int minutes) {
        get(url, target, okMethod, errorMethod, minutes, false);
    }

    /**
     * Calls target's okMethod(JSONObject) with the object at url; a response younger than minutes
     * comes from the cache. On failure errorMethod(JSONObject) gets an empty object.
     * @param force true to fetch anew even when the cached response is fresh
     */
    public static void get(final String url, final Object target, final String okMethod,
                           final String errorMethod, final int minutes, final boolean force) {
        ZenHTTP.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                String method = okMethod;
                try {
                    String body = force ? null : ZenApplication.cache().get(url, minutes);
                    if (body == null) {
                        body = new String(ZenHTTP.read(url), "UTF-8");
                        result = new JSONObject(body);
                        ZenApplication.cache().put(url, body);
                    } else {
                        result = new JSONObject(body);
                    }
                } catch (Exception e) {
                    ZenApplication.log.e(e);
                    result = new JSONObject();
                    method = errorMethod;
                }
                ZenHTTP.callOnUI(target, method, new Class<?>[]{JSONObject.class}, result);
            }
        });
    }
}
