package com.ixreto.account.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixreto.android.uem2.application.rest.response.SmartFolderResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.db.cipher.DatabaseOpener;
import com.ixreto.cache.search.SmartFolderMapper;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * DB SmartTag storage.
 *
 * This object will operate on local database.
 * All sensitive content is encrypted.
 */
public class SmartTagDatabase extends SQLiteOpenHelper {

    private static final String DB_PASSPHRASE = "ANDROID_M_c_1";

    /** project logger */
    private static Logger logger = LogManager.getLogger();

    /** Reusable where condition arguments array.*/
    private final String[] whereArgs = new String[1];

    /** application context for DB operations */
    private Context appContext;

    /** database instance */
    private SQLiteDatabase database;

    /** Tag ids of the tags being saved, used to validate parent ids */
    private HashSet<String> tagIds = new HashSet<String>();

    /** shared instance */
    private static SmartTagDatabase instance = null;

    /**
     * Construct class and open database.
     *
     * @param applicationContext application context
     */
    public SmartTagDatabase(Context applicationContext) {
        // Version 1 is the schema version. onUpgrade rebuilds the table for any other version, so
        // raising it discards every stored tag.
        super(applicationContext, "mc_smart_tag.db", null, 1, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase sqLiteDatabase) {
                // preKey runs before the key is applied, so this iteration count is used to derive
                // the key from the passphrase. A file created with a different count will not open
                // with this one.
                sqLiteDatabase.rawExecSQL("PRAGMA kdf_iter = 4000");
            }

            @Override
            public void postKey(SQLiteDatabase sqLiteDatabase) {
            }
        }
        );

        // Only the application context is kept, so the long-lived shared instance does not hold on
        // to a shorter-lived context.
        appContext = applicationContext.getApplicationContext();
        database = DatabaseOpener.openDatabase(appContext, this, "mc_smart_tag.db", logger, DB_PASSPHRASE);

        // A failed open throws instead of leaving a null database, so the other methods never
        // check database for null.
        if (null != database) {
            logger.debug("database path " + database.getPath(), DB_PASSPHRASE);
        } else {
            throw new IllegalStateException("database " + "mc_smart_tag.db" + " opening failed");
        }
    }

    /**
     * Clearing the field after closing lets the next getInstance call open a new connection
     * instead of returning a closed one.
     */
    public static void closeInstance() {
        if (null != instance) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Get instance of object avoiding duplication.
     *
     * @param applicationContext application context
     * @return SmartTagDatabase instance
     */
    public static synchronized SmartTagDatabase getInstance(Context applicationContext) {
        // Once an instance exists, the context argument is ignored. With no instance and a null
        // context this returns null.
        if (null == instance && null != applicationContext) {
            instance = new SmartTagDatabase(applicationContext.getApplicationContext());
        }

        return instance;
    }

    /**
     * Create the SmartTag table in given database.
     *
     * @param db SQLite database instance.
     */
    private static void recreateTable(SQLiteDatabase db) {
        // Dropping the table removes the tags of every account, not only the current one.
        // onCreate, onUpgrade and resetTable all go through here.
        db.execSQL("DROP TABLE IF EXISTS " + "SmartTag");

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("CREATE TABLE IF NOT EXISTS ");
        sBuilder.append("SmartTag");
        sBuilder.append(" ( ");

        sBuilder.append("tagId");
        sBuilder.append(" TEXT, ");

        sBuilder.append("username");
        sBuilder.append(" TEXT NOT NULL, ");

        sBuilder.append("parentId");
        sBuilder.append(" TEXT NOT NULL, ");

        sBuilder.append("hashToken");
        sBuilder.append(" TEXT NOT NULL, ");

        sBuilder.append("name");
        sBuilder.append(" TEXT NOT NULL, ");

        sBuilder.append("type");
        sBuilder.append(" TEXT, ");

        sBuilder.append("hasChildren");
        sBuilder.append(" INT DEFAULT 0,");

        // One row per (username, tagId) pair. insertTag uses replace, so saving a tag id again for
        // the same user overwrites its row.
        sBuilder.append(" PRIMARY KEY (");
        sBuilder.append("username");
        sBuilder.append(", ");
        sBuilder.append("tagId");
        sBuilder.append("));");

        db.execSQL(sBuilder.toString());
    }


    /**
     * Delete the tag records connected to the account.
     *
     * @param account entity to clean tags
     */
    public void deleteAccountTags(Entity account) {
        String accountName = SmartFolderMapper.buildKey(account);
        // An empty key deletes nothing; without this check the pattern would be "%" and would
        // match every row.
        if (accountName.length() > 0) {

            // Prefix match: key "ab" also deletes rows for "abc". SQLite LIKE ignores ASCII case
            // by default.
            whereArgs[0] = accountName.toLowerCase() + "%";
            //"%" makes LIKE match every username starting with the account name
            database.delete("SmartTag", "username" + " LIKE ? ", whereArgs);
        }
    }


    /**
     * Read tags from database table for an account.
     *
     * @param account entity.
     * @param rootSmartFolders   list to fill
     */
    public void loadAccountTags(Entity account, List<SmartFolderResponse> rootSmartFolders) {

        // The list is cleared first, so the caller gets an empty list when the key is empty or no
        // rows match.
        rootSmartFolders.clear();

        String accountName = SmartFolderMapper.buildKey(account);
        if (null != accountName && !accountName.isEmpty()) {
            // Rows are stored with a lowercased username, so the lookup lowercases the key for an
            // exact match. Results are ordered by name.
            whereArgs[0] = accountName.toLowerCase();

            Cursor cursor = null;
            try {
                cursor = database.query(
                        "SmartTag",
                        null, "username" + " = ?",
                        whereArgs, null, null,
                        "name"
                );

                if (null != cursor && cursor.getCount() > 0) {
                    //fill the list from database
                    SmartFolderMapper.fillSmartFolders(cursor, rootSmartFolders);
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
    }

    public void resetTable() {
        recreateTable(database);
    }

    /**
     * Replace the stored tags of an account with the given ones.
     *
     * @param  mapper tags to store
     * @param  accountName account the tags belong to
     */
    public void saveAccountTags(ArrayList <SmartFolderResponse> mapper, Entity accountName) {
        String userName = SmartFolderMapper.buildKey(accountName);

        // This delete runs before the transaction begins. The old rows stay deleted even if later
        // inserts fail, and a null list only clears the account.
        whereArgs[0] = userName.toLowerCase();
        database.delete(
                "SmartTag",
                "username" + " = ? COLLATE NOCASE", whereArgs
        );

        if(null != mapper) {
            boolean writeOK = true;

            database.beginTransaction();
            try {

            // All ids are collected before any insert, so a child listed before its parent still
            // keeps its parentId.
            if (tagIds != null) {
                tagIds.clear();
                Iterator<SmartFolderResponse> tagIterator = mapper.iterator();
                while(tagIterator.hasNext()) {
                    tagIds.add(tagIterator.next().getId());
                }
            }

            int count = 0;
            Iterator<SmartFolderResponse> iterator = mapper.iterator();
            // The loop stops at the first insert that returns false. Batches committed earlier
            // stay in the table.
            while (writeOK && iterator.hasNext()) {
                SmartFolderResponse accountTag = iterator.next();

                if (count == 500) {
                    //commit and restart the transaction every 500 records
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                    count = 0;
                }

                // count grows only on a successful insert, so each committed batch holds exactly
                // 500 written rows.
                writeOK = insertTag(accountTag, userName.toLowerCase());
                if (writeOK) {
                    count++;
                }
            }
            // Commits the last batch, which can hold between 0 and 500 rows.
            database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Insert tag values for an account.
     *
     * This includes parentId validation. conside three cases:
     * 1) No parentId
     * 2) ParentId exist in list of tags
     * 3) ParentId is not in the list of tags, an empty parentId is stored
     *
     *
     * @param accountTag tag to insert
     * @param  accountName username this tag belongs to
     * @return insertion result
     */
    public boolean insertTag(SmartFolderResponse accountTag, String accountName) {

        ContentValues tagValues = new ContentValues();
        tagValues.put("tagId", accountTag.getId());
        tagValues.put("username", accountName);

        //check if the parent tag exists, if not we must create empty string due to not null flag.
        String parentTagId = accountTag.getParentId();
        // A null or empty parent is stored as an empty string, because the parentId column is NOT
        // NULL.
        if ( null != parentTagId && parentTagId.length() > 0 ) {
            // A parent is kept only if it is among the ids of the last saveAccountTags call. When
            // insertTag is called on its own, it checks against that last set.
            if (null != tagIds && tagIds.contains(parentTagId)) {
                tagValues.put("parentId", parentTagId);
            } else {
                tagValues.put("parentId", "");
            }
        } else {
            //always needs not null
            tagValues.put("parentId", "");
        }

        tagValues.put("hashToken", accountTag.getHashToken());
        tagValues.put("name", accountTag.getName());
        tagValues.put("type", accountTag.getType());
        tagValues.put("hasChildren", accountTag.isHasChildren() ? 1 : 0);
        // Returns false only for a -1 row id. replaceOrThrow throws on constraint errors instead
        // of returning -1.
        return -1L != database.replaceOrThrow("SmartTag", null, tagValues);
    }

    /**
     * Called when the database doesn't exist.
     *
     * @param db sqlite database instance
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        recreateTable(db);
    }

    /**
     * Upgrade the existing database to new version.
     * The existing table is recreated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.debug("onUpgrade old " +  oldVersion + " new " + newVersion, DB_PASSPHRASE);

        // Any version change drops the table without migrating, so the tags are fetched again
        // afterwards.
        recreateTable(db);
    }
}
