/*
 * Caches message bodies in an encrypted SQLCipher table keyed by a token, behind one shared
 * instance. putBody first trims the table through evictOldestBodies so the stored bodies stay
 * within a budget of 15728640 characters, then writes the new body stamped with the current UTC
 * time in milliseconds. getBody refreshes that stamp on every read, so a body that was just read
 * moves to the end of the insert-time order that eviction walks. The public instance methods are
 * synchronized on the instance, and all of them use the database opened once in the constructor.
 */
package com.ixreto.account.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;

import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.cache.search.MessageCacheColumns;
import com.ixreto.cache.search.MessageCacheColumns.MessageColumn;
import com.ixreto.db.cipher.DatabaseOpener;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BodyCache extends SQLiteOpenHelper {

    private final String logTag = "ANDROID_m_d";
    private Logger logger = LogManager.getLogger();

    private Context context;
    /**
     * Opened in the constructor through DatabaseOpener and used by every query; the constructor
     * throws instead of leaving it null.
     */
    private SQLiteDatabase database = null;
    /**
     * Created lazily by getInstance and cleared by closeInstance, after which the next getInstance
     * opens a new helper.
     */
    private static BodyCache instance = null;

    /**
     * Scratch record used only during eviction: token identifies the row and size ends up holding
     * the body length once it has been read.
     */
    private class BodyEntry {
        private int size = 0;
        private String token = null;
    }

    /**
     * Private so callers go through getInstance; it opens the database at once and throws
     * IllegalStateException when DatabaseOpener returns null, so no instance exists without an
     * open database.
     */
    private BodyCache(Context context) {
        super(context, "mc_body_api18.db", null,
                MessageCacheColumns.DB_VERSION, new SQLiteDatabaseHook() {
            // Runs before the key is applied, setting the key derivation iteration count SQLCipher
            // uses for this file.
            public void preKey(SQLiteDatabase database) {
                database.rawExecSQL("PRAGMA kdf_iter = 4000");
            }

            public void postKey(SQLiteDatabase database) {
            }
        });

        // The application context is kept rather than the caller's, so the long-lived singleton
        // holds no reference to a shorter-lived context.
        this.context = context.getApplicationContext();

        database = DatabaseOpener.openDatabase(this.context, this, "mc_body_api18.db",
                logger, logTag);

        if (database == null) {
            throw new IllegalStateException("database mc_body_api18.db opening failed");
        } else {
            logger.debug("database path " + database.getPath(), logTag);
        }
    }

    /**
     * Returns the existing instance whatever context is passed; when none exists and the context
     * is null it returns null rather than creating one.
     */
    public static synchronized BodyCache getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new BodyCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Closes the helper's database and drops the reference, so a later getInstance reopens the
     * file.
     */
    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private void closeCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        cursor.close();
    }

    /**
     * Stamps the row matching the token with the given time; an unknown token matches no row and
     * changes nothing. getBody calls it to mark a body as recently used.
     */
    private synchronized void updateInsertTime(String gwToken, DateTime timeStamp) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MessageColumn.INSERT_TIME.getColumnName(),
                timeStamp.getMillis());

        database.update("Body", contentValues,
                MessageColumn.TOKEN.getColumnName() + " = ?",
                new String[] { gwToken } );
    }

    /**
     * Counts rows with the token instead of fetching the body; token is UNIQUE in the schema, so
     * the count is 0 or 1, and a count that cannot be read is logged and reported as false.
     */
    public synchronized boolean containsBody(String gwToken) {

        // Null or empty tokens are answered without touching the database.
        if (gwToken == null || gwToken.length() == 0) {
            return false;
        }

        Cursor cursor = null;
        boolean result = false;
        try {
            String selectQuery = "select count(*) from Body where " +
                    MessageColumn.TOKEN.getColumnName() + " = ?";

            cursor = database.rawQuery(selectQuery, new String[] { gwToken });

            if (cursor != null && cursor.moveToFirst()){
                final int column = cursor.getColumnIndex("count(*)");
                if (-1 == column) {
                    logger.error("Body token count column index not found", logTag);
                } else {
                    if (!cursor.isNull(column)) {
                        int columnType = cursor.getType(column);
                        // SQLite returns count(*) as an integer, so any other type is logged as an
                        // error and leaves the result false.
                        if (Cursor.FIELD_TYPE_INTEGER == columnType) {
                            int count = cursor.getInt(column);
                            if (count > 0){
                                result = true;
                            }
                        } else {
                            logger.error("Bad column type for body token " +
                                    "count: " + columnType, logTag);
                        }
                    } else {
                        logger.error("Empty column for body token count", logTag);
                    }
                }

            } else {
                logger.debug("Body seems to not exist in the database", logTag);
            }
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns true when a row with the token was removed; eviction also calls it to drop bodies
     * that are over the budget.
     */
    public synchronized boolean deleteBody(String gwToken) {

        int deletedRows = database.delete("Body",
                MessageColumn.TOKEN.getColumnName() + " = ?",
                new String[] {gwToken});

        return 0 != deletedRows;
    }

    /**
     * Because putBody never stores an empty body, an empty result means the body was missing or
     * its column could not be read as text.
     */
    public synchronized String getBody(String gwToken) {
        String body = "";
        Cursor cursor = null;
        String columnBody = MessageColumn.BODY.getColumnName();

        try {
            cursor = database.query("Body",
                    new String[] { columnBody },
                    MessageColumn.TOKEN.getColumnName() + " = ?",
                    new String[] { gwToken }, null, null, null);

            if (cursor != null && cursor.moveToFirst()){
                final int column = cursor.getColumnIndex(columnBody);
                if (-1 == column) {
                    logger.error("Body column index not found", logTag);
                } else {
                    if (!cursor.isNull(column)) {
                        int columnType = cursor.getType(column);
                        if (Cursor.FIELD_TYPE_STRING == columnType) {
                            body = cursor.getString(column);
                        } else {
                            logger.error("Bad column type for body token: " +
                                    columnType, logTag);
                        }
                    } else {
                        logger.error("Empty column for body token", logTag);
                    }
                }
            } else {
                logger.error("Body not found in database", logTag);
            }

        } finally {
            closeCursor(cursor);
        }
        // Runs after the cursor is closed and even when nothing was found; for a found body it
        // moves the row later in the eviction order.
        updateInsertTime(gwToken, new DateTime(DateTimeZone.UTC));

        return body;
    }

    /**
     * Null bodies, empty bodies and bodies of 786432 characters or more are dropped without a
     * write. Eviction runs before the insert and does not count the new body, so the table can end
     * up above the budget by up to that body's length.
     */
    public synchronized void putBody(String gwToken, String messageBody) {

        if (messageBody == null || messageBody.length() <= 0) {
            return;
        } else if (786432 <= messageBody.length()) {
            logger.info("Body size is too big: " + messageBody.length(), logTag);
            return;
        }

        evictOldestBodies();
        DateTime timeStamp = new DateTime(DateTimeZone.UTC);

        ContentValues contentValues = new ContentValues();
        contentValues.put(MessageColumn.TOKEN.getColumnName(), gwToken);
        contentValues.put(MessageColumn.BODY.getColumnName(), messageBody);
        contentValues.put(MessageColumn.INSERT_TIME.getColumnName(),
                timeStamp.getMillis());

        // Because token is UNIQUE, replace deletes an existing row with the same token before
        // inserting; the logged value is the new row id, or -1 if the write failed.
        long result = database.replace("Body", null,
                contentValues);

        logger.info("Body inserted at index: " + result, logTag);
    }

    /**
     * Walks the bodies in insert time order and deletes those that no longer
     * fit under the cache size limit.
     */
    private void evictOldestBodies() {
        // First pass collects every token ordered by insert_time ascending, so the oldest bodies
        // come first in the list.
        ArrayList<BodyEntry> bodyEntries = new ArrayList<>();
        Cursor cursor = null;
        String columnToken =
                MessageColumn.TOKEN.getColumnName();

        try {
            cursor = database.query("Body",
                    new String[]{ columnToken },
                    null, null, null, null,
                    MessageColumn.INSERT_TIME.getColumnName());

            if (cursor != null && cursor.moveToFirst()) {
                final int column = cursor.getColumnIndex(columnToken);
                if (-1 == column) {
                    logger.error("Body token column index not found", logTag);
                } else {
                    do {
                        if (!cursor.isNull(column)) {
                            int columnType = cursor.getType(column);
                            if (Cursor.FIELD_TYPE_STRING == columnType) {
                                BodyEntry entry = new BodyEntry();
                                entry.token = cursor.getString(column);
                                // Counts as the whole limit until its real length is read
                                entry.size += 15728640L;
                                bodyEntries.add(entry);
                            } else {
                                logger.error("Bad column type for body token: " +
                                        columnType, logTag);
                            }
                        } else {
                            logger.error("Empty column for body token", logTag);
                        }
                    } while (cursor.moveToNext());
                }
            } else {
                logger.debug("Body table appears empty", logTag);
            }
        } finally {
            closeCursor(cursor);
        }

        // Second pass asks SQLite for LENGTH(body), one query per token; for TEXT this counts
        // characters, the same unit as the size check in putBody.
        String funcLengthBody =
                "LENGTH(" +
                        MessageColumn.BODY
                        .getColumnName() + ")";

        for (BodyEntry entry : bodyEntries) {
            // Tokens that were null or of the wrong type never entered the list; this guard also
            // skips empty ones.
            if (entry.token == null || entry.token.length() <= 0) {
                continue;
            }

            try {
                cursor = database.query("Body",
                        new String[] { funcLengthBody },
                        MessageColumn.TOKEN
                                .getColumnName() + " = ?",
                        new String[]{ entry.token },
                        null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    final int column = cursor.getColumnIndex(funcLengthBody);
                    if (-1 == column) {
                        logger.error("Body length column index not found", logTag);
                    } else {
                        if (!cursor.isNull(column)) {
                            int columnType = cursor.getType(column);
                            // A text result is parsed; if parsing fails, the entry keeps the
                            // placeholder size set in the first pass.
                            if (Cursor.FIELD_TYPE_STRING == columnType) {
                                final String sSize = cursor.getString(column);
                                try {
                                    entry.size = Integer.parseInt(sSize);
                                } catch (NumberFormatException e) {
                                    logger.error("NumberFormatException exception", logTag);
                                }
                                logger.debug("Extracted body size: " + entry.size, logTag);
                            } else if (Cursor.FIELD_TYPE_INTEGER == columnType) {
                                entry.size = cursor.getInt(column);
                            } else {
                                logger.error("Bad column type for body: " + columnType,
                                        logTag);
                            }
                        } else {
                            logger.error("Empty column for body", logTag);
                        }
                    }

                } else {
                    logger.error("Body length not found in database", logTag);
                }
            } finally {
                closeCursor(cursor);
            }
        }

        // Running total in oldest-first order: an entry that pushes the total past 15728640 is
        // deleted and its size taken back out, so later, smaller entries can still fit. Example:
        // sizes 10000000, 8000000 and 5000000 give 10000000 kept, then 18000000, which is over, so
        // the second entry is deleted and the total returns to 10000000, then 15000000 kept.
        long totalSize = 0L;
        for (BodyEntry entry : bodyEntries) {
            totalSize += entry.size;
            if (totalSize > 15728640L) {
                deleteBody(entry.token);
                totalSize -= entry.size;
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // The UNIQUE NOT NULL token is what lets putBody replace by token and containsBody count
        // at most one row; insert_time holds UTC epoch milliseconds.
        database.execSQL("CREATE TABLE Body (id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT UNIQUE NOT NULL,body TEXT NOT NULL,insert_time NUMERIC NOT NULL);");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        logger.debug("onUpgrade old " + oldVersion + " new " + newVersion, logTag);
        // From versions 1 and 2 the table is kept and only the encryption key changes; any other
        // old version loses every cached body, because the table is dropped and recreated.
        switch (oldVersion) {
            case 1:
            case 2:
                KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(context);
                // The key characters are Base64 encoded into the rekey passphrase, and the array
                // is passed to wipe once the statement has run.
                char[] dbPass = keyStoreManager.getDatabaseKey();
                String newPassword = String.format("PRAGMA rekey = \"%s\";",
                        Base64.encodeToString(String.valueOf(dbPass).getBytes(), Base64.DEFAULT));
                database.rawExecSQL(newPassword);
                keyStoreManager.wipe(dbPass);
                logger.debug("database password switched to new secured encryption",
                        logTag);
                break;
            default:
                database.execSQL("DROP TABLE IF EXISTS Body");
                onCreate(database);
                break;
        }
    }
}
