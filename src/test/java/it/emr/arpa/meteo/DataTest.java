/*
 * Tests the app's ZenCache and ZenJson against the rows the cache stores. Caller is passed by
 * method-name strings, so its public methods value, ok and error must keep those exact names. age
 * ages a cached row by rewriting its stored date in the database, so tests can cross freshness
 * limits without waiting.
 */
package it.emr.arpa.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import io.welveza.zen.core.ZenCache;
import io.welveza.zen.json.ZenJson;

import org.json.JSONObject;
import org.junit.Test;

public class DataTest extends AppHarness {

    /** A caller of the data classes, answering by method name */
    public static class Caller {
        public int calls;
        public JSONObject ok;
        public JSONObject error;

        /**
         * Each call returns a new string ("value 1", then "value 2", and so on), so a test can
         * tell a cached answer from a fresh call.
         */
        public String value() {
            return "value " + ++calls;
        }

        public void ok(JSONObject json) {
            ok = json;
        }

        public void error(JSONObject json) {
            error = json;
        }
    }

    static void age(String key, int minutes) {
        SQLiteDatabase db = new DbHelper(App.context()).getWritableDatabase();
        // The date is stored as a string of epoch milliseconds. For example, 16 minutes moves it
        // back by 960000 ms, which passes a 15-minute limit.
        db.execSQL("update " + DbHelper.CACHE_TABLE + " set " + DbHelper.COL_DATE + " = ? where " + DbHelper.CACHE_COL_EID + " = ?",
                new Object[]{"" + (System.currentTimeMillis() - minutes * 60000L), key});
    }

    @Test
    public void cacheServesAFreshValueAndCallsTheMethodOnceOldOrForced() {
        Caller caller = new Caller();
        assertEquals("value 1", App.cache().get("k", caller, "value", 15));
        // While the row is within 15 minutes, the cached "value 1" is served and value is not
        // called.
        assertEquals("value 1", App.cache().get("k", caller, "value", 15));
        age("k", 16);
        // Aged to 16 minutes, past the 15 allowed, the row is refreshed by calling value again.
        assertEquals("value 2", App.cache().get("k", caller, "value", 15));
        // The trailing true forces a call even though "value 2" is still fresh.
        assertEquals("value 3", App.cache().get("k", caller, "value", 15, true));
        assertEquals(3, caller.calls);

        // clean_old deletes k, which is older than ZenCache.MAX_MINUTES, so even a one-day limit
        // then finds nothing; the row just put survives.
        age("k", ZenCache.MAX_MINUTES + 1);
        App.cache().put("fresh", "x");
        App.cache().clean_old();
        assertNull(App.cache().get("k", 24 * 60));
        assertEquals("x", App.cache().get("fresh", 15));
    }

    @Test
    public void jsonComesFromTheCacheWhileFreshAndAFailureReachesTheErrorMethod() {
        String missing = Util.baseUrl + "missing";
        // While this seeded row is fresh, ok receives it. Forced, the fetch of this URL fails and
        // error receives an empty JSON object.
        App.cache().put(missing, "{\"cached\":1}");
        Caller caller = new Caller();
        ZenJson.get(missing, caller, "ok", "error", 15);
        host.until(() -> caller.ok != null, 3000);
        assertEquals(1, caller.ok.optInt("cached"));

        ZenJson.get(missing, caller, "ok", "error", 15, true);
        host.until(() -> caller.error != null, 3000);
        assertNotNull(caller.error);
        assertEquals(0, caller.error.length());

        caller.ok = null;
        // A real fetch stores its answer under the URL, so the cache then holds the same text that
        // ok received.
        ZenJson.get(Util.radarUrl, caller, "ok", "error", 9);
        host.until(() -> caller.ok != null, 3000);
        assertEquals(App.cache().get(Util.radarUrl, 9), caller.ok.toString());
    }
}
