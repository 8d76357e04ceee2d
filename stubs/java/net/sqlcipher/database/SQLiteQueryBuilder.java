// Stand-in for the SQLCipher library (net.sqlcipher): the JVM of the build can't load SQLCipher's native library,
// so these classes hand on to android.database.sqlite. Only the members the app calls.
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

/** Builds a query and hands it on to android.database.sqlite.SQLiteQueryBuilder. */
public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        try {
            return new Cursor(builder.query(db.database, projectionIn, selection, selectionArgs, groupBy, having,
                    sortOrder));
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.translated(e);
        }
    }
}
