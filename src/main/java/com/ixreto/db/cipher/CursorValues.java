/*
 * Reads one named column from the cursor's current row, returning the caller's default when the
 * column is missing, SQL NULL, or stored under another type; no conversion is done, so a column
 * holding the text "5" gives the default from the int reader.
 */
package com.ixreto.db.cipher;

import android.database.Cursor;

public final class CursorValues {

    public static int getIntOrDefault(Cursor cursor, String columnName, int defaultValue) {
        int value = defaultValue;
        int columnIndex = cursor.getColumnIndex(columnName);
        if (-1 != columnIndex
          && !cursor.isNull(columnIndex)
          && Cursor.FIELD_TYPE_INTEGER == cursor.getType(columnIndex)) {
            value = cursor.getInt(columnIndex);
        }
        return value;
    }

    public static String getStringOrDefault(Cursor cursor, String columnName, String defaultValue) {
        String value = defaultValue;
        int columnIndex = cursor.getColumnIndex(columnName);
        if (-1 != columnIndex
          && !cursor.isNull(columnIndex)
          && Cursor.FIELD_TYPE_STRING == cursor.getType(columnIndex)) {
            value = cursor.getString(columnIndex);
        }
        return value;
    }
}
