/*
 * Polls MainActivity's latitude and longitude on a background thread and reports back by calling
 * named methods on a target object through reflection. The constructor takes the target and both
 * method names, and doInBackground just hands over to waitForLocation.
 */
package app.helpers;

import android.os.AsyncTask;

import it.emr.arpa.meteo.App;
import it.emr.arpa.meteo.MainActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Waits for a location fix, then calls the success method with lat/lon,
 * or the failure method when too many tries have passed.
 */
public class GeoCheckTask extends AsyncTask<Void, Void, Void> {
    private Object target;
    /**
     * Must name a public method with one Map parameter; it receives "lat" and "lon" as strings.
     */
    private String successMethod;
    /**
     * Must name a public method with no parameters.
     */
    private String failureMethod;

    @Override
    protected Void doInBackground(Void... voids) {
        return waitForLocation(voids);
    }

    public GeoCheckTask(Object target, String onSuccess,  String onFailure) {
        super();

        this.target = target;
        this.successMethod = onSuccess;
        this.failureMethod = onFailure;
    }

    protected Void waitForLocation(Void... v) {

        int elapsed = 0;
        // Stops without calling either method once there is no app activity.
        while(App.getAppActivity() != null){
            // A zero latitude or longitude counts as no fix yet.
            if(((MainActivity)App.getAppActivity()).latitude != 0 && ((MainActivity)App.getAppActivity()).longitude != 0){
                Map params = new HashMap();
                params.put("lat",""+((MainActivity) App.getAppActivity()).latitude);
                params.put("lon",""+((MainActivity) App.getAppActivity()).longitude);
                // Both callbacks run on the background thread, and reflection errors are only
                // printed.
                try {
                    Method method = this.target.getClass().getMethod(this.successMethod, Map.class);
                    method.invoke(this.target, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // This is checked before each 300 ms sleep, so failure fires on the ninth check, after
            // 8 sleeps or about 2.4 seconds.
            if(elapsed > 7){
                App.log("GeoCheckTask: waiting cycle limit reached. Breaking.");
                try {
                    Method method = this.target.getClass().getMethod(this.failureMethod);
                    method.invoke(this.target);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            ++elapsed;
            try {
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return null;
    }
}
