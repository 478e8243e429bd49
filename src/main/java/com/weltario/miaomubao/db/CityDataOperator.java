/*
 * Reads a province, city and district hierarchy from the bundled "newArea.db" database, which it
 * gets from AssetsDatabaseManager, through one shared instance created by getOperator. Each query
 * method first calls open(), which reopens the database if it was closed, so callers may close()
 * between uses. The get methods allocate a fresh list and hand it to the matching add method,
 * which appends one bean per row. A province id is passed as pid to fetch cities, and a city id as
 * cid to fetch districts. Every public method synchronizes on the instance, so queries and close()
 * never overlap.
 */
package com.weltario.miaomubao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weltario.miaomubao.beans._City;
import com.weltario.miaomubao.beans._District;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.utils.AssetsDatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class CityDataOperator {
    /**
     * Created lazily, under the class lock, in getOperator.
     */
    private static volatile CityDataOperator operator;
    private SQLiteDatabase database = null;

    /**
     * Opens the database at construction so the first query finds a handle; later queries reopen
     * it if needed.
     */
    private CityDataOperator() {
        open();
    }

    public static synchronized CityDataOperator getOperator() {
        if (operator == null) {
            operator = new CityDataOperator();
        }
        return operator;
    }

    public synchronized SQLiteDatabase open() {
        // Covers both first use and use after close(), when the old handle is no longer open.
        if (database == null || !database.isOpen()) {
            database = AssetsDatabaseManager.getManager().getDatabase("newArea.db");
        }
        return database;
    }

    public synchronized boolean isOpen() {
        return database != null && database.isOpen();
    }

    public synchronized void close() {
        // Does nothing if the database was never opened or is already closed, so a second close()
        // has no effect.
        if (database != null && database.isOpen()) {
            database.close();
            // Also notifies the manager, using the same name that was passed to getDatabase.
            AssetsDatabaseManager.getManager().closeDatabase("newArea.db");
        }
    }

    public synchronized void addToProvince(List<_Province> list) {
        open();
        if (list == null) {
            list = new ArrayList<>();
        }
        Cursor cursor = database.rawQuery("SELECT id, name, lat, lng FROM province", null);
        // Rows are walked from the first until isAfterLast. On an empty result, isAfterLast is
        // already true, so nothing is added.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            // Null or empty names are kept as they are; only non-empty names are trimmed.
            if (!TextUtils.isEmpty(name)) {
                name = name.trim();
            }
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lng = cursor.getDouble(cursor.getColumnIndex("lng"));

            list.add(new _Province(id, name, lat, lng));
            cursor.moveToNext(); // Move to next row
        }
        cursor.close();
    }

    public synchronized void addToCityByPid(List<_City> list, int pid) {
        open();
        if (list == null) {
            list = new ArrayList<>();
        }
        // Returns the cities of one province, ordered by postCode; pid is also stored in each
        // _City.
        String sql = "SELECT id, name, postCode, lat, lng FROM city WHERE pid = ?" + " ORDER BY " + "postCode";
        // The id is bound as text; for example, pid 5 becomes "5".
        Cursor cursor = database.rawQuery(sql, new String[]{pid + ""});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (!TextUtils.isEmpty(name)) {
                name = name.trim();
            }
            String postCode = cursor.getString(cursor.getColumnIndex("postCode"));
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lng = cursor.getDouble(cursor.getColumnIndex("lng"));

            list.add(new _City(id, pid, name, postCode, lat, lng));
            cursor.moveToNext(); // Move to next row
        }
        cursor.close();
    }

    public synchronized void addToDistrictByCid(List<_District> list, int cid) {
        open();
        if (list == null) {
            list = new ArrayList<>();
        }
        // Same pattern as cities, but over districts filtered by the parent city id.
        String sql = "SELECT id, name, postCode, lat, lng FROM districts WHERE cid = ?" + " ORDER BY " + "postCode";
        Cursor cursor = database.rawQuery(sql, new String[]{cid + ""});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (!TextUtils.isEmpty(name)) {
                name = name.trim();
            }
            String postCode = cursor.getString(cursor.getColumnIndex("postCode"));
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lng = cursor.getDouble(cursor.getColumnIndex("lng"));

            list.add(new _District(id, cid, name, postCode, lat, lng));
            cursor.moveToNext(); // Move to next row
        }
        cursor.close();
    }

    /**
     * Returns a new list on each call, empty if the table has no rows.
     */
    public synchronized List<_Province> getProvince() {
        List<_Province> list = new ArrayList<>();
        addToProvince(list);
        return list;
    }

    public synchronized List<_City> getCityByPid(int pid) {
        List<_City> list = new ArrayList<>();
        addToCityByPid(list, pid);
        return list;
    }

    public synchronized List<_District> getDistrictByCid(int cid) {
        List<_District> list = new ArrayList<>();
        addToDistrictByCid(list, cid);
        return list;
    }

}
