package io.welveza.zen.http;

import android.os.AsyncTask;

import io.welveza.zen.core.ZenApplication;
import io.welveza.zen.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * HTTP requests off the UI thread, with callbacks by method name on the UI thread.
 */
public class ZenHTTP {
    /**
     * Runs the requests in parallel, never on AsyncTask's serial queue, where the app's waiting
     * tasks run.
     */
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * Reads a URL; call it off the UI thread.
     * @return The body of the response
     * @throws IOException when the request fails or the answer is not 200
     */
    public static byte[] read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads a URL to a file, then calls target's okMethod(File, String url), or on failure
     * its errorMethod(File, String url), on the UI thread.
     */
    public static void getFile(final String url, final Object target, final String okMethod,
                               final String errorMethod, final File file) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String method = okMethod;
                try {
                    byte[] data = read(url);
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                } catch (Exception e) {
                    ZenApplication.log.e(e);
                    method = errorMethod;
                }
                callOnUI(target, method, new Class<?>[]{File.class, String.class}, file, url);
            }
        });
    }

    /**
     * Calls target's method by name on the UI thread.
     */
    public static void callOnUI(final Object target, final String method, final Class<?>[] types, final Object... args) {
        Utilities.RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                Utilities.call(target, method, types, args);
            }
        });
    }
}
