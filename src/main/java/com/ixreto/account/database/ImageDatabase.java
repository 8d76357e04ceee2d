package com.ixreto.account.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;

import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.cache.search.AttachmentMapper;
import com.ixreto.storage2.AppDirectory;
import com.ixreto.db.cipher.DatabaseOpener;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Cached image storage.
 */
public class ImageDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mc_image_api18.db";
    private static final int DATABASE_VERSION = 3;

    /**
     * 157286400 bytes is 150 × 1024 × 1024, a 150 MiB budget that trimCache checks against the
     * summed file_size values.
     */
    private static final long MAX_CACHED_ATTACHMENT_SIZE = 157286400L;

    /** Tag for logging. */
    private final String logTag = "ANDROID_m_e";
    private Logger logger = LogManager.getLogger();

    /** Database handle. */
    private SQLiteDatabase database = null;

    private Context context = null;
    private static ImageDatabase instance = null;

    private ImageDatabase(Context context) {
        // The preKey hook runs before the key is applied, so the 4000-iteration key derivation
        // must match the setting the database file was created with, or the file cannot be
        // decrypted.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase db) {
                db.rawExecSQL("PRAGMA kdf_iter = 4000");
            }
            @Override
            public void postKey(SQLiteDatabase db) {
            }
        });
        this.context = context.getApplicationContext();
        database = DatabaseOpener.openDatabase(this.context, this, DATABASE_NAME, logger, logTag);
        // The helper is unusable without a handle, so construction fails instead of leaving
        // database null.
        if (database == null) {
            throw new IllegalStateException("database " + DATABASE_NAME + " opening failed");
        }
        logger.debug("database path " + database.getPath(), logTag);
    }

    private static void closeCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        cursor.close();
    }

    /**
     * After this, the next getInstance call builds and opens a new helper.
     */
    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Convert the given cursor to an attachment instance.
     *
     * @param cursor The cursor to parse.
     * @return The attachment instance.
     */
    private AttachmentResponse toAttachment(Cursor cursor) {
        return AttachmentMapper.fromCursor(cursor);
    }

    /**
     * Get an instance.
     *
     * @param context The application context.
     * @return The image database.
     */
    public static synchronized ImageDatabase getInstance(Context context) {
        // With no instance yet and a null context, this returns null, so callers must check the
        // result.
        if (instance == null) {
            if (context != null) {
                instance = new ImageDatabase(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Clear all photo files.
     *
     * @param db The SQL database.
     * @param doVacuum True if the database should be vacuumed.
     */
    private void clearFiles(SQLiteDatabase db, boolean doVacuum) {

        // Deletes the cached files first and then drops the Images table; callers must recreate
        // the table afterwards, as reset does.
        Cursor cursor = null;
        try {
            // Without a usable files directory, fall back to the paths stored in the table.
            if (context == null ||
                context.getFilesDir() == null ||
                context.getFilesDir().getAbsolutePath() == null ||
                context.getFilesDir().getAbsolutePath().length() <= 0) {

                // Read the file path from each row in the table.
                cursor = db.query(
                    "Images",
                    new String[]{
                        AttachmentMapper.AttachmentColumn.FILE_PATH.getColumnName(),
                        AttachmentMapper.AttachmentColumn.TOKEN.getColumnName()
                    },
                    null, null, null, null, null);

                // Delete the file of each row.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        // Each file is addressed as file_path + "/" + token.
                        AppDirectory file = new AppDirectory(cursor.getString(0) + "/" + cursor.getString(1));
                        if (file.exists()) {
                            if (!file.delete()) {
                                logger.error("File deletion failed", logTag);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } else {

                // Get the root of the files.  Search and destroy!
                AppDirectory file = new AppDirectory(context.getFilesDir().getAbsolutePath() + "/" + "images");
                if (file.isDirectory()) {
                    String[] children = file.list();
                    // Only direct children of the images directory are deleted.
                    for (int i = 0; i < children.length; i++) {
                        AppDirectory thumb = new AppDirectory(file, children[i]);
                        if (!thumb.delete()) {
                            logger.error("File deletion failed", logTag);
                        }
                    }
                }
            }

        } catch (SecurityException exception) {
            logger.error("Exception occurred: " + exception.getMessage(), logTag);
        } finally {
            closeCursor(cursor);
        }

        // The drop runs even when a SecurityException stopped file deletion part way, so rows and
        // files can diverge.
        db.execSQL("DROP TABLE IF EXISTS Images");
        if (doVacuum) db.execSQL("VACUUM");
    }

    /**
     * Update the touched time column to the given time.
     *
     * @param id Attachment ID.
     * @param now The time to store.
     */
    private synchronized void touch(String id, DateTime now) {

        // Set New time touched.
        ContentValues values = new ContentValues();
        // Stored as epoch milliseconds; trimCache sorts on this column.
        values.put(AttachmentMapper.AttachmentColumn.TOUCHED_TIME.getColumnName(), now.getMillis());

        // Find one and update.
        database.update(
            "Images",
            values,
            AttachmentMapper.AttachmentColumn.TOKEN.getColumnName() + " = ?",
            new String[] { id });
    }

    /**
     * Discard entries once the cache exceeds its size limit.
     */
    public void trimCache() {

        // Walks the entries in descending touched_time order, adding each entry's size to a running
        // total if it fits the budget and deleting it otherwise. With entries of 100, 60 and 40
        // MiB in that order, 100 is kept, 60 is deleted (160 > 150), and 40 is kept (140).
        class CacheEntry {
            public String token;
            public int size;
        }
        CacheEntry[] newest = null;
        Cursor cursor = null;

        // Find all entries, most recently touched first.
        try {
            cursor = database.query(
                "Images",
                new String[]{
                    AttachmentMapper.AttachmentColumn.FILE_SIZE.getColumnName(),
                    AttachmentMapper.AttachmentColumn.TOKEN.getColumnName()
                },
                null,
                null,
                null,
                null,
                AttachmentMapper.AttachmentColumn.TOUCHED_TIME.getColumnName() + " DESC"); // Descending

            if (cursor != null && cursor.getCount() > 0) {
                newest = new CacheEntry[cursor.getCount()];
                cursor.moveToFirst();
                int i = 0;
                do {
                    CacheEntry entry = new CacheEntry();
                    newest[i] = entry;
                    // file_size is read as an int.
                    entry.size = cursor.getInt(0);
                    entry.token = cursor.getString(1);
                    i++;
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }

        // Discard every entry that would push the total over the limit.
        if (newest != null) {
            long totalSize = 0;
            for (CacheEntry entry : newest) {
                if ((totalSize + (long) entry.size) > MAX_CACHED_ATTACHMENT_SIZE) {
                    // deleteByToken resolves the path through getFilePath, which touches the row
                    // just before it is deleted.
                    deleteByToken(entry.token, true);
                } else {
                    totalSize += entry.size;
                }
            }
        }
    }

    /**
     * Clear the cache and reset the table.
     */
    public void reset() {
        // clearFiles drops the table, so onCreate must follow under the same lock before any other
        // query runs.
        synchronized(this) {
            clearFiles(this.database, true);
            onCreate(this.database);
        }
    }

    /**
     * Delete one attachment by ID.
     *
     * @param id ID.
     * @param deleteFile True if the file at the path should be deleted as well.
     */
    public synchronized boolean deleteByToken(String id, boolean deleteFile) {

        // Delete file.
        if (deleteFile) {
            // getFilePath returns "" for an unknown token and also updates touched_time.
            AppDirectory file = new AppDirectory(getFilePath(id) + "/" + id);
            if (file.exists()) {
                if (!file.delete()) {
                    logger.error("File deletion failed", logTag);
                }
            }
        }

        // Delete entity and return result.
        return database.delete(
                "Images",
                AttachmentMapper.AttachmentColumn.TOKEN.getColumnName() + " = ?",
                new String[] { id }) != 0;
    }

    /**
     * Find an attachment by its token.
     *
     * @param id The attachment's ID.
     * @return The matching attachment.
     */
    public synchronized AttachmentResponse findByToken(String id) {
        AttachmentResponse result = null;

        // A null or empty id returns null without querying.
        if (id != null && id.length() > 0) {
            Cursor cursor = null;
            try {
                cursor = database.query(
                        "Images",
                        null,
                        "token = ?",
                        new String[] { id },
                        null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = toAttachment(cursor);
                }
            } finally {
                closeCursor(cursor);
            }
        }

        return result;
    }

    /**
     * Return path to the file if present in the cache.
     *
     * @param id The attachment's ID.
     * @return File path.
     */
    public synchronized String getFilePath(String id) {
        String result = "";

        if (exists(id)) {
            // Reading a path counts as a use, which moves the entry earlier in trimCache's ordering.
            touch(id, new DateTime(DateTimeZone.UTC));  // Bonus, we have the time.

            Cursor cursor = null;
            try {
                cursor = database.query(
                    "Images",
                    new String[] { AttachmentMapper.AttachmentColumn.FILE_PATH.getColumnName() },
                    AttachmentMapper.AttachmentColumn.TOKEN.getColumnName() + " = ?",
                    new String[] { id },
                    null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
            } finally {
                closeCursor(cursor);
            }
        }

        return result;
    }

    /**
     * Does a local reference exist?
     *
     * @param id The attachment's ID.
     * @return True if an instance ID exists.
     */
    public synchronized boolean exists(String id) {
        boolean result = false;

        if (id != null && id.length() > 0) {
            Cursor cursor = null;
            try {
                cursor = database.query(
                    "Images",
                    new String[] { AttachmentMapper.AttachmentColumn.TOKEN.getColumnName() },
                    AttachmentMapper.AttachmentColumn.TOKEN.getColumnName() + " = ?",
                    new String[] { id },
                    null, null, null);

                result = (cursor != null && cursor.getCount() > 0);
            } finally {
                closeCursor(cursor);
            }
        }

        return result;
    }

    /**
     * Save the attachment instance to the database.
     *
     * @param instance Attachment instance.
     */
    public synchronized void save(AttachmentResponse instance) {

        // Delete old entry if it exists.
        if (exists(instance.getId())) {
            deleteByToken(instance.getId(), false);
        }
        else {
            trimCache();
        }

        // Save.
        ContentValues values = AttachmentMapper.toContentValues(instance);
        // replace also resolves any remaining conflict on the UNIQUE token column.
        database.replace("Images", null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // touched_time is updated whenever the file path is read, and trimming orders by it.
        String query =
            "CREATE TABLE Images (id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT NOT NULL,token TEXT UNIQUE NOT NULL,content_id TEXT NOT NULL,file_path TEXT NOT NULL,file_name TEXT NOT NULL,file_extension TEXT NOT NULL,file_size NUMERIC,content_type TEXT NOT NULL,insert_time NUMERIC NOT NULL,touched_time NUMERIC NOT NULL,md5 TEXT NOT NULL,sha256 TEXT NOT NULL,iv BLOB NOT NULL);";
        sqLiteDatabase.execSQL(query);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Versions 1 and 2 keep their data and only change the encryption key. Any other old
        // version loses its Images rows, but the cached files on disk are not deleted here.
        if (i == 1 || i == 2) {
            // apply migration
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(context);
            char[] digest = keyStoreManager.getDatabaseKey();
            // The new key is the Base64 text of the key's characters. Base64.DEFAULT wraps lines
            // and ends with a newline, and that newline is part of the key text.
            sqLiteDatabase.rawExecSQL(String.format("PRAGMA rekey = \"%s\";", Base64.encodeToString(String.valueOf(digest).getBytes(), Base64.DEFAULT)));
            // The key array is handed to wipe as soon as the rekey has run.
            keyStoreManager.wipe(digest);
        } else {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Images");
            onCreate(sqLiteDatabase);
        }
    }
}
