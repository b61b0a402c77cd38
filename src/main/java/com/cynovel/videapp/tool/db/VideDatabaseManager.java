/*
 * Concrete manager that supplies the hooks the base constructor needs: it puts the database file
 * in the directory from Utils.getDatabaseDir and hands out VideDatabaseConnection instances. Its
 * nested helper builds the schema from the connection's create patch. On any version change the
 * helper drops everything and recreates it, so stored rows do not survive a DB_VERSION bump.
 */
package com.cynovel.videapp.tool.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.Utils;

import java.io.File;

public class VideDatabaseManager extends DatabaseManager {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which wipes all tables.
     */
    private static final int DB_VERSION = 1;

    private static final String DB_NAME = "vide.db";

    public VideDatabaseManager() {
        super();
    }

    @Override
    protected DatabaseConnection createNewDatabaseConnection(SQLiteOpenHelper openHelper, boolean readOnly) {
        return new VideDatabaseConnection(openHelper, readOnly);
    }

    @Override
    protected String databaseDefaultPath() {
        // Returns null when no database directory is available. SQLiteOpenHelper treats a null
        // name as an in-memory database, so in that case data lasts only while the process lives.
        String path;
        File folder = Utils.getDatabaseDir();
        if (folder == null) {
            path = null;
        } else {
            File file = new File(folder, DB_NAME);
            path = file.getAbsolutePath();
        }
        return path;
    }

    @Override
    protected Context appContext() {
        return VideApplication.getInstance().getApplicationContext();
    }

    @Override
    protected SQLiteOpenHelper createHelper(Context context, String dbFullPath) {
        return new OpenHelper(context, dbFullPath);
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String dbFullPath) {
            super(context, dbFullPath, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            VideDatabaseConnection.execPatch(db, VideDatabaseConnection.PATCH_CREATE_ALL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            VideDatabaseConnection.execPatch(db, VideDatabaseConnection.PATCH_DROP_ALL);
            VideDatabaseConnection.execPatch(db, VideDatabaseConnection.PATCH_CREATE_ALL);
        }
    }


}
