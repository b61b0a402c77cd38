/*
 * Keeps one DatabaseConnection per thread, keyed by thread id in a static map shared by every
 * instance. The constructor calls init, which asks three overridable hooks for a path, a Context
 * and an SQLiteOpenHelper, so a subclass must override all three or construction throws. A caller
 * gets a connection with getDatabaseConnection and later drops it from the map with
 * closeDatabaseConnection on the same thread. A later get on that thread then builds a fresh
 * connection.
 */
package com.cynovel.videapp.tool.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DatabaseManager {

    /**
     * Static, so every manager instance shares the same thread-to-connection entries. The
     * method-level synchronized lock covers only one instance, so access is also guarded by
     * locking on the map itself.
     */
    private static HashMap<Long, DatabaseConnection> sDatabaseConnectionsMap = new HashMap<>();

    private final int MAX_CONNECTIONS = 20;

    private SQLiteOpenHelper mOpenHelper;

    private int mMaxConnections;

    public DatabaseManager() {
        mOpenHelper = null;
        mMaxConnections = MAX_CONNECTIONS;
        // init runs inside the superclass constructor, before any subclass field initializers have
        // run. The overriding hooks therefore must not read instance fields of the subclass.
        init();
    }

    public synchronized DatabaseConnection getDatabaseConnection() {
        return getDatabaseConnection(false);
    }

    /**
     * Returns the calling thread's cached connection, or creates one through
     * createNewDatabaseConnection. A new connection is initialised and cached only if it reports
     * ready; otherwise it is returned uncached, or null is returned, and the next call tries
     * again. readOnly matters only on creation: a cached connection is returned whatever flag is
     * passed.
     */
    public synchronized DatabaseConnection getDatabaseConnection(boolean readOnly) {
        if (sDatabaseConnectionsMap == null) sDatabaseConnectionsMap = new HashMap<>();
        synchronized (sDatabaseConnectionsMap) {
            long currentThreadId = Thread.currentThread().getId();
            DatabaseConnection databaseConnection = sDatabaseConnectionsMap.get(currentThreadId);
            if (databaseConnection == null) {
                databaseConnection = createNewDatabaseConnection(mOpenHelper, readOnly);
                if (databaseConnection != null && databaseConnection.ready()) {
                    databaseConnection.init();
                    // With the default of 20, the 21st distinct thread is still stored, because
                    // size 20 is not >= 21. The 22nd thread throws, and it does so after its
                    // connection's init has already run.
                    if (sDatabaseConnectionsMap.size() >= (mMaxConnections + 1)) {
                        throw new RuntimeException("Too many opened connections to database!");
                    }
                    sDatabaseConnectionsMap.put(currentThreadId, databaseConnection);
                    Log.i("DB", "Count db connections: " + sDatabaseConnectionsMap.size());
                }
            }
            return databaseConnection;
        }
    }

    /**
     * Only removes the calling thread's entry; no method is called on the removed connection. This
     * must run on the thread that got the connection, because the key is the current thread id.
     */
    public synchronized void closeDatabaseConnection() {
        synchronized (sDatabaseConnectionsMap) {
            long currentThreadId = Thread.currentThread().getId();
            sDatabaseConnectionsMap.remove(currentThreadId);
        }
    }

    public synchronized boolean releaseDatabaseConnection() {
        return true;
    }

    public void setMaxConnections(int maxConnections) {
        // Zero or negative values fall back to the default of 20.
        mMaxConnections = maxConnections <= 0 ? MAX_CONNECTIONS : maxConnections;
    }

    /**
     * Factory hook, called only when the current thread has no cached connection.
     */
    protected DatabaseConnection createNewDatabaseConnection(SQLiteOpenHelper openHelper,
            boolean readOnly) {
        return new DatabaseConnection(openHelper, readOnly);
    }

    protected String databaseDefaultPath() {
        throw new RuntimeException("Need set default db path in subclass!");
    }

    protected Context appContext() {
        throw new RuntimeException("Need set app context in subclass!");
    }

    protected SQLiteOpenHelper createHelper(Context context, String path) {
        throw new RuntimeException("Need create SQLiteOpenHelper in subclass!");
    }

    /**
     * The helper is built from the path and context just obtained. Constructing an
     * SQLiteOpenHelper does not open the database; that happens on its first use.
     */
    private void init() {
        String dbPath = databaseDefaultPath();
        Context context = appContext();
        mOpenHelper = createHelper(context, dbPath);
    }

}
