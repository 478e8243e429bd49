/*
 * Keeps a local SQLite store of inbox messages and conversation sessions behind one shared helper
 * per process. Every public data method first calls ensureDatabase, which opens a writable handle
 * on demand and caches it in the database field until closeDatabase or releaseInstance. Model
 * objects become ContentValues on the way in and are rebuilt from cursor rows on the way out
 * through four private mapping methods. The file name comes from a shared preference read when the
 * helper is constructed, so setDbName only affects a helper created later, for example after
 * releaseInstance. Any schema version change drops and recreates both tables, discarding stored
 * rows.
 */
package com.weltario.miaomubao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.weltario.miaomubao.beans.InboxModule;
import com.weltario.miaomubao.beans.SessionModule;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class MyDBHelper extends SQLiteOpenHelper {
    private final String inboxTable = "inbox";
    private final String sessionTable = "session";
    /**
     * _local is the autoincrement local key, while id carries no unique constraint, so several
     * rows can hold the same id and an update by id touches all of them.
     */
    private final String inboxCreateSql = "CREATE TABLE IF NOT EXISTS %s (_local integer PRIMARY KEY AUTOINCREMENT, id long, type integer, state integer, unread integer, create_ip varchar, sessionid varchar, create_time varchar, wmsg text, media text, to_user text, create_user text)";
    /**
     * sessionid is the primary key, so replaceSession overwrites whatever row already has the same
     * sessionid instead of adding a second one.
     */
    private final String sessionCreateSql = "CREATE TABLE IF NOT EXISTS %s (id long, unread_count integer, type integer, state integer, update_time varchar, sessionid varchar PRIMARY KEY, wmsg text, media text, session_user text, session_user_id varchar, maxPooling long)";
    /**
     * Null until ensureDatabase first runs; every data method reads and writes through this cached
     * handle.
     */
    private SQLiteDatabase database = null;

    private static volatile MyDBHelper sInstance;

    private MyDBHelper(Context context) {
        // With no stored name the file is "default.db"; when the version on disk differs from
        // 161027, onUpgrade or onDowngrade runs on first open.
        super(context, getDbName(context)+".db", null, 161027);
    }

    /**
     * The first call creates the helper, and every later call returns that same object whatever
     * context it is given, until releaseInstance clears it.
     */
    public static synchronized MyDBHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        synchronized (MyDBHelper.class) {
            if (sInstance == null) {
                sInstance = new MyDBHelper(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    /**
     * Closes the cached handle and drops the shared reference, so the next getInstance builds a
     * fresh helper and reads the stored database name again.
     */
    public static void releaseInstance() {
        synchronized (MyDBHelper.class) {
            if (sInstance != null) {
                if (sInstance.database != null && sInstance.database.isOpen()) {
                    sInstance.database.close();
                }
                sInstance = null;
            }
        }
    }

    //cursor to class:InboxModule
    private synchronized InboxModule cursorToInbox(Cursor cursor) {
        // The row must contain all twelve named columns, as it does when the query passes null for
        // its column list; to_user and create_user come back as the stored text.
        InboxModule module = new InboxModule();
        module.set_local(cursor.getInt(cursor.getColumnIndex("_local")));
        module.setId(cursor.getLong(cursor.getColumnIndex("id")));
        module.setType(cursor.getInt(cursor.getColumnIndex("type")));
        module.setState(cursor.getInt(cursor.getColumnIndex("state")));
        module.setUnread(cursor.getInt(cursor.getColumnIndex("unread")));
        module.setWmsg(cursor.getString(cursor.getColumnIndex("wmsg")));
        module.setMedia(cursor.getString(cursor.getColumnIndex("media")));
        module.setCreate_ip(cursor.getString(cursor.getColumnIndex("create_ip")));
        module.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
        module.setCreate_time(cursor.getString(cursor.getColumnIndex("create_time")));
        module.setTo_user(cursor.getString(cursor.getColumnIndex("to_user")));
        module.setCreate_user(cursor.getString(cursor.getColumnIndex("create_user")));
        return module;
    }

    //cursor to class:SessionModule
    private synchronized SessionModule cursorToSession(Cursor cursor) {
        // Needs all eleven session columns in the current row; session_user is read back as the
        // stored text.
        SessionModule module = new SessionModule();
        module.setId(cursor.getLong(cursor.getColumnIndex("id")));
        module.setType(cursor.getInt(cursor.getColumnIndex("type")));
        module.setState(cursor.getInt(cursor.getColumnIndex("state")));
        module.setUnread_count(cursor.getInt(cursor.getColumnIndex("unread_count")));
        module.setWmsg(cursor.getString(cursor.getColumnIndex("wmsg")));
        module.setMedia(cursor.getString(cursor.getColumnIndex("media")));
        module.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
        module.setUpdate_time(cursor.getString(cursor.getColumnIndex("update_time")));
        module.setSession_user(cursor.getString(cursor.getColumnIndex("session_user")));
        module.setSession_user_id(cursor.getString(cursor.getColumnIndex("session_user_id")));
        module.setMaxPooling(cursor.getLong(cursor.getColumnIndex("maxPooling")));
        return module;
    }

    //inbox to contentvalues
    private synchronized ContentValues inboxToValues(InboxModule module) {
        ContentValues values = new ContentValues();
        // A zero _local is left out so an insert lets SQLite assign the next autoincrement key and
        // an update keeps the row's existing key.
        if (module.get_local() != 0) {
            values.put("_local", module.get_local());
        }
        values.put("id", module.getId());
        values.put("type", module.getType());
        values.put("state", module.getState());
        values.put("unread", module.getUnread());
        values.put("wmsg", module.getWmsg());
        values.put("media", module.getMedia());
        values.put("create_ip", module.getCreate_ip());
        values.put("sessionid", module.getSessionid());
        values.put("create_time", module.getCreate_time());
        // The user objects are stored as JSON text in the to_user and create_user columns.
        values.put("to_user", JsonUtils.toJsonString(module.getTo_user()));
        values.put("create_user", JsonUtils.toJsonString(module.getCreate_user()));
        return values;
    }

    //session to contentvalues
    private synchronized ContentValues sessionToValues(SessionModule module) {
        ContentValues values = new ContentValues();
        values.put("id", module.getId());
        values.put("type", module.getType());
        values.put("state", module.getState());
        values.put("unread_count", module.getUnread_count());
        values.put("wmsg", module.getWmsg());
        values.put("media", module.getMedia());
        values.put("sessionid", module.getSessionid());
        values.put("update_time", module.getUpdate_time());
        values.put("session_user", JsonUtils.toJsonString(module.getSession_user()));
        // session_user_id is only filled from a present user; getSessionIdByUser matches on this
        // column, so a session saved without a user cannot be found that way.
        if(module.getSession_user() !=null){
            values.put("session_user_id",module.getSession_user().getUserid());
        }
        values.put("maxPooling", module.getMaxPooling());
        return values;
    }

    /**
     * Both the preference file and the key are named "DB_NAME_KEY"; "default" is returned when
     * nothing was saved.
     */
    public static String getDbName(Context context){
        return context.getSharedPreferences("DB_NAME_KEY",Context.MODE_PRIVATE).getString("DB_NAME_KEY","default");
    }

    public static void setDbName(Context context,String dbName){
        // apply writes to disk in the background, but getDbName in the same process sees the new
        // value at once.
        context.getSharedPreferences("DB_NAME_KEY",Context.MODE_PRIVATE).edit().putString("DB_NAME_KEY",dbName).apply();
    }

    //-----------------------inbox
    //保存站内信
    public synchronized long saveInbox(InboxModule module,long id) {
        ensureDatabase();
        int act = updateInbox(module,id);
        if (act == 0) {
            return insertInbox(module);
        }
        return act;
    }

    public synchronized int updateInboxByLocal(InboxModule module,int _local) {
        ensureDatabase();
        //_local
        ContentValues values = inboxToValues(module);
        // Matches the local autoincrement key rather than the server id, so it reaches rows whose
        // id is not yet known.
        return database.update(inboxTable, values, "_local = ?", new String[]{"" + _local});
    }

    //更新站内信
    public synchronized int updateInbox(InboxModule module,long id) {
        ensureDatabase();
        //id
        ContentValues values = inboxToValues(module);
        return database.update(inboxTable, values, "id = ?", new String[]{"" + id});
    }

    //新增站内信
    public synchronized long insertInbox(InboxModule module) {
        ensureDatabase();
        ContentValues values = inboxToValues(module);
        // Returns the new _local key, or -1 when SQLite rejects the insert.
        return database.insert(inboxTable, null, values);
    }

    //删除站内信
    public synchronized int deleteInbox(String whereClause, String[] whereArgs) {
        ensureDatabase();
        return database.delete(inboxTable, whereClause, whereArgs);
    }

    //查询站内信
    public synchronized InboxModule queryInboxOne(String[] columns, String selection,
                                                      String[] selectionArgs, String groupBy, String having,
                                                      String orderBy, String limit) {
        ensureDatabase();
        InboxModule module;
        Cursor cursor = database.query(false, inboxTable, columns, selection, selectionArgs,
                groupBy, having,
                orderBy, limit);
        // No matching row gives null rather than an empty module.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        // Only the first row is mapped, so orderBy and limit decide which message is returned.
        cursor.moveToFirst();
        module = cursorToInbox(cursor);
        // Make sure to close the cursor
        cursor.close();
        return module;
    }

    //查询站内信
    public synchronized List<InboxModule> queryInboxList(String[] columns, String selection,
                                                             String[] selectionArgs, String groupBy, String having,
                                                             String orderBy, String limit) {
        ensureDatabase();
        List<InboxModule> list;
        Cursor cursor = database.query(false, inboxTable, columns, selection, selectionArgs,
                groupBy, having,
                orderBy, limit);
        list = new ArrayList<>();
        // Walking from the last row to the first reverses the query's order: with orderBy "id
        // desc" and rows 9, 8, 7, the list is 7, 8, 9. On an empty cursor moveToLast fails, the
        // position stays before the first row, and the loop is skipped, giving an empty list.
        cursor.moveToLast();
        while (!cursor.isBeforeFirst()) {
            InboxModule module = cursorToInbox(cursor);
            list.add(module);
            //以此方法达到先进先出
            cursor.moveToPrevious();
        }
        // Make sure to close the cursor
        cursor.close();
        return list;
    }

    //最大id
    public synchronized long getMaxInboxId(String sessionid) {
        ensureDatabase();
        long id;
        // Only positive ids for this session are considered; the aggregate always yields exactly
        // one row, holding NULL when nothing matches.
        Cursor cursor = database.query(false, inboxTable,
                new String[]{"max(id)"},
                "sessionid = ? and id > ?", new String[]{sessionid, "0"},
                null, null, null, null);
        cursor.moveToFirst();
        id = cursor.getInt(0);
        // Make sure to close the cursor
        cursor.close();
        return id;
    }

    //最小id
    public synchronized long getMinInboxId(String sessionid) {
        ensureDatabase();
        long id;
        // Same query shape as getMaxInboxId, taking the smallest positive id of the session
        // instead.
        Cursor cursor = database.query(false, inboxTable,
                new String[]{"min(id)"},
                "sessionid = ? and id > ?", new String[]{sessionid, "0"},
                null, null, null, null);
        cursor.moveToFirst();
        id = cursor.getInt(0);
        // Make sure to close the cursor
        cursor.close();
        return id;
    }

    //-----------------------session
    //保存session
    public synchronized long replaceSession(SessionModule module) {
        ensureDatabase();
        ContentValues values = sessionToValues(module);
        // A conflict on the sessionid key deletes the old row and inserts this one, so columns
        // absent from the values end up null. Returns the row id, or -1 on failure.
        return database.replace(sessionTable, null, values);
    }

    //删除session
    public synchronized int deleteSession(String whereClause, String[] whereArgs) {
        ensureDatabase();
        return database.delete(sessionTable, whereClause, whereArgs);
    }

    //查询session count
    public synchronized int getSessionCount() {
        ensureDatabase();
        int count = 0;
        // count(*) always produces a single row, so the count check below only guards against an
        // unexpected empty cursor.
        Cursor cursor = database.query(false, sessionTable,
                new String[]{"count(*)"},
                null, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            count = cursor.getInt(0);
        }
        // Make sure to close the cursor
        cursor.close();
        return count;
    }

    //查询session
    public synchronized List<SessionModule> querySessionList(String[] columns, String selection,
                                                                 String[] selectionArgs, String groupBy, String having,
                                                                 String orderBy, String limit) {
        ensureDatabase();
        List<SessionModule> list;
        Cursor cursor = database.query(false, sessionTable, columns, selection, selectionArgs,
                groupBy, having,
                orderBy, limit);
        list = new ArrayList<>();
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned; otherwise rows keep the query's order.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SessionModule module = cursorToSession(cursor);
            list.add(module);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return list;
    }

    public synchronized String getSessionIdByUser(String useridday){
        // Null or empty input returns null without opening the database.
        if(TextUtils.isEmpty(useridday)){
            return null;
        }
        ensureDatabase();
        String sessionId = null;
        // Picks the single session for this user with the greatest update_time; since that column
        // is varchar, greatest means latest in string order.
        Cursor cursor = database.query(false, sessionTable, new String[]{"sessionid"},"session_user_id = ?",new String[]{useridday},null,null,"update_time desc","1");
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        sessionId = cursor.getString(0);
        cursor.close();
        return sessionId;
    }

    //更新未读
    public synchronized void updateUnreadCount(String sessionId, int unread_count) {
        ensureDatabase();
        ContentValues values = new ContentValues();
        values.put("unread_count", unread_count);
        // A failed update is only printed, and a sessionId with no stored row changes nothing;
        // callers get no signal either way.
        try {
            database.update(sessionTable, values, "sessionid = ?", new String[]{sessionId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.clear();
    }

    //更新maxPooling
    public synchronized long updateMaxPooling(String sessionId, long maxPooling) {
        ensureDatabase();
        ContentValues values = new ContentValues();
        values.put("maxPooling", maxPooling);
        try {
            database.update(sessionTable, values, "sessionid = ?", new String[]{sessionId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.clear();
        // Returns 0 in every case, whether or not any row was updated.
        return 0;
    }

    //查询maxPooling
    public synchronized long getMaxPooling(String sessionid) {
        ensureDatabase();
        long maxPooling = 0;
        Cursor cursor = database.query(false, sessionTable,
                new String[]{"maxPooling"},
                "sessionid = ?", new String[]{sessionid},
                null, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            // Zero is returned when no session has this sessionid.
            maxPooling = cursor.getInt(0);
        }
        // Make sure to close the cursor
        cursor.close();
        return maxPooling;
    }

    public synchronized void closeDatabase() {
        // close() shuts the handle that SQLiteOpenHelper keeps itself; the cached field is then
        // closed if still open, and the next data call reopens through ensureDatabase.
        this.close();
        if (isDatabaseOpen()) {
            database.close();
        }
    }

    public synchronized boolean isDatabaseOpen() {
        return (database != null) && (database.isOpen());
    }

    public synchronized void ensureDatabase() {
        if (!isDatabaseOpen()) {
            // getWritableDatabase creates the file on first use and runs onCreate, onUpgrade or
            // onDowngrade as the version requires.
            database = this.getWritableDatabase();
        }
    }


    /**
     * IF NOT EXISTS lets this run on a file that already holds either table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //inbox
        db.execSQL(String.format(inboxCreateSql, inboxTable));
        //session
        db.execSQL(String.format(sessionCreateSql, sessionTable));
    }

    /**
     * Every stored message and session is lost on a version change, because both tables are
     * dropped before being recreated empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //inbox
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", inboxTable));
        //session
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", sessionTable));
        //inbox
        db.execSQL(String.format(inboxCreateSql, inboxTable));
        //session
        db.execSQL(String.format(sessionCreateSql, sessionTable));
    }

    /**
     * Overriding downgrade prevents SQLiteOpenHelper's default behaviour of throwing when the
     * stored version is newer, and resets the schema the same way an upgrade does.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //inbox
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", inboxTable));
        //session
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", sessionTable));
        //inbox
        db.execSQL(String.format(inboxCreateSql, inboxTable));
        //session
        db.execSQL(String.format(sessionCreateSql, sessionTable));
    }
}
