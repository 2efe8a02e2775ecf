/*
 * SQLite helper for "app.db", which holds two tables: prefs (a nickname eid with latitude and
 * longitude as text) and cache (eid, date and data as text). onCreate builds both tables.
 * onUpgrade drops both and rebuilds them, so any version change discards every saved row.
 */
package it.emr.arpa.meteo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper
 */
public class DbHelper extends SQLiteOpenHelper {

    public static final String PREFS_TABLE = "prefs";
    public static final String COL_ID = "_id";
    public static final String COL_EID = "eid";
    public static final String COL_LAT = "lat";
    public static final String COL_LON = "lon";
    public static final String CACHE_TABLE = "cache";
    public static final String CACHE_COL_ID = "_id";
    public static final String CACHE_COL_EID = "eid";
    public static final String COL_DATE = "date";
    public static final String COL_DATA = "data";

    private static final String DB_NAME = "app.db";
    /**
     * Raising this number makes existing installs run onUpgrade, which deletes all favourites and
     * cached data.
     */
    private static final int DB_VERSION = 2;

    /**
     * Coordinates are stored as text; PrefsData parses them back with Double.parseDouble when
     * reading rows.
     */
    private static final String CREATE_PREFS_SQL =
        "create table " + PREFS_TABLE
            + "("
            + COL_ID + " integer primary key autoincrement, "
            + COL_EID + " text not null, "
            + COL_LAT + " text not null, "
            + COL_LON + " text not null"
            + ");";
    private static final String CREATE_CACHE_SQL =
        "create table " + CACHE_TABLE
            + "(" + CACHE_COL_ID + " integer primary key autoincrement, "
            + CACHE_COL_EID + " text not null, "
            + COL_DATE + " text not null, "
            + COL_DATA + " text not null"
            + ");";

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PREFS_SQL);
        db.execSQL(CREATE_CACHE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DbHelper.class.getName(),
            "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // IF EXISTS lets the drop succeed when a table is absent. onCreate must run only after
        // both drops, or its plain "create table" would fail on a table still present.
        db.execSQL("DROP TABLE IF EXISTS " + PREFS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CACHE_TABLE);
        onCreate(db);
    }
}
