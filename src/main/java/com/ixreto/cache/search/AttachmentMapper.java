package com.ixreto.cache.search;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Mapping helper for local attachment cache.
 *
 * Mapping the AttachmentCache and ContentValues
 */
public class AttachmentMapper {

    /**
     * Attachment columns enumeration for AttachmentsCache table.
     */
    public enum AttachmentColumn {
        ID(0, "id"),
        URI(1, "uri"),
        TOKEN(2,"token"),
        CONTENT_ID(3,"content_id"),
        FILE_PATH(4,"file_path"),
        FILE_NAME(5,"file_name"),
        FILE_EXT(6,"file_extension"),
        FILE_SIZE(7,"file_size"),
        CONTENT_TYPE(8,"content_type"),
        INSERT_TIME(9, "insert_time"),
        TOUCHED_TIME(10, "touched_time"),
        MD5(11, "md5"),
        SHA256(12, "sha256"),
        /**
         * Indexes must follow the table's column order, because fromCursor reads by position, not
         * by name.
         */
        IV(13, "iv");

        //database column index corresponding to enumeration value
        private int index = 0;
        private String columnName = null;

        /**
         * Constructor.
         */
        AttachmentColumn(int anIndex, String name) {
            this.index = anIndex;
            this.columnName = name;
        }

        /**
         * Get column index returnes by database query will reffer same enumeration value
         * @return column index
         */
        public int getIndex() {
            return index;
        }

        /**
         * Get column name of AttachmentsCache table
         * @return column name
         */
        public String getColumnName() {
            return columnName;
        }
    }

    /**
     * Store the Attachment in ContentValues.
     * @param attRestItem rest item Attachment
     * @return ContentValues
     */
    public static ContentValues toContentValues(AttachmentResponse attRestItem) {

        DateTime now = new DateTime(DateTimeZone.UTC);

        ContentValues values = new ContentValues();
        // The uri column is always stored empty here.
        values.put(AttachmentColumn.URI.getColumnName(), "");
        values.put(AttachmentColumn.TOKEN.getColumnName(), attRestItem.getId());
        values.put(AttachmentColumn.CONTENT_ID.getColumnName(), attRestItem.getContentId());
        values.put(AttachmentColumn.FILE_PATH.getColumnName(), attRestItem.getPath());
        values.put(AttachmentColumn.FILE_NAME.getColumnName(), attRestItem.getValidFileName());
        values.put(AttachmentColumn.FILE_EXT.getColumnName(), attRestItem.getExtension());
        values.put(AttachmentColumn.FILE_SIZE.getColumnName(), attRestItem.getSize());
        values.put(AttachmentColumn.CONTENT_TYPE.getColumnName(), attRestItem.getContentType());
        // The insert and touched times share one UTC millisecond value, so a new entry counts as
        // touched when it is inserted.
        values.put(AttachmentColumn.INSERT_TIME.getColumnName(), now.getMillis());
        values.put(AttachmentColumn.TOUCHED_TIME.getColumnName(), now.getMillis());
        values.put(AttachmentColumn.MD5.getColumnName(), attRestItem.getMd5());
        values.put(AttachmentColumn.SHA256.getColumnName(), attRestItem.getSHA256());

        // A null IV is replaced by a zero-length array. The replacement is also set on the passed
        // item, not only on the stored value.
        if (attRestItem.getIV() == null) {
            byte[] emptyIv = new byte[0];
            attRestItem.setIV(emptyIv);
        }


        values.put(AttachmentColumn.IV.getColumnName(), attRestItem.getIV());
        return values;
    }

    /**
     * Read the Attachment rest object from cursor at current cursor's position.
     * @param entry cursor positioned on an attachment row
     * @return AttachmentResponse, or null for no cursor
     */
    public static AttachmentResponse fromCursor(Cursor entry) {

        AttachmentResponse attRestItem = null;
        // The cursor must already sit on a row whose columns come in AttachmentColumn order, e.g.
        // a query with a null projection on that table.
        if (null != entry) {
            attRestItem = new AttachmentResponse();

            attRestItem.setId(entry.getString(AttachmentColumn.TOKEN.getIndex()));
            attRestItem.setContentId(entry.getString(AttachmentColumn.CONTENT_ID.getIndex()));
            attRestItem.setPath(entry.getString(AttachmentColumn.FILE_PATH.getIndex()));
            attRestItem.setFileName(entry.getString(AttachmentColumn.FILE_NAME.getIndex()));
            attRestItem.setSize(entry.getLong(AttachmentColumn.FILE_SIZE.getIndex()));
            attRestItem.setContentType(entry.getString(AttachmentColumn.CONTENT_TYPE.getIndex()));
            attRestItem.setMd5(entry.getString(AttachmentColumn.MD5.getIndex()));
            attRestItem.setSHA256(entry.getString(AttachmentColumn.SHA256.getIndex()));
            attRestItem.setIV(entry.getBlob(AttachmentColumn.IV.getIndex()));
        }
        return attRestItem;
    }
}
