/*
 * Keeps each user's folder tree in an encrypted SQLCipher database, one row per folder keyed by
 * lowercased username and tag id, plus one last-updated time per user. saveFolders replaces a
 * user's rows: it flattens the root folders into depth levels, writes each level with parent ids
 * looked up in the level before, and records the update time only when every insert succeeded.
 * loadFolders and getLastUpdated read those rows back for the same lowercased username. All
 * queries reuse one usernameArgs array that each method fills before its query.
 */
package com.ixreto.account.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.cache.search.ExchangeFolderMapper;
import com.ixreto.cache.search.FolderTreeHelper;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.DateTimeHelper;
import com.ixreto.db.cipher.CursorValues;
import com.ixreto.db.cipher.DatabaseOpener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ExchangeFolderCache extends SQLiteOpenHelper {
    /**
     * Opening a file written at a lower version runs onUpgrade, which rekeys files from versions 1
     * and 2 and rebuilds the tables for any other old version.
     */
    private final static int DATABASE_VERSION = 3;
    private final static String DATABASE_NAME = "mc_exchange_folder.db";

    private final static String TABLE_EXCHANGE_FOLDER = "ExchangeFolder";
    private final static String TABLE_LAST_UPDATED = "LastUpdated";

    private final static String COLUMN_USERNAME = "username";
    private final static String COLUMN_PARENT_TAG_ID = "parentTagId";
    private final static String COLUMN_TAG_ID = "tagId";
    private final static String COLUMN_NAME = "name";
    private final static String COLUMN_CONTENT_TYPE = "contentType";
    private final static String COLUMN_WELL_KNOWN_TYPE = "wellKnowType";
    private final static String COLUMN_TREE_DEPTH = "treeDepth";
    private final static String COLUMN_SUB_LEVEL = "subLevel";
    private final static String COLUMN_LAST_UPDATED = "lastUpdated";

    private final String logTag = "ANDROID_M_b_6";
    private Logger logger = LogManager.getLogger();

    private static ExchangeFolderCache instance = null;

    private Context context;

    private SQLiteDatabase database = null;
    /**
     * Single-slot argument array shared by every query; each method overwrites slot 0 before using
     * it.
     */
    private final String[] usernameArgs = new String[1];

    /**
     * Drops both tables before creating them, so every caller (onCreate, onUpgrade and
     * recreateTables) loses all stored folders. The composite key on username and tagId makes a
     * repeated tag for the same user replace the earlier row.
     */
    private static void createTables(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_EXCHANGE_FOLDER);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_UPDATED);

        database.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE_EXCHANGE_FOLDER + " ( " +
                        COLUMN_USERNAME + " TEXT NOT NULL, " +
                        COLUMN_PARENT_TAG_ID + " TEXT, " +
                        COLUMN_TREE_DEPTH + " INT DEFAULT 0, " +
                        COLUMN_TAG_ID + " TEXT NOT NULL, " +
                        COLUMN_NAME + " TEXT, " +
                        COLUMN_CONTENT_TYPE + " TEXT NOT NULL, " +
                        COLUMN_WELL_KNOWN_TYPE + " TEXT, " +
                        COLUMN_SUB_LEVEL + " INT DEFAULT 0, " +
                        "PRIMARY KEY (" +
                        COLUMN_USERNAME + ", " +
                        COLUMN_TAG_ID + "));");

        database.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE_LAST_UPDATED + " ( " +
                        COLUMN_USERNAME + " TEXT PRIMARY KEY, " +
                        COLUMN_LAST_UPDATED + " TEXT NOT NULL" + ");");
    }

    /**
     * Returns the shared instance, creating it on the first call; with no instance and a null
     * context it returns null.
     */
    public static synchronized ExchangeFolderCache getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new ExchangeFolderCache(context.getApplicationContext());
        }
        return instance;
    }

    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Public, so extra helpers can be built beside the shared one. A null context fails with
     * IllegalStateException, and so does a failed open in DatabaseOpener.
     */
    public ExchangeFolderCache(Context context) {
        super(context, ExchangeFolderCache.DATABASE_NAME, null,
                ExchangeFolderCache.DATABASE_VERSION,
                new SQLiteDatabaseHook() {
            // Sets the key derivation iteration count before the key is applied, the same setting
            // BodyCache uses.
            public void preKey(SQLiteDatabase database) {
                database.rawExecSQL("PRAGMA kdf_iter = 4000");
            }

            public void postKey(SQLiteDatabase database) {
            }
        });

        if (context == null) {
            throw new IllegalStateException(
                    "database " + ExchangeFolderCache.DATABASE_NAME + " opening failed. " +
                            "App context null");
        }
        this.context = context.getApplicationContext();
        database = DatabaseOpener.openDatabase(this.context, this, ExchangeFolderCache.DATABASE_NAME,
                logger, logTag);

        if (database == null) {
            throw new IllegalStateException(
                    "database " + ExchangeFolderCache.DATABASE_NAME + " opening failed");
        } else {
            logger.debug("database path " + database.getPath(), logTag);
        }
    }

    /**
     * Matches with LIKE on the lowercased username followed by a wildcard, so rows of any username
     * that starts with it are removed from both tables; SQLite LIKE also ignores ASCII case by
     * default.
     */
    public void deleteFolders(
            final Entity entity) {
        String sUsername = FolderTreeHelper.getFullUsername(entity);

        // An empty username returns early, because the pattern would be the wildcard alone and
        // would match every row.
        if (sUsername.length() <= 0) {
            return;
        }
        final String filterUsername = sUsername.toLowerCase() + '%';
        usernameArgs[0] = filterUsername;

        database.delete(TABLE_EXCHANGE_FOLDER, COLUMN_USERNAME + " LIKE ? ",
                usernameArgs);

        database.delete(TABLE_LAST_UPDATED, COLUMN_USERNAME + " LIKE ? ",
                usernameArgs);
    }

    public void loadFolders(
            final Entity entity,
            List<ExchangeFoldersResponse> rootFolders) {
        // The output list is cleared before anything is read, so its earlier contents never
        // survive the call.
        rootFolders.clear();

        String sUsername = FolderTreeHelper.getFullUsername(entity);

        // Exact match on the lowercased name, which is the form saveFolders stores.
        usernameArgs[0] = sUsername.toLowerCase();

        Cursor cursor = null;
        List<Map<String, Pair<ExchangeFoldersResponse, String>>> listOfSubtrees = null;
        try {
            cursor = database.query(TABLE_EXCHANGE_FOLDER, null,
                    COLUMN_USERNAME + " = ?", usernameArgs,
                    null, null, COLUMN_NAME);

            // With no rows the subtree list stays null and is still handed to collectRootFolders.
            if (cursor != null && 0 < cursor.getCount()) {
                listOfSubtrees = FolderTreeHelper.readFolderTree(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ExchangeFolderMapper.collectRootFolders(listOfSubtrees, rootFolders);
    }

    /**
     * Returns null when the user has no last-updated row; otherwise the stored text is parsed with
     * DateTimeHelper.parseDate, while saveFolders writes it with DateTimeHelper.formatDate.
     */
    public Long getLastUpdated(final Entity entity) {
        String sUsername = FolderTreeHelper.getFullUsername(entity);

        usernameArgs[0] = sUsername.toLowerCase();

        Long dateTime = null;

        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_LAST_UPDATED, null, COLUMN_USERNAME + " = ?",
                    usernameArgs, null, null, null, "1");

            if (cursor != null && 1 == cursor.getCount()) {
                cursor.moveToFirst();

                String sLastUpdated = CursorValues.getStringOrDefault(cursor,
                        COLUMN_LAST_UPDATED, "");

                long sMillis = DateTimeHelper.parseDate(sLastUpdated);

                dateTime = new Long(sMillis);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dateTime;
    }

    /**
     * Drops and recreates the tables.
     */
    public void recreateTables() {
        createTables(database);
    }

    /**
     * rootFolderInfo pairs the root folders with the update time to record. The old rows are
     * deleted case-insensitively before any insert and outside the transaction, so they stay
     * deleted even if the inserts later fail.
     */
    public void saveFolders(
            Pair<List<ExchangeFoldersResponse>, Long> rootFolderInfo,
            final Entity entity) {
        boolean result = true;

        String sUsername = FolderTreeHelper.getFullUsername(entity);

        usernameArgs[0] = sUsername.toLowerCase();

        database.delete(TABLE_EXCHANGE_FOLDER,
                COLUMN_USERNAME + " = ? COLLATE NOCASE", usernameArgs);

        database.delete(TABLE_LAST_UPDATED,
                COLUMN_USERNAME + " = ? COLLATE NOCASE", usernameArgs);

        // indexSubtree fills one map per depth level; each value pairs a folder with the key of
        // its parent in the previous level's map.
        List<Map<String, Pair<ExchangeFoldersResponse, String>>> listOfFamilies =
                new ArrayList<>();

        for (ExchangeFoldersResponse rootFoder : rootFolderInfo.first) {

            FolderTreeHelper.indexSubtree(rootFoder, listOfFamilies);
        }

        // depth is the index of the current level; transactionCount counts inserts since the last
        // commit.
        int depth = 0;
        int transactionCount = 0;

        database.beginTransaction();
        try {

        Map<String, Pair<ExchangeFoldersResponse, String>> lastFamily = null;

        for (Map<String, Pair<ExchangeFoldersResponse, String>> family : listOfFamilies) {

            Iterator<Pair<ExchangeFoldersResponse, String>> it = family.values().iterator();

            // A failed insert stops this level and, because result stays false, every later level
            // as well.
            while (result && it.hasNext()) {
                Pair<ExchangeFoldersResponse, String> info =
                        it.next();

                // Commit in batches of 500 rows
                if (500 <= transactionCount) {
                    // Each batch is committed on its own, so a later failure rolls back only the
                    // open batch. Example: 1200 folders commit at 500 and at 1000, and the last
                    // 200 are committed together with the last-updated row.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                    transactionCount = 0;
                }

                String parentFolderId = null;

                // Roots have no parent; deeper folders take the id of the parent found under
                // info.second in the previous level's map.
                if (depth > 0 && null != lastFamily) {
                    Pair<ExchangeFoldersResponse, String> parent =
                            lastFamily.get(info.second);

                    parentFolderId = parent.first.getId();
                }

                // Stored under the lowercased username so the exact-match reads in loadFolders and
                // getLastUpdated find the rows.
                result = insertFolder(info.first, parentFolderId,
                        sUsername.toLowerCase(), depth);

                if (result) {
                    transactionCount += 1;
                }
            }
            depth += 1;
            lastFamily = family;
        }

        // Written only when every insert succeeded, so getLastUpdated returns null after a partial
        // save.
        if (result) {
            ContentValues cValues = new ContentValues();
            cValues.put(COLUMN_USERNAME, sUsername.toLowerCase());
            cValues.put(COLUMN_LAST_UPDATED,
                    DateTimeHelper.formatDate(rootFolderInfo.second));

            database.replaceOrThrow(TABLE_LAST_UPDATED, null, cValues);
        }

        // Marked successful even after a failed insert, so the rows written before the failure are
        // kept.
        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes one folder row with replace, overwriting any row with the same username and tagId;
     * returns false when the write returns -1. A database error in replaceOrThrow propagates
     * instead and ends the saveFolders transaction without marking it successful.
     */
    public boolean insertFolder(ExchangeFoldersResponse folder,
                                String parentTagId,
                                String sUsername,
                                int depth) {

        ContentValues values = ExchangeFolderMapper.toFolderValues(folder,
                parentTagId, sUsername, depth);

        long result = database.replaceOrThrow(TABLE_EXCHANGE_FOLDER, null, values);

        return -1 != result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        createTables(database);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        logger.debug("onUpgrade old " + oldVersion + " new " + newVersion, logTag);
        // From versions 1 and 2 the rows are kept and only the key changes; any other old version
        // gets both tables rebuilt empty.
        switch (oldVersion) {
            case 1:
            case 2:
                KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(this.context);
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
                createTables(database);
                break;
        }
    }
}
