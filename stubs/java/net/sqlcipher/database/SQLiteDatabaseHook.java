// Stand-in for the SQLCipher library (net.sqlcipher): the JVM of the build can't load SQLCipher's native library,
// so these classes hand on to android.database.sqlite. Only the members the app calls.
package net.sqlcipher.database;

/** Called by SQLiteOpenHelper on each opening, before and after the key would be set. */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
