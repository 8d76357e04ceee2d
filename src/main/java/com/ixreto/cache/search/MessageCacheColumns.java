package com.ixreto.cache.search;

/**
 * Definition of message cache columns.
 */
public class MessageCacheColumns {
    /** DB version number */
    public static int DB_VERSION = 3;

    /**
     * Column enumeration for Messages table.
     */
    public enum MessageColumn {
        /**
         * Each index is the column's position in the Messages table, so reorder them only together
         * with the schema.
         */
        ID(0, "id"),
        TOKEN(1,"token"),
        BODY(2,"body"),
        INSERT_TIME(3,"insert_time");

        //database column index corresponding to enumeration value
        private int index = 0;
        private String columnName = null;

        /**
         * Constructor.
         */
        MessageColumn(int index, String name) {
            this.index = index;
            this.columnName = name;
        }

        /**
         * Get column name of Messages table
         * @return column name
         */
        public String getColumnName() {
            return columnName;
        }
    }
}
