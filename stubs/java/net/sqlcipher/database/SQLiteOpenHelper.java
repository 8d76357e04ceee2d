// Stand-in for the SQLCipher library (net.sqlcipher): the JVM of the build can't load SQLCipher's native library,
// so these classes hand on to android.database.sqlite. Only the members the app calls.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

/**
 * Creates, upgrades and opens a database through android.database.sqlite.SQLiteOpenHelper. The password is
 * accepted and not used: the file is plain SQLite. The hook runs on each opening, as SQLCipher runs it around keying.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version,
                            final SQLiteDatabaseHook hook) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                // No key is set between preKey and postKey here, while SQLCipher keys the database
                // with the password between the two calls.
                if (hook != null) {
                    hook.preKey(wrapped(db));
                    hook.postKey(wrapped(db));
                }
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrapped(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrapped(db), oldVersion, newVersion);
            }
        };
    }

    private synchronized SQLiteDatabase wrapped(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.database != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }

    private SQLiteDatabase open() {
        try {
            return wrapped(helper.getWritableDatabase());
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.translated(e);
        }
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        return open();
    }

    public SQLiteDatabase getWritableDatabase(char[] password) {
        return open();
    }

    public synchronized void close() {
        helper.close();
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
}
