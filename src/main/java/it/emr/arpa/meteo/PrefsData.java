package it.emr.arpa.meteo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the saved prefs table
 */
public class PrefsData {
    /**
     * Null until open() is called, and every query and delete needs it.
     */
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    /**
     * The order matters: readPref reads id, eid, lat and lon by index 0 to 3.
     */
    private String[] columns = {DbHelper.COL_ID, DbHelper.COL_EID, DbHelper.COL_LAT, DbHelper.COL_LON};

    /**
     * Creates a PrefsData with the given context
     * @param context The context where to create database
     */
    public PrefsData(Context context) {
        dbHelper = new DbHelper(context);
    }

    /**
     * Opens the connection to the db
     */
    public void open() {
        database = dbHelper.getWritableDatabase();
    }


    /**
     * Closes connection to the db
     */
    public void close() {
        // database keeps its reference after this, so call open() again before any further use.
        dbHelper.close();
    }

    /**
     * Stores a new pref in the database
     * @param eid The entity of the preference
     * @param lat The latitude of the preference
     * @param lon The longitude of the preference
     * @return The pref created
     */
     public Pref createPref(String eid, String lat, String lon) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COL_EID, eid);
        values.put(DbHelper.COL_LAT, lat);
        values.put(DbHelper.COL_LON, lon);
        // insert returns -1 on failure. The query below then finds no row, and readPref throws.
        long insertId = database.insert(DbHelper.PREFS_TABLE, null, values);
        // Reading the row back gives the returned Pref its new id and coordinates parsed from the
        // stored text.
        Cursor cursor = database.query(DbHelper.PREFS_TABLE,
                columns, DbHelper.COL_ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Pref newPref = readPref(cursor);
        cursor.close();
        return newPref;
    }


    /**
     * Searches preferences in the db
     * @param nickname The nickname of the wanted preferences
     * @return The pref we search, null if there isn't
     */
    public Pref getPref(String nickname){
        Pref sought;
        Cursor cursor = null;
        try{
            // When no row matches, reading the empty cursor throws, the cursor is closed and null
            // is returned. When several rows share the nickname, only the first is used.
            cursor = database.query(
                    DbHelper.PREFS_TABLE, columns, DbHelper.COL_EID+" = ?", new String[]{nickname},null,null,null
            );
            cursor.moveToFirst();

            sought = readPref(cursor);

            cursor.close();
        }catch (Exception e){
            if(cursor != null) cursor.close();
            sought = null;
        }
        return sought;
    }

    /**
     * Delete a pref from the database
     * @param pref To delete
     */
    public void deletePref(Pref pref) {
        // Only the id is used; the eid and coordinates on the object are ignored.
        long id = pref.getId();
        System.out.println("Comment deleted with id: " + id);
        database.delete(DbHelper.PREFS_TABLE, DbHelper.COL_ID + " = " + id, null);
    }

    /**
     * Try to delete a pref from the database
     * @param id To delete
     * @return true if everything was ok, false otherwise
     */
    public boolean deletePref(long id) {
        boolean success;
        try {
            System.out.println("Comment deleted with id: " + id);
            // Deleting an id with no row still reports success, because the deleted row count is
            // not checked.
            database.delete(DbHelper.PREFS_TABLE, DbHelper.COL_ID + " = " + id, null);
            success = true;
        }catch (Exception e){
            App.log("EXCEPTION WHILE DELETING PREF");
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Try to delete a pref from the database
     * @param eid (nickname) To delete
     * @return true if everything was ok, false otherwise
     */
    public boolean deletePref(String eid) {
        boolean success;
        try {
            System.out.println("Comment deleted with eid: " + eid);
            // The eid is joined into the where clause, so it is escaped first. Every row with that
            // eid is removed.
            database.delete(DbHelper.PREFS_TABLE, DbHelper.COL_EID + " = " + DatabaseUtils.sqlEscapeString(eid), null);
            success = true;
        }catch (Exception e){
            App.log("EXCEPTION WHILE DELETING PREF");
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Gets all favorites configured by user
     * @return A list of prefs
     */
    public List<Pref> getAllPrefs(){
        List<Pref> prefs = new ArrayList<Pref>();
        try{
            Cursor cursor = database.query(DbHelper.PREFS_TABLE, columns, null, null,
                    null, null, null);

            // An empty table gives an empty list. On any exception the rows read so far are
            // returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                prefs.add(readPref(cursor));
                cursor.moveToNext();
            }

            // close the cursor
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return prefs;
    }

    /**
     * The cursor must be on a row in the columns order. Non-numeric lat or lon text throws
     * NumberFormatException.
     */
    private Pref readPref(Cursor cursor) {
        Pref pref = new Pref(this);
        pref.setId(cursor.getLong(0));
        pref.setPref(cursor.getString(1),
                Double.parseDouble(cursor.getString(2)),
                Double.parseDouble(cursor.getString(3))
        );
        return pref;
    }

    /**
     * Deletes all prefs from the database
     */
    public void erasePrefs(){
        Cursor cursor = database.query(DbHelper.PREFS_TABLE, columns, null, null,
                null, null, null);

        cursor.moveToFirst();
        // A row that fails to parse is skipped and stays in the table.
        while (!cursor.isAfterLast()) {
            try {
                deletePref(readPref(cursor));
            }catch (Exception e){

            }
            cursor.moveToNext();
        }

        // close the cursor
        cursor.close();
    }

    /**
     * Pref class to save in db
     */
    public class Pref {
        /**
         * Coordinates are kept as text, so getLat and getLon parse them again on each call.
         */
        private long id;
        private String eid;
        private String latText;
        private String lonText;
        /**
         * As an inner class, each Pref also holds its enclosing PrefsData implicitly, besides this
         * field.
         */
        final PrefsData data;

        /**
         * Creates a pref that can be stored in the database
         * @param data The reference to a db handler
         */
        public Pref(PrefsData data){
            this.data = data;
        }




        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        /**
         * Get the name (nickname saved)
         * @return The eid of the pref
         */
        public String getEid() {
            return eid;
        }

        public double getLat() {
            return Double.parseDouble(latText);
        }

        public double getLon(){
            return Double.parseDouble(lonText);
        }

        /**
         *
         * @return The pref you called this method from
         */
        public Pref getPref(){
            return this;
        }

        /**
         * Sets the pref parameters
         * @param name The name of the preference
         * @param latitude The lat of the stored preference
         * @param longitude The lon of the stored preference
         */
        public void setPref(String name, double latitude, double longitude){
            this.eid = name;
            // The double is turned into text by concatenation, for example 44.5 becomes "44.5".
            this.latText = ""+latitude;
            this.lonText = ""+longitude;
        }
    }

}
