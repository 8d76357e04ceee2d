// Stand-in for the SQLCipher library (net.sqlcipher): the JVM of the build can't load SQLCipher's native library,
// so these classes hand on to android.database.sqlite. Only the members the app calls.
package net.sqlcipher;

import android.database.CursorWrapper;

/** A query result: hands every call on to the android.database.Cursor it wraps. */
public class Cursor extends CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
