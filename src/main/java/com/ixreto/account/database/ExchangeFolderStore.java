/*
 * Caches each user's Exchange folder tree and a last-updated time in an encrypted SQLCipher
 * database, behind a lazily created singleton that opens the database in its constructor.
 * replaceFolders deletes the user's rows, flattens the folders into one map per tree depth with
 * FolderTreeHelper.indexSubtree, and inserts them level by level, taking each folder's parent id
 * from the previous level's map. getFolders and getLastUpdated read those rows back by lower-cased
 * username. Every query binds its username through the one shared selectionArgs array.
 */
package com.ixreto.account.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.cache.search.FolderTreeHelper;
import com.ixreto.cache.search.LiveFolderMapper;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.DateTimeHelper;
import com.ixreto.db.cipher.CursorValues;
import com.ixreto.db.cipher.DatabaseOpener;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The local cache for the Exchange folders table.
 */

public class ExchangeFolderStore extends SQLiteOpenHelper {

    private final String logTag = "ANDROID_M_d_1";
    private Logger logger = LogManager.getLogger();
    private static ExchangeFolderStore instance = null;
    private Context context;

    /**
     * Database handle.
     */
    private SQLiteDatabase database = null;

    /**
     * One-slot bind array reused by every query; each method writes the username into slot 0 just
     * before its query or delete.
     */
    private  final String[] selectionArgs = new String[1];

    private ExchangeFolderStore(Context context) {
        // preKey runs before the database key is applied, so the key derivation uses the iteration
        // count set here.
        super(context, LiveFolderMapper.DATABASE_NAME, null, 1, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase db) {
                db.rawExecSQL("PRAGMA kdf_iter = 4000");
            }

            @Override
            public void postKey(SQLiteDatabase db) {
            }
        });

        this.context = context.getApplicationContext();
        database = DatabaseOpener.openDatabase(this.context, this, LiveFolderMapper.DATABASE_NAME, logger, logTag);

        // A failed open throws instead of leaving a half-built store, so an instance that exists
        // always holds a database handle.
        if (database == null) {
            throw new IllegalStateException("database " + LiveFolderMapper.DATABASE_NAME + " opening failed");
        }
        logger.debug("database path " + database.getPath(), logTag);
    }


    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Returns null if no instance exists yet and context is null.
     */
    public static synchronized ExchangeFolderStore getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new ExchangeFolderStore(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * The tables are dropped first, so onCreate, onUpgrade and recreateTables all discard cached
     * data. The key (username, tagId) makes a second insert of the same tag for a user replace the
     * first row.
     */
    private static void createTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS LiveExchangeFolder");
        db.execSQL("DROP TABLE IF EXISTS LiveLastUpdated");

        db.execSQL("CREATE TABLE IF NOT EXISTS LiveExchangeFolder ( username TEXT NOT NULL, parentTagId TEXT, treeDepth INT DEFAULT 0, tagId TEXT NOT NULL, name TEXT, contentType TEXT NOT NULL, wellKnowType TEXT, subLevel INT DEFAULT 0, PRIMARY KEY (username, tagId));");

        db.execSQL("CREATE TABLE IF NOT EXISTS LiveLastUpdated ( username TEXT PRIMARY KEY, lastUpdated TEXT NOT NULL);");
    }


    public void deleteByUser(Entity user) {
        String username = FolderTreeHelper.getFullUsername(user);
        // The trailing % makes LIKE a prefix match: "alice" also removes rows for any username
        // starting with "alice". An empty name is skipped because the pattern "%" alone would
        // match every row.
        if (username.length() > 0) {
            selectionArgs[0] = username.toLowerCase() + "%";
            database.delete("LiveExchangeFolder", "username LIKE ? ", selectionArgs);
            database.delete("LiveLastUpdated", "username LIKE ? ", selectionArgs);
        }
    }

    public void getFolders(Entity user, List<ExchangeFoldersResponse> exchangeItems) {
        exchangeItems.clear();

        String fullName = FolderTreeHelper.getFullUsername(user);
        // Exact match on the lower-cased name, which is the form replaceFolders stores.
        selectionArgs[0] = fullName.toLowerCase();

        List<Map<String, Pair<ExchangeFoldersResponse, String>>> exchangeTrees = null;
        Cursor c = null;

        try {
            c = database.query("LiveExchangeFolder", null, "username = ?", selectionArgs, null, null, "name");

            if (c != null && c.getCount() > 0) {
                // get all folders
                exchangeTrees = FolderTreeHelper.readFolderTree(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // exchangeTrees is still null here when the user has no rows.
        FolderTreeHelper.collectRootFolders(exchangeTrees, exchangeItems);
    }

    public Long getLastUpdated(Entity user) {
        String fullName = FolderTreeHelper.getFullUsername(user);
        selectionArgs[0] = fullName.toLowerCase();
        Cursor c = null;
        Long lastUpdated = null;
        try {
            c = database.query("LiveLastUpdated", null, "username = ?", selectionArgs, null, null, null, "1");

            // Without exactly one row the method returns null. A missing column value reaches
            // parseDate as an empty string.
            if (c != null && 1 == c.getCount()) {
                c.moveToFirst();
                String s_lastUpdated = CursorValues.getStringOrDefault(c, "lastUpdated", "");
                lastUpdated = new Long(DateTimeHelper.parseDate(s_lastUpdated));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lastUpdated;
    }

    public void recreateTables() {
        createTables(database);
    }

    public void replaceFolders(Pair<List<ExchangeFoldersResponse>, Long> folders, Entity user) {
        String username = FolderTreeHelper.getFullUsername(user);

        // These deletes run before the transaction begins, so the old rows are gone even if a
        // later insert fails.
        selectionArgs[0] = username.toLowerCase();

        // Delete the existing rows.
        database.delete("LiveExchangeFolder", "username = ? COLLATE NOCASE", selectionArgs);

        database.delete("LiveLastUpdated", "username = ? COLLATE NOCASE", selectionArgs);

        // The list index is the tree depth. In each map, a value's second element is the key of
        // that folder's parent in the previous depth's map.
        List<Map<String, Pair<ExchangeFoldersResponse, String>>> exchangeTree = new ArrayList<Map<String, Pair<ExchangeFoldersResponse, String>>> ();

        for (ExchangeFoldersResponse rootFolder : folders.first) {
            FolderTreeHelper.indexSubtree(rootFolder, exchangeTree);
        }

        int count = 0, subTreeLevel = 0;
        boolean success = true;
        final int TRANSACTION_MAX = 500;
        Map<String, Pair<ExchangeFoldersResponse, String>> parentList = null;

        database.beginTransaction();
        try {

        for (Map<String, Pair<ExchangeFoldersResponse, String>> entry : exchangeTree) {

            for (Pair<ExchangeFoldersResponse, String> folder : entry.values()) {

                // Commits every 500 inserts and opens a new transaction. With 1200 folders this
                // commits 500, then 500, and the last 200 commit together with the timestamp. A
                // later failure leaves the batches already committed in place.
                if (TRANSACTION_MAX == count) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                    count = 0;
                }

                String parentId = null;
                // Root folders, at depth 0, get a null parent. At deeper levels the parent key
                // must be present in the previous level's map.
                if (parentList != null) {
                    String parentKey = folder.second;
                    parentId = parentList.get(parentKey).first.getId();
                }

                // The outer loop's level counter is stored as the treeDepth column.
                success = insertFolder(folder.first, parentId, username.toLowerCase(), subTreeLevel);
                if (!success) {
                    break;
                }
                else {
                    count++;
                }
            }

            if (!success) {
                break;
            }

            parentList = entry;
            subTreeLevel++;
        }

        // The timestamp row is written only when every insert succeeded. The transaction is marked
        // successful either way, so the rows inserted before a failure are kept.
        if (success) {
            ContentValues values = new ContentValues();
            values.put("username", username.toLowerCase());
            values.put("lastUpdated", DateTimeHelper.formatDate(folders.second));

            database.replaceOrThrow("LiveLastUpdated", null, values);
        }

        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public boolean insertFolder(ExchangeFoldersResponse folder, String parentId, String username, int treeDepth) {
        boolean success;
        ContentValues values = LiveFolderMapper.toFolderValues(folder, parentId, username, treeDepth);
        // replaceOrThrow throws on a failed write. The exception leaves replaceFolders through its
        // finally block, which ends the open transaction.
        long userid = database.replaceOrThrow("LiveExchangeFolder", null, values);
        success = (-1 != userid);
        return success;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
        // Any version change rebuilds both tables, so the cache starts empty after an upgrade.
        logger.debug("onUpgrade old " + arg1 + " new " + arg2, logTag);
        createTables(db);
    }
}
