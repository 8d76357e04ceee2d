// Stand-in for the SQLCipher library (net.sqlcipher): the JVM of the build can't load SQLCipher's native library,
// so these classes hand on to android.database.sqlite. Only the members the app calls.
package net.sqlcipher;

/** An error from the database, as SQLCipher reports it. */
public class SQLException extends RuntimeException {

    public SQLException(String message) {
        super(message);
    }
}
