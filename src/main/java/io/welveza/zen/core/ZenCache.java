package io.welveza.zen.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.welveza.zen.utils.Utilities;

import it.emr.arpa.meteo.DbHelper;

/**
 * Timed cache over the app database's cache table: each entry keeps its value and the time it was
 * stored.
 */
public class ZenCache {
    /**
     * Age past which clean_old deletes an entry; no caller asks for older ones.
     */
    public static final int MAX_MINUTES = 60;

    private final SQLiteDatabase database;

    public ZenCache(Context context) {
        database = new DbHelper(context).getWritableDatabase();
    }

    /**
     * @see #get(String, Object, String, int, boolean)
     */
    public Object get(String key, Object target, String method, int minutes) {
        return get(key, target, method, minutes, false);
    }

    /**
     * Returns the stored value while it is younger than minutes; else calls target's public
     * no-argument method, stores what it returns and returns it.
     * @param force true to call the method even when the stored value is fresh
     */
    public Object get(String key, Object target, String method, int minutes, boolean force) {
        String stored = force ? null : get(key, minutes);
        if (stored != null) {
            return stored;
        }
        Object value = Utilities.call(target, method, new Class<?>[0]);
        if (value != null) {
            put(key, value.toString());
        }
        return value;
    }

    /**
     * @return The stored value while it is younger than minutes, else null
     */
    public synchronized String get(String key, int minutes) {
        Cursor cursor = database.query(DbHelper.CACHE_TABLE, new String[]{DbHelper.COL_DATE, DbHelper.COL_DATA},
                DbHelper.CACHE_COL_EID + " = ?", new String[]{key}, null, null, null);
        try {
            if (cursor.moveToFirst()
                    && System.currentTimeMillis() - Long.parseLong(cursor.getString(0)) < minutes * 60000L) {
                return cursor.getString(1);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the value with the present time, replacing the one stored under that key.
     */
    public synchronized void put(String key, String data) {
        database.delete(DbHelper.CACHE_TABLE, DbHelper.CACHE_COL_EID + " = ?", new String[]{key});
        ContentValues values = new ContentValues();
        values.put(DbHelper.CACHE_COL_EID, key);
        values.put(DbHelper.COL_DATE, "" + System.currentTimeMillis());
        values.put(DbHelper.COL_DATA, data);
        database.insert(DbHelper.CACHE_TABLE, null, values);
    }

    /**
     * Deletes the entries too old to be served.
     */
    public synchronized void clean_old() {
        long limit = System.currentTimeMillis() - MAX_MINUTES * 60000L;
        database.delete(DbHelper.CACHE_TABLE, "CAST(" + DbHelper.COL_DATE + " AS INTEGER) < ?", new String[]{"" + limit});
    }
}
