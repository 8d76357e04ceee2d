// Stand-in for the SQLCipher library (net.sqlcipher): the JVM of the build can't load SQLCipher's native library,
// so these classes hand on to android.database.sqlite. Only the members the app calls.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/** An error from SQLite, as SQLCipher reports it. */
public class SQLiteException extends SQLException {

    public SQLiteException(String message) {
        super(message);
    }
}
