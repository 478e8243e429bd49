/*
 * Works as a process-wide singleton. init must run before getManager, which returns null until
 * then, and the manager keeps only the application context. getDatabase caches one handle per
 * name, and closeDatabase drops it so the next call opens it again. All instance methods are
 * synchronized on the manager.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the app's bundled databases (newArea.db, plant_type.db) by file name and keeps one open
 * handle per name. A database file that does not exist yet is made in the app's database folder
 * from the SQL script shipped as the raw resource of the same name (newArea.db: res/raw/newarea.sql);
 * with no such script it starts empty, and its reader creates the tables it needs.
 */
public class AssetsDatabaseManager {

    private static AssetsDatabaseManager manager;

    private final Context context;
    private final Map<String, SQLiteDatabase> databases = new HashMap<>();

    private AssetsDatabaseManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (manager == null) {
            manager = new AssetsDatabaseManager(context.getApplicationContext());
        }
    }

    public static AssetsDatabaseManager getManager() {
        return manager;
    }

    /** The open database of that file name, made from its script on first use; null on failure. */
    public synchronized SQLiteDatabase getDatabase(String name) {
        SQLiteDatabase database = databases.get(name);
        // A handle closed elsewhere isn't reused; the file is reopened below and the map entry
        // replaced.
        if (database != null && database.isOpen()) {
            return database;
        }
        File file = context.getDatabasePath(name);
        try {
            if (!file.exists()) {
                // Only a missing file is built; an existing one, even an empty one, is opened as
                // it is.
                create(file, name);
            }
            database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            LogUtils.error("database " + name + ": " + e.getMessage());
            return null;
        }
        databases.put(name, database);
        return database;
    }

    public synchronized void closeDatabase(String name) {
        SQLiteDatabase database = databases.remove(name);
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /** Builds the file from res/raw/<name without ".db", lower case>.sql, if there is one. */
    private void create(File file, String name) throws Exception {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // For example, "newArea.db" gives "newarea", looked up as raw/newarea. getIdentifier
        // returns 0 when no such resource exists.
        String rawName = name.replace(".db", "").toLowerCase();
        int rawId = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            if (rawId != 0) {
                // The whole script runs in one transaction, so a failing statement leaves none of
                // it applied.
                database.beginTransaction();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.getResources().openRawResource(rawId), StandardCharsets.UTF_8))) {
                    StringBuilder statement = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Whole-line "--" comments and blank lines are skipped; a comment after
                        // code on the same line is kept.
                        if (line.startsWith("--") || line.trim().isEmpty()) {
                            continue;
                        }
                        statement.append(line).append('\n');
                        // Lines are gathered until one ends with ";" and then run as one execSQL,
                        // so a statement may span lines but its last line must end with a
                        // semicolon.
                        if (line.endsWith(";")) {
                            database.execSQL(statement.toString());
                            statement.setLength(0);
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (Exception e) {
            // The half-built file is closed and deleted, then the error is rethrown, so
            // getDatabase returns null and the next call starts from scratch.
            database.close();
            file.delete();
            throw e;
        }
        // Closed here; getDatabase then opens the finished file read-write.
        database.close();
    }
}
