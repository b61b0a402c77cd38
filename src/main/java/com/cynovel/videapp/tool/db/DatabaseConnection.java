package com.cynovel.videapp.tool.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * One connection to the database of a SQLiteOpenHelper. The database is opened in the
 * constructor, read-only or writable as asked; opening it first creates or upgrades it through
 * the helper. A connection whose database could not be opened is not ready().
 */
public class DatabaseConnection {
    /**
     * Log tag
     **/
    private static final String LOG_TAG = "DB";

    protected SQLiteDatabase mDatabase;

    /**
     * Create database connection
     *
     * @param openHelper Helper that opens (and on first use creates) the database
     * @param readOnly   Open the database for reading only
     */
    public DatabaseConnection(SQLiteOpenHelper openHelper, boolean readOnly) {
        try {
            mDatabase = readOnly ? openHelper.getReadableDatabase() : openHelper.getWritableDatabase();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Can't open database", e);
            mDatabase = null;
        }
    }

    /**
     * Run every statement of the patch in order.
     *
     * @param db    Database
     * @param patch SQL statements
     */
    public static void execPatch(SQLiteDatabase db, String[] patch) {
        for (String sql : patch) {
            db.execSQL(sql);
        }
    }

    /**
     * @return true when the database is open
     */
    public boolean ready() {
        return mDatabase != null && mDatabase.isOpen();
    }

    /**
     * Called by DatabaseManager once the connection is ready, before it is handed out.
     */
    public void init() {
    }

    /**
     * Get the database handler
     *
     * @return Database handler, or null when the connection has none
     */
    public VideDatabaseConnection.DatabaseHandler getDbHandler() {
        return null;
    }

    /**
     * Delete every row of the table
     *
     * @param table Table name
     */
    public void clearTable(String table) {
        mDatabase.delete(table, null, null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDatabase.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String orderBy) {
        return mDatabase.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String orderBy, String limit) {
        return mDatabase.query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    /**
     * @return Row id of the new row, or -1 on error
     */
    public long insert(String table, ContentValues values) {
        return mDatabase.insert(table, null, values);
    }

    /**
     * A row that breaks a unique or primary key constraint replaces the stored one.
     *
     * @return Row id of the new row, or -1 on error
     */
    public long insertOrReplace(String table, ContentValues values) {
        return mDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A row that breaks a unique or primary key constraint is dropped and the stored one stays.
     *
     * @return Row id of the new row, or -1 when nothing was inserted
     */
    public long insertOrIgnore(String table, ContentValues values) {
        return mDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * @return Number of rows updated
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDatabase.update(table, values, whereClause, whereArgs);
    }

    /**
     * @return Number of rows deleted
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDatabase.delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        mDatabase.execSQL(sql);
    }
}
