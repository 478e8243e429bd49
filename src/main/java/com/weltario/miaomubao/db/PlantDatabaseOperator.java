/*
 * Applies change records to a local plant catalogue: processLog reads each record's flag and
 * routes it to insert, update or delete. Each of those reopens the handle when needed, picks the
 * table and column list from the record's obj, and reads column values or key fields from the
 * record's message. All methods share one database handle and a reference counter: openDatabase
 * raises the counter only when it actually opens the file, and release lowers it or closes the
 * file. rawQuery gives callers direct read access through the same handle.
 */
package com.weltario.miaomubao.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weltario.miaomubao.beans.DataLog;
import com.weltario.miaomubao.utils.AssetsDatabaseManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton over plant_type.db. The file is opened and closed through AssetsDatabaseManager,
 * and the three tables are created on first use. DataLog.getObj picks the table: 1 is plant, 2 is
 * plant_type, 3 is plant_type_relation.
 */
public class PlantDatabaseOperator {
    public static synchronized PlantDatabaseOperator getInstance() {
        return INSTANCE;
    }

    private static final String[] TABLE_NAMES = {"plant", "plant_type", "plant_type_relation"};
    /**
     * Declared after TABLE_NAMES so that array is already initialised when the constructor runs
     * during class loading.
     */
    private static final PlantDatabaseOperator INSTANCE = new PlantDatabaseOperator();

    /**
     * If the manager returns no handle, the tables are not created here, and later calls retry
     * opening without creating them.
     */
    private PlantDatabaseOperator() {
        openDatabase();
        if (database != null) {
            String tablePlant = "CREATE TABLE IF NOT EXISTS " + TABLE_NAMES[0] + " (name VARCHAR, seq INTEGER, media TEXT, py VARCHAR, plantid INTEGER PRIMARY KEY , digital INTEGER, name_type INTEGER, unit VARCHAR )";
            String tableType = "CREATE TABLE IF NOT EXISTS " + TABLE_NAMES[1] + "(media TEXT, seq INTEGER, type VARCHAR, typeid INTEGER PRIMARY KEY)";
            // plantid is the key, so each plant can have at most one type row, and inserting a
            // second row for the same plant fails.
            String tableTypeRelation = "CREATE TABLE IF NOT EXISTS " + TABLE_NAMES[2] + "(plantid INTEGER PRIMARY KEY, plant_type_id INTEGER)";
            database.execSQL(tablePlant);
            database.execSQL(tableType);
            database.execSQL(tableTypeRelation);
        }
    }


    private SQLiteDatabase database = null;
    private AtomicInteger refCount = new AtomicInteger(0);

    /**
     * Only decrements the count while more than one opener is recorded. At one or fewer, it closes
     * the file through AssetsDatabaseManager and leaves the count unchanged.
     */
    public synchronized void release() {
        if (isOpen()) {
            if (refCount.get() > 1) {
                refCount.getAndDecrement();
            } else {
                AssetsDatabaseManager.getManager().closeDatabase("plant_type.db");
            }
        }
    }

    /**
     * 删除记录
     *
     * @param message 日志消息
     * @return 删除的行数
     */
    protected synchronized int deleteRecord(DataLog message) {
        // Deleting matches plant and relation rows by plantid and type rows by typeid. The result
        // is the number of rows removed, or 0 when the database is unavailable or obj falls
        // outside 1 to 3.
        openDatabase();
        int result = 0;
        if (database != null) {
            String table = tableFor(message);
            if (table != null) {
                String where = null;
                String[] whereArgs = null;
                int obj = message.getObj();
                if (obj == 1) {
                    where = "plantid = ?";
                    whereArgs = new String[]{"" + message.getMsg().getPlantid()};
                } else if (obj == 2) {
                    where = "typeid = ?";
                    whereArgs = new String[]{"" + message.getMsg().getTypeid()};
                } else if (obj == 3) {
                    where = "plantid = ?";
                    whereArgs = new String[]{"" + message.getMsg().getPlantid()};
                }
                result = database.delete(table, where, whereArgs);
            }

        }
        return result;
    }

    /**
     * The names serve both as column names and as keys passed to getObjectValues; the final branch
     * only ever handles obj 3, because isValidType limits obj to 1 through 3.
     */
    protected synchronized String[] columnsFor(DataLog message) {
        if (isValidType(message)) {
            if (message.getObj() == 1) {
                return new String[]{"name", "seq", "media", "py", "plantid", "digital", "name_type", "unit"};
            } else if (message.getObj() == 2) {
                return new String[]{"media", "seq", "type", "typeid"};
            } else {
                return new String[]{"plantid", "plant_type_id"};
            }
        }
        return null;
    }

    protected synchronized String tableFor(DataLog message) {
        String tablename = null;
        if (isValidType(message)) {
            // Converts obj to a zero-based index, so obj 2 gives "plant_type".
            tablename = TABLE_NAMES[message.getObj() - 1];
        }
        return tablename;
    }

    protected synchronized int insertRecord(DataLog message) {
        openDatabase();
        int result = 0;
        if (database != null) {
            String[] columns = columnsFor(message);
            String table = tableFor(message);
            if (table != null && columns != null) {
                ContentValues values = new ContentValues();
                for (String col : columns) {
                    Object obj = message.getMsg().getObjectValues(col);
                    // Values that are neither Integer nor String, including null, are left out; an
                    // insert then stores null for that column and an update leaves it unchanged.
                    if (obj instanceof Integer) {
                        values.put(col, (Integer) obj);
                    } else if (obj instanceof String) {
                        values.put(col, (String) obj);
                    }
                }
                // insert returns the new row id, or -1 on failure. Because plantid is an INTEGER
                // PRIMARY KEY and so stands for the row id, a plant insert returns its plantid.
                result = (int) database.insert(table, null, values);
            }

        }

        return result;
    }

    protected synchronized boolean isValidType(DataLog message) {
        int obj = message.getObj();
        return obj >= 1 && obj <= 3;
    }

    public synchronized boolean isOpen() {
        return database != null && database.isOpen();
    }

    public synchronized void openDatabase() {
        if (!isOpen()) {
            // The counter rises only when the handle is missing or closed, so repeated calls on an
            // open handle do not add openers.
            refCount.getAndIncrement();
            database = AssetsDatabaseManager.getManager().getDatabase("plant_type.db");
        }
    }

    /**
     * Flag 1 inserts, 2 updates and 4 deletes; any other flag, or an obj outside 1 to 3, returns
     * 0. This method is not synchronized itself, but each branch it calls is.
     */
    public int processLog(DataLog message) {
        int result = 0;
        if (isValidType(message)) {
            int flag = message.getFlag();
            if (flag == 1) {
                result = insertRecord(message);
            } else if (flag == 2) {
                result = updateRecord(message);
            } else if (flag == 4) {
                result = deleteRecord(message);
            }
        }
        return result;
    }

    /**
     * The array is bound to the ? placeholders in sql. Callers must close the returned cursor, and
     * null comes back when no handle could be opened.
     */
    public synchronized Cursor rawQuery(String sql, String[] columns) {
        openDatabase();
        Cursor cursor = null;
        if (database != null) {
            cursor = database.rawQuery(sql, columns);
        }
        return cursor;
    }

    protected synchronized int updateRecord(DataLog message) {
        openDatabase();
        int result = 0;
        if (database != null) {
            String[] columns = columnsFor(message);
            String table = tableFor(message);
            if (table != null && columns != null) {
                ContentValues values = new ContentValues();
                for (String col : columns) {
                    Object obj = message.getMsg().getObjectValues(col);
                    if (obj instanceof Integer) {
                        values.put(col, (Integer) obj);
                    } else if (obj instanceof String) {
                        values.put(col, (String) obj);
                    }
                }
                String where = null;
                String[] whereArgs = null;
                int obj = message.getObj();
                if (obj == 1) {
                    where = "plantid = ?";
                    whereArgs = new String[]{"" + message.getMsg().getPlantid()};
                } else if (obj == 2) {
                    where = "typeid = ?";
                    whereArgs = new String[]{"" + message.getMsg().getTypeid()};
                } else if (obj == 3) {
                    where = "plantid = ?";
                    whereArgs = new String[]{"" + message.getMsg().getPlantid()};
                }
                // The key columns are part of values too, so the row is rewritten with the key
                // taken from the message.
                result = database.update(table, values, where, whereArgs);
            }

        }

        return result;
    }

    private class DbAsyncTask extends AsyncTask<DataLog, Void, Integer> {
        PlantDatabaseOperator operator;

        @Override
        protected Integer doInBackground(DataLog... messages) {
            int result = 0;
            if (messages != null && messages.length > 0) {
                int r = 0;
                for (DataLog message : messages) {
                    // The total adds row counts from updates and deletes to row ids from inserts,
                    // so it is not a plain count of changed rows.
                    r += operator.processLog(message);
                }
                result = r;
            }
            return result;
        }
    }
}
