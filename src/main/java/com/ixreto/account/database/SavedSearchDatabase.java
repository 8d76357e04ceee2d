/*
 * Stores each account's saved searches in a SQLCipher-encrypted table keyed by an owner string and
 * a search id, through a singleton that opens the database when created. SavedSearchMapper
 * supplies the owner key from an Entity, builds the row values for a search and turns query
 * results back into SavedSearchResponse objects. replaceSearches wipes an owner's rows and
 * reinserts the given list in committed batches, while loadSearches, deleteSearch and
 * deleteSearchesForOwner read or remove rows by owner, passing the key lowercased.
 */
package com.ixreto.account.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.cache.search.SavedSearchMapper;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.db.cipher.DatabaseOpener;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SavedSearchDatabase extends SQLiteOpenHelper
{
    public static String dbName = "mc_saved_search.db";

    private static SavedSearchDatabase instance;
    private final String logTag = "ANDROID_M_b_9";
    private Context context;
    private Logger logger = LogManager.getLogger();
    private SQLiteDatabase database;
    private final String[] ownerArgs = new String[1];
    /**
     * Refilled by replaceSearches with the ids of the latest list it received.
     */
    private HashSet<String> ids = new HashSet<>();

    public SavedSearchDatabase(Context context)
    {
        // The pre-key hook sets kdf_iter before the key is applied; postKey does nothing.
        super(context, "mc_saved_search.db", null, 1, new SQLiteDatabaseHook()
        {
            @Override
            public void preKey(SQLiteDatabase database)
            {
                database.rawExecSQL("PRAGMA kdf_iter = 4000");
            }

            @Override
            public void postKey(SQLiteDatabase database)
            {
            }
        });
        this.context = context.getApplicationContext();
        // A failed open aborts construction with an AssertionError, so no instance is stored.
        database = DatabaseOpener.openDatabase(this.context, this, "mc_saved_search.db", logger, logTag);
        if (database == null)
        {
            throw new AssertionError("database mc_saved_search.db opening failed");
        }

        logger.debug("database path " + database.getPath(), logTag);
    }

    public static void closeInstance()
    {
        if (instance != null)
        {
            instance.close();
            instance = null;
        }
    }

    /**
     * Synchronized, so concurrent first calls create a single instance; returns null when none
     * exists and context is null.
     */
    public static synchronized SavedSearchDatabase getInstance(Context context)
    {
        if (instance == null && context != null)
        {
            instance = new SavedSearchDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Dropping first means every call, including onUpgrade on any version change, discards all
     * saved searches.
     */
    private static void createTable(SQLiteDatabase database)
    {
        database.execSQL("DROP TABLE IF EXISTS SavedSearch");
        database.execSQL("CREATE TABLE IF NOT EXISTS SavedSearch ( "
                + "id TEXT, "
                + "username TEXT NOT NULL, "
                + "name TEXT NOT NULL, "
                + "search TEXT NOT NULL, "
                + "created TEXT NOT NULL, "
                + "PRIMARY KEY (username, "
                + "id));");
    }

    /**
     * Returns false only when the insert reports -1; SQL errors surface as exceptions from
     * replaceOrThrow instead.
     */
    public boolean saveSearch(SavedSearchResponse search, String name)
    {
        ContentValues values = SavedSearchMapper.toContentValues(search, name);
        return -1L != database.replaceOrThrow("SavedSearch", null, values);
    }

    public void deleteSearch(Entity entity, String id)
    {
        // Both the owner key and the id must be non-empty; the key is lowercased and then compared
        // exactly, and the id is compared exactly.
        String arg = SavedSearchMapper.buildKey(entity);
        if (arg.length() > 0 && id != null && id.length() > 0)
        {
            String[] args = new String[]{arg.toLowerCase(), id};
            database.delete("SavedSearch",
                    "username = ? AND id = ?", args);
        }
    }

    public void deleteSearchesForOwner(Entity entity)
    {
        String arg = SavedSearchMapper.buildKey(entity);
        if (arg.length() > 0)
        {
            // Only rows whose username equals the lowercased key are removed.
            ownerArgs[0] = arg.toLowerCase();
            database.delete("SavedSearch", "username = ? ", ownerArgs);
        }
    }

    public void loadSearches(Entity owner, List<SavedSearchResponse> result)
    {
        // result is cleared even when owner is null, so a null owner yields an empty list;
        // otherwise it is filled with the owner's rows sorted by name.
        result.clear();

        if (owner != null)
        {
            String arg = SavedSearchMapper.buildKey(owner);
            ownerArgs[0] = arg.toLowerCase();
            Cursor cursor = null;
            try
            {
                cursor =
                        database.query("SavedSearch", null, "username = ?", ownerArgs, null, null, "name");
                if (cursor != null && cursor.getCount() > 0)
                {
                    SavedSearchMapper.fillSavedSearches(cursor, result);
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        createTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        logger.debug("onUpgrade old " + oldVersion + " new " + newVersion, logTag);
        createTable(database);
    }

    public void recreateTable()
    {
        createTable(database);
    }

    public void replaceSearches(ArrayList<SavedSearchResponse> searches, Entity account)
    {
        // The delete ignores case and runs before and outside the insert transaction, so it stands
        // even if later inserts fail; a null list only clears the owner's rows.
        String owner = SavedSearchMapper.buildKey(account);
        ownerArgs[0] = owner.toLowerCase();
        database.delete("SavedSearch", "username = ? COLLATE NOCASE", ownerArgs);

        if (searches != null)
        {
            database.beginTransaction();
            try
            {

            if (ids != null)
            {
                ids.clear();
                for (SavedSearchResponse savedSearch : searches)
                {
                    ids.add(savedSearch.getId());
                }
            }

            // commit every 500 rows; stop at the first failed insert
            boolean response = true;
            int count = 0;
            for (Iterator<SavedSearchResponse> iterator = searches.iterator(); (response && iterator.hasNext()); )
            {
                SavedSearchResponse search = iterator.next();
                // After every 500 successful inserts the batch is committed and a new transaction
                // begun, so 1200 searches commit at 500, at 1000, and the last 200 at the end. A
                // failed insert stops the loop, and the rows before it are still committed by the
                // final mark.
                if (count == 500)
                {
                    database.setTransactionSuccessful();
                    database.endTransaction();

                    database.beginTransaction();

                    count = 0;
                }

                response = saveSearch(search, owner);
                if (response)
                {
                    count += 1;
                }
            }

            database.setTransactionSuccessful();
            }
            finally
            {
                // An exception skips the final mark, so ending here rolls back only the current
                // batch, while earlier batches stay committed.
                database.endTransaction();
            }
        }
    }
}
