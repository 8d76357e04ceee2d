// Stand-in for the SQLCipher library (net.sqlcipher): the JVM of the build can't load SQLCipher's native library,
// so these classes hand on to android.database.sqlite. Only the members the app calls.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

/**
 * An open database: hands each call on to the android.database.sqlite.SQLiteDatabase it wraps and reports its
 * errors as SQLCipher's exceptions. Nothing is encrypted.
 */
public class SQLiteDatabase {

    final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** SQLCipher loads its native library here; plain SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    static RuntimeException translated(android.database.SQLException e) {
        // Every SQLiteException subtype, such as a constraint failure, becomes a plain
        // SQLiteException here, while SQLCipher throws its own matching subclass, such as
        // SQLiteConstraintException.
        RuntimeException result = e instanceof android.database.sqlite.SQLiteException
                ? new SQLiteException(e.getMessage()) : new SQLException(e.getMessage());
        result.initCause(e);
        return result;
    }

    public void execSQL(String sql) {
        try {
            database.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw translated(e);
        }
    }

    /** Runs a statement such as a PRAGMA; plain SQLite ignores the key pragmas it does not know. */
    public void rawExecSQL(String sql) {
        Cursor cursor = rawQuery(sql, null);
        cursor.moveToFirst();
        cursor.close();
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new Cursor(database.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw translated(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        try {
            return new Cursor(database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
        } catch (android.database.SQLException e) {
            throw translated(e);
        }
    }

    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        return database.replace(table, nullColumnHack, initialValues);
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) {
        try {
            return database.replaceOrThrow(table, nullColumnHack, initialValues);
        } catch (android.database.SQLException e) {
            throw translated(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return database.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw translated(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return database.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw translated(e);
        }
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public String getPath() {
        return database.getPath();
    }

    public void close() {
        database.close();
    }
}
