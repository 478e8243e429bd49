/*
 * Reads the province, city and district tables of the newArea.db SQLite file, obtained from
 * AssetsDatabaseManager, into bean lists. One lazily created instance keeps the database handle.
 * Each query method first calls openDatabase, which reopens the handle if it is missing or closed.
 * The load methods append rows to a list the caller supplies, while the get methods create a new
 * list, fill it through the matching load method and return it. All public instance methods are
 * synchronized on the instance, so queries run one at a time.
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

public class AreaDatabase {
    /**
     * Shared handle reused by every query; it is replaced only when null or closed.
     */
    private SQLiteDatabase database = null;
    private volatile static AreaDatabase instance = null;

    /**
     * Creates the instance under the class lock on the first call; later calls return the same
     * object.
     */
    public static AreaDatabase getInstance() {
        synchronized (AreaDatabase.class) {
            synchronized (AreaDatabase.class) {
                if (instance == null) {
                    instance = new AreaDatabase();
                }
            }
        }
        return instance;
    }

    private AreaDatabase() {
        openDatabase();
    }

    /**
     * 加载城市数据
     */
    public synchronized void loadCities(List<_City> cities, int provinceId) {
        // Reopens first in case the handle was closed since the last query.
        openDatabase();

        if (cities == null) {
            cities = new ArrayList<_City>();
        }
        Cursor cursor;
        // Selects cities whose pid equals provinceId, ordered by postCode; the id is bound as a
        // string argument.
        cursor = database.rawQuery("SELECT id, name, postCode, lat, lng FROM city WHERE pid = ? ORDER BY postCode", new String[]{provinceId + ""});
        cursor.moveToFirst();

        // An empty result leaves the cursor after the last row, so the loop adds nothing. Rows are
        // appended after whatever the list already holds.
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            // Trims surrounding spaces from names; null or empty names are kept as read.
            if (!TextUtils.isEmpty(name)) name = name.trim();
            String postcode = cursor.getString(cursor.getColumnIndex("postCode"));
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
            cities.add(new _City(id, provinceId, name, postcode, lat, lng));
        }
        cursor.close();
    }

    /**
     * 加载地区数据
     */
    public synchronized void loadDistricts(List<_District> districts, int cityId) {
        openDatabase();

        if (districts == null) {
            districts = new ArrayList<_District>();
        }

        Cursor cursor;
        // Same shape as loadCities, but over the districts table and matched on cid.
        cursor = database.rawQuery("SELECT id, name, postCode, lat, lng FROM districts WHERE cid = ? ORDER BY postCode", new String[]{cityId + ""});
        cursor.moveToFirst();

        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (!TextUtils.isEmpty(name)) name = name.trim();
            String postcode = cursor.getString(cursor.getColumnIndex("postCode"));
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
            districts.add(new _District(id, cityId, name, postcode, lat, lng));
        }
        cursor.close();
    }

    /**
     * 加载省份数据
     */
    public synchronized void loadProvinces(List<_Province> provinces) {

        openDatabase();

        if (provinces == null) {
            provinces = new ArrayList<_Province>();
        }

        // There is no ORDER BY, so provinces come in the order SQLite returns them, and no
        // postCode is read for provinces.
        Cursor cursor = database.rawQuery("SELECT id, name, lat, lng FROM province", null);
        cursor.moveToFirst();

        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (!TextUtils.isEmpty(name)) name = name.trim();
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
            provinces.add(new _Province(id, name, lat, lng));
        }
        cursor.close();
    }

    /**
     * 获取城市
     */
    public synchronized List<_City> getCities(int provinceId) {
        // Calling the synchronized loadCities from here works because the lock on this instance is
        // reentrant.
        List<_City> cities = new ArrayList<_City>();
        loadCities(cities, provinceId);
        return cities;
    }

    /**
     * 获取地区
     */
    public synchronized List<_District> getDistricts(int cityId) {
        List<_District> districts = new ArrayList<_District>();
        loadDistricts(districts, cityId);
        return districts;
    }

    /**
     * 获取省份
     */
    public synchronized List<_Province> getProvinces() {
        List<_Province> provinces = new ArrayList<_Province>();
        loadProvinces(provinces);
        return provinces;
    }

    /**
     * 打开数据库
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (database == null || !database.isOpen()) {
            database = AssetsDatabaseManager.getManager().getDatabase("newArea.db");
        }
        return database;
    }
}
