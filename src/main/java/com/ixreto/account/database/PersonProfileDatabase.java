/*
 * Keeps per-owner contact profiles (email, display name, user id, avatar with its size and MIME
 * type, last-used and last-downloaded times) in one SQLCipher-encrypted table, opened once through
 * a process-wide singleton. Rows are keyed by contact email plus an owner string: an account key,
 * an account token prepended to that key, or the fixed owners "DeviceProfile" and
 * "ApplicationProfile". storeProfile writes rows and trims each owner's avatars by recency, while
 * saveProfile and saveContact read a row back into a MessageInfo and refresh its lastUsed stamp.
 * Profile fields travel in reused MessageInfo slots: sender is the email, recipient the name,
 * messageId the user id, subject the avatar and body its MIME type.
 */
package com.ixreto.account.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;

import com.ixreto.cache.search.CacheKeys;
import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.account.MessageInfo;
import com.ixreto.account.PinLock;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.DateTimeHelper;
import com.ixreto.db.cipher.CursorValues;
import com.ixreto.db.cipher.DatabaseOpener;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PersonProfileDatabase extends SQLiteOpenHelper
{
    /**
     * Single shared instance, created by getInstance and cleared by closeInstance; the public
     * members all work on its database field.
     */
    private static PersonProfileDatabase instance;
    /**
     * Scratch selection arguments reused by several methods and overwritten before each query, so
     * their contents only hold until the next call into this class.
     */
    private static String[] ownerArgs = new String[1];
    private static String[] pairArgs = new String[2];
    /**
     * Single-column projection; loadProfilesInto resets its only element before each use.
     */
    private static String[] emailProjection = {"email"};
    private final String logTag = "ANDROID_M_b_8";
    private Context context;
    private Logger logger = LogManager.getLogger();
    private SQLiteDatabase database;

    private PersonProfileDatabase(Context context)
    {
        // preKey runs before the key is applied, so the kdf_iter setting governs how the
        // passphrase becomes the encryption key; postKey does nothing.
        super(context, "ixretoPersonProfile.db", null, 4, new SQLiteDatabaseHook()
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
        // The database is opened eagerly here, and a null result aborts construction, so
        // getInstance never stores an instance without an open database.
        database = DatabaseOpener.openDatabase(this.context, this, "ixretoPersonProfile.db", logger, logTag);
        if (database == null)
        {
            throw new IllegalStateException("database ixretoPersonProfile.db opening failed");
        }

        logger.debug("database path " + database.getPath(), logTag);
    }

    /**
     * Closes the helper and drops the singleton, so the next getInstance call with a non-null
     * context reopens the database.
     */
    public static void closeInstance()
    {
        if (instance != null)
        {
            instance.close();
            instance = null;
        }
    }

    /**
     * Drops and recreates the table, so every call discards all stored profiles; the primary key
     * on (email, ownerEmail) lets replaceOrThrow in storeProfile overwrite a contact already
     * stored for the same owner.
     */
    private static void createTable(SQLiteDatabase database)
    {
        database.execSQL("DROP TABLE IF EXISTS PersonProfile");
        database.execSQL("CREATE TABLE IF NOT EXISTS PersonProfile (" +
                "email TEXT, " +
                "ownerEmail TEXT NOT NULL, " +
                "name TEXT, " +
                "lastUsed TEXT NOT NULL, " +
                "lastDownloaded TEXT NOT NULL, " +
                "avatar TEXT, " +
                "avatarSize INT, " +
                "avatarMimeType TEXT, " +
                "userId TEXT, " +
                "PRIMARY KEY (email, ownerEmail));"
        );
    }

    /**
     * Returns null when no instance exists and context is null; otherwise the instance is created
     * on first use with the application context.
     */
    public static PersonProfileDatabase getInstance(Context context)
    {
        if (instance == null && context != null)
        {
            instance = new PersonProfileDatabase(context.getApplicationContext());
        }
        return instance;
    }

    // Keeps the most recently used avatars of an owner within 10 MB, deleting the entries beyond it
    private void enforceSizeLimit(int extraLength, String ownerEmail)
    {
        // Entries arrive newest lastUsed first, and each one carries only the email (as pin) and
        // the avatarSize (as attempts).
        List<PinLock> result = queryEntriesByOwner(ownerEmail);
        if (result == null || result.isEmpty())
        {
            return;
        }

        // The running total starts with the incoming avatar length. An entry that would push the
        // total past 10485760 is taken back out of the total and deleted, while later, smaller
        // entries may still fit. For example, with extraLength 1000000 and sizes 6000000, 4000000
        // and 500000, the totals are 7000000, then 11000000, which deletes the second entry and
        // falls back to 7000000, then 7500000, which keeps the third.
        long sum = extraLength;
        for (PinLock entry : result)
        {
            sum += entry.getAttempts();
            if (10485760L < sum)
            {
                sum -= entry.getAttempts();
                String email = entry.getPin();
                // A row with an empty email cannot be addressed by the delete and is skipped,
                // although its size has already been subtracted.
                if (email != null && email.length() > 0)
                {
                    pairArgs[0] = email;
                    pairArgs[1] = ownerEmail;
                    database.delete("PersonProfile", "email = ? COLLATE NOCASE AND ownerEmail = ? COLLATE NOCASE",
                            pairArgs);
                }
            }
        }
    }

    /**
     * Returns null rather than an empty list when the owner has no rows. The owner match ignores
     * case, and rows come ordered by lastUsed descending, which lets enforceSizeLimit keep the
     * most recently used avatars first.
     */
    private List<PinLock> queryEntriesByOwner(String ownerEmail)
    {
        ownerArgs[0] = ownerEmail;
        List<PinLock> result = null;
        Cursor cursor = null;
        try
        {
            cursor = database.query("PersonProfile", CacheKeys.KEYS, "ownerEmail = ? COLLATE NOCASE",
                    ownerArgs, null, null, "lastUsed DESC");
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    result = new ArrayList<>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        PinLock lock = new PinLock();
                        lock.setPin(CursorValues.getStringOrDefault(cursor, "email", ""));
                        lock.setAttempts(CursorValues.getIntOrDefault(cursor, "avatarSize", 0));
                        result.add(lock);
                        cursor.moveToNext();
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Fills message from the first row whose email matches keys[0] ignoring case, plus the extra
     * condition and arguments the caller appends. Because the query limit is "1", the count check
     * only rejects the no-match case, and then the message is left untouched.
     */
    private void loadProfile(MessageInfo message, String[] keys, String condition, boolean avatar)
    {
        Cursor cursor = null;
        try
        {
            cursor = database.query("PersonProfile", null, "email = ? COLLATE NOCASE" + condition, keys,
                    null, null, null, "1");
            if (cursor != null && 1 == cursor.getCount())
            {
                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                {
                    message.setRecipient(CursorValues.getStringOrDefault(cursor, "name", ""));
                    message.setMessageId(CursorValues.getStringOrDefault(cursor, "userId", ""));
                    // lastDownloaded is written through DateTimeHelper.formatDate in storeProfile
                    // and parsed back here into the message timestamp.
                    String timestamp = CursorValues.getStringOrDefault(cursor, "lastDownloaded", "");
                    message.setTimestamp(DateTimeHelper.parseDate(timestamp));
                    // Avatar data returns to the slots storeProfile wrote it from: avatar into
                    // subject, avatarMimeType into body.
                    if (avatar)
                    {
                        message.setSubject(
                            CursorValues.getStringOrDefault(cursor, "avatar", ""));
                        message.setBody(
                            CursorValues.getStringOrDefault(cursor, "avatarMimeType", ""));
                    }
                }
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

    /**
     * Returns without touching destination when destination or key is missing. Otherwise it clears
     * destination and adds one MessageInfo per row with a non-empty email, ordered by name
     * ignoring case; the owner is matched exactly, not ignoring case.
     */
    private void loadContacts(String key, String selection, List<MessageInfo> destination)
    {
        if (destination == null || key == null || key.length() <= 0)
        {
            return;
        }

        destination.clear();
        Cursor cursor = null;
        ownerArgs[0] = key;
        // The read runs inside a transaction that finally always ends; it is marked successful
        // only when the loop finished without throwing.
        database.beginTransaction();
        try
        {
            String sql =
                "SELECT email , name , userId FROM PersonProfile" +
                " WHERE ownerEmail = ?" +
                " ORDER BY name COLLATE NOCASE ASC;";
            cursor = database.rawQuery(sql, ownerArgs);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        String sender = CursorValues.getStringOrDefault(cursor, "email", "");
                        MessageInfo item = new MessageInfo();
                        // Only items with an email are added to destination; name and user id are
                        // set on the item afterwards either way.
                        if (sender != null && sender.length() > 0)
                        {
                            item.setSender(sender);
                            destination.add(item);
                        }
                        String recipient = CursorValues.getStringOrDefault(cursor, "name", "");
                        if (recipient != null && recipient.length() > 0)
                        {
                            item.setRecipient(recipient);
                        }
                        String userId = CursorValues.getStringOrDefault(cursor, "userId", "");
                        if (userId != null && userId.length() > 0)
                        {
                            item.setMessageId(userId);
                        }
                        cursor.moveToNext();
                    }
                }
            }
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();

            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Stamps lastUsed with the current UTC time for the (email, owner) pair in keys, matched
     * ignoring case; queryEntriesByOwner orders by this value when storeProfile trims an owner's
     * avatars. Any key count other than two is rejected before the update.
     */
    private void touchProfile(String[] keys)
    {
        if (2 != keys.length)
        {
            throw new IllegalArgumentException("Attempting to touch a profile that does not belong to an account");
        }
        ContentValues values = new ContentValues();
        values.put("lastUsed", DateTimeHelper.formatDate(new DateTime(DateTimeZone.UTC).getMillis()));
        database.update("PersonProfile", values, "email = ? COLLATE NOCASE AND ownerEmail" +
                        " = ? COLLATE NOCASE", keys);
    }

    /**
     * Transaction helpers for callers that group writes: call beginTransaction, do the work, call
     * markTransactionSuccessful, then endTransactionSafely; ending without the mark rolls the work
     * back.
     */
    public void beginTransaction()
    {
        database.beginTransaction();
    }

    /**
     * Acts only on MailAccount entities with a non-empty key, and matches owners exactly rather
     * than ignoring case. With includeUser it first removes the account's own entry stored under
     * the ApplicationProfile owner, then removes every profile owned by the key.
     */
    public void deleteProfile(Entity account, boolean includeUser)
    {
        if (account == null)
        {
            return;
        }

        if (account instanceof MailAccount)
        {
            String key = account.getKey();
            if (key == null || key.length() <= 0)
            {
                return;
            }
            if (includeUser)
            {
                database.delete("PersonProfile", "ownerEmail = ? AND email = ?",
                        new String[]{"ApplicationProfile", key});
            }
            database.delete("PersonProfile", "ownerEmail = ?", new String[]{key});
        }
    }

    /**
     * Ends the open transaction if there is one, and logs rather than rethrows the SQLCipher or
     * state errors that ending can raise, so it can run from finally blocks without replacing an
     * exception already in flight.
     */
    public void endTransactionSafely()
    {
        try
        {
            if (database.inTransaction())
            {
                database.endTransaction();
            }
        }
        catch (SQLiteException ex)
        {
            logger.errorWithThrowable("endTransaction", logTag, ex);
        }
        catch (SQLException ex)
        {
            logger.errorWithThrowable("endTransaction", logTag, ex);
        }
        catch (IllegalStateException ex)
        {
            logger.errorWithThrowable("endTransaction", logTag, ex);
        }
    }

    /**
     * Load stored contact profiles
     *
     * @param account the contact owner
     * @param target  the list to fill
     */
    public void loadAccountContacts(Entity account, List<MessageInfo> target)
    {
        // Entities that are not a MailAccount load nothing and leave target unchanged; the plain
        // account key, without any token prefix, selects the owner.
        if (target == null || account == null || !(account instanceof MailAccount))
        {
            return;
        }

        loadContacts(account.getKey(), null, target);
    }

    /**
     * Expects the map keys to be lowercase emails. Each email stored under the ApplicationProfile
     * owner whose lowercase form is a key has its value replaced by a fresh MessageInfo carrying
     * that email. If any matched, every non-null value then goes through saveContact, which fills
     * name, user id, timestamp and avatar from the ApplicationProfile row and refreshes lastUsed.
     */
    public void loadProfilesInto(Map<String, MessageInfo> map)
    {
        if (map == null || map.size() <= 0)
        {
            return;
        }

        boolean found = false;
        ownerArgs[0] = "ApplicationProfile";
        emailProjection[0] = "email";
        Cursor cursor = null;
        try
        {
            cursor = database.query("PersonProfile", emailProjection, "ownerEmail = ? COLLATE NOCASE",
                    ownerArgs, null, null, null);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        String sender = CursorValues.getStringOrDefault(cursor, "email", "");
                        if (sender != null && sender.length() > 0 && map.containsKey(sender.toLowerCase()))
                        {
                            MessageInfo item = new MessageInfo();
                            item.setSender(sender);
                            map.put(sender.toLowerCase(), item);
                            found = true;
                        }

                        cursor.moveToNext();
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // When no stored email matched a key, nothing is loaded and no lastUsed stamp changes.
        if (found)
        {
            for (MessageInfo item : map.values())
            {
                if (item != null)
                {
                    saveContact(item, null, "ApplicationProfile", true);
                }
            }
        }
    }

    /**
     * Returns at once unless the listener has data and a positive batch count. The first phase
     * reads the email and owner of every row owned by the account or by DeviceProfile, flagging
     * the device rows as read. The second phase reloads each contact through saveProfile, which
     * also refreshes lastUsed, and hands the contacts to the listener in batches.
     */
    public void syncContacts(Entity account, final CacheKeys.ResultListener listener)
    {
        if (listener == null || !listener.hasData() || listener.getCount() <= 0)
        {
            return;
        }

        List<MessageInfo> synced = new ArrayList<>();
        database.beginTransaction();
        Cursor cursor = null;
        try
        {
            String sql =
                "SELECT email , ownerEmail" +
                " FROM PersonProfile WHERE ownerEmail = ?" +
                " OR ownerEmail = 'DeviceProfile'" +
                " ORDER BY name COLLATE NOCASE ASC;";
            String ownerKey = String.valueOf(account.getKey());
            // The token prefix applies only when both token and key are non-empty; token "t1" and
            // key "a@x" give the owner "t1a@x", the same form storeProfile and saveProfile build.
            String ownerToken = account instanceof TokenSession ? ((TokenSession) account).getToken() : null;
            if (ownerToken != null && ownerToken.length() > 0 && account.getKey() != null && account.getKey().length() > 0)
            {
                ownerKey = ownerToken + ownerKey;
            }
            cursor = database.rawQuery(sql, new String[]{ownerKey});
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        String sender = CursorValues.getStringOrDefault(cursor, "email", "");
                        String owner = CursorValues.getStringOrDefault(cursor, "ownerEmail", "");
                        MessageInfo item = new MessageInfo();
                        if (sender != null && sender.length() > 0)
                        {
                            item.setSender(sender);
                            // The read flag marks device contacts, so the second phase reloads
                            // them from the DeviceProfile owner instead of the account.
                            if (owner != null && owner.equalsIgnoreCase("DeviceProfile"))
                            {
                                item.setRead(true);
                            }
                            synced.add(item);
                        }
                        String recipient = CursorValues.getStringOrDefault(cursor, "name", "");
                        if (recipient != null && recipient.length() > 0)
                        {
                            item.setRecipient(recipient);
                        }
                        String userId = CursorValues.getStringOrDefault(cursor, "userId", "");
                        if (userId != null && userId.length() > 0)
                        {
                            item.setMessageId(userId);
                        }
                        cursor.moveToNext();
                    }
                }
            }
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
            if (cursor != null)
            {
                cursor.close();
            }
        }

        if (synced.isEmpty())
        {
            return;
        }

        // Hand the loaded contacts to the listener in batches of its count, one transaction per batch
        List<MessageInfo> result = new ArrayList<>(listener.getCount());
        // Each batch gets its own transaction. When a batch reaches listener.getCount() items, its
        // writes are committed before the listener is called, and a new transaction opens for the
        // next batch; with a count of 50 and 120 contacts, the listener receives 50, then 50, then
        // finally 20.
        database.beginTransaction();
        try
        {
        // The loop also stops as soon as the listener reports no more data, leaving the remaining
        // contacts unvisited.
        for (Iterator<MessageInfo> finder = synced.iterator(); (listener.hasData() && finder.hasNext());)
        {
            MessageInfo contact = finder.next();
            if (contact != null)
            {
                if (contact.isRead())
                {
                    saveProfile(contact, "DeviceProfile", null, null, true);
                }
                else if (account instanceof TokenSession)
                {
                    // TokenSession accounts pass their token, so saveProfile looks the contact up
                    // under the token-prefixed owner.
                    saveProfile(contact, account.getKey(), ((TokenSession) account).getToken(), null, true);
                }
                else
                {
                    saveProfile(contact, account.getKey(), null, null, true);
                }
                int amount = result.size() + 1;
                result.add(contact);
                if (listener.getCount() == amount)
                {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    listener.onItemsLoaded(result);
                    result = new ArrayList<>(listener.getCount());
                    database.beginTransaction();
                }
            }
        }
        // A partial final batch is delivered only while the listener still has data.
        // endTransactionSafely in finally closes whichever transaction is open, rolling it back if
        // an exception skipped the mark.
        if (listener.hasData() && !result.isEmpty())
        {
            listener.onItemsLoaded(result);
        }
        database.setTransactionSuccessful();
        }
        finally
        {
            endTransactionSafely();
        }
    }

    /**
     * Load device contact data
     *
     * @param target the list to fill
     */
    public void loadDeviceContacts(List<MessageInfo> target)
    {
        // Device contacts are the rows owned by the literal DeviceProfile owner, matched exactly.
        loadContacts("DeviceProfile", null, target);
    }

    /**
     * Load the stored profile of a contact into the message and mark it as used
     *
     * @param message the message info obj
     * @param account the message account or null for device contacts
     * @param key     owner id used when the account gives none
     * @param avatar  whether the avatar is loaded too
     */
    public void saveContact(MessageInfo message, Entity account, String key, boolean avatar)
    {
        // Derives the account key and, for a TokenSession, its token, then lets saveProfile load
        // the stored row into message and refresh lastUsed; key becomes the owner only when the
        // account gives none.
        saveProfile(message, account != null ? account.getKey() : null,
                (account instanceof TokenSession && account != null) ? ((TokenSession) account).getToken() : null, key, avatar);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        createTable(database);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        logger.debug("onUpgrade old " + oldVersion + " new " + newVersion, logTag);

        // Versions 1 and 2 keep their data and are only rekeyed: the keystore passphrase is
        // Base64-encoded into the new SQLCipher key, and its characters are passed to wipe
        // afterwards. Any other old version drops and recreates the table, losing all stored
        // profiles.
        if (oldVersion == 1 || oldVersion == 2)
        {
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(context);
            char[] passphrase = keyStoreManager.getDatabaseKey();
            database.rawExecSQL(String.format("PRAGMA rekey = \"%s\";",
                    Base64.encodeToString(String.valueOf(passphrase).getBytes(), Base64.DEFAULT)));
            keyStoreManager.wipe(passphrase);
            logger.debug("database password switched to new secured encryption", logTag);
        }
        else
        {
            createTable(database);
        }
    }

    /**
     * Load the stored profile into the message and mark it as used
     * @param message        the message info obj
     * @param account        the message account id or null for device profile
     * @param token          the token to be used as a prefix
     * @param key            owner id used when the account gives none
     * @param includeAvatar  whether the avatar is loaded too
     */
    public void saveProfile(MessageInfo message, String account, String token, String key, boolean includeAvatar)
    {
        // A non-empty account becomes the owner, prefixed by a non-empty token, and key is used
        // only when that yields nothing; for account "a@x", token "t1" and key "DeviceProfile",
        // the owner is "t1a@x". With no sender or no owner, the message is left untouched and no
        // row is stamped.
        if (message.getSender() == null || message.getSender().length() <= 0)
        {
            return;
        }

        String owner = account;
        if (owner == null || owner.length() <= 0)
        {
            owner = null;
        }
        else if (token != null && token.length() > 0)
        {
            owner = token + owner;
        }
        String person = key;
        if (owner != null && owner.length() > 0)
        {
            person = owner;
        }
        if (person == null || person.length() <= 0)
        {
            return;
        }
        // loadProfile leaves pairArgs as set, so touchProfile updates the same (email, owner)
        // pair; when no row matched, the update changes nothing.
        pairArgs[0] = message.getSender();
        pairArgs[1] = person;
        loadProfile(message, pairArgs, " AND ownerEmail = ? COLLATE NOCASE", includeAvatar);
        touchProfile(pairArgs);
    }

    /**
     * Delete all device profiles
     */
    public void deleteDeviceProfiles()
    {
        database.delete("PersonProfile", "ownerEmail = ?", new String[]{"DeviceProfile"});
    }

    /**
     * Empties the entire PersonProfile table
     */
    public void recreateTable()
    {
        createTable(database);
    }

    public void markTransactionSuccessful()
    {
        database.setTransactionSuccessful();
    }

    /**
     * Store profile into to database
     *
     * @param messageInfo message info obj
     * @param account  the message  account or null for device profile
     * @param key      owner id used when the account gives none
     */
    public void storeProfile(MessageInfo messageInfo, Entity account, String key)
    {
        if (messageInfo == null)
        {
            return;
        }

        String sender = messageInfo.getSender();
        if (sender == null || sender.length() <= 0)
        {
            return;
        }

        String image = messageInfo.getSubject();
        // The owner is the account key, prefixed by a TokenSession's non-empty token, falling back
        // to key; without a sender or any owner, nothing is written.
        String owner = null;
        if (account != null)
        {
            String id = account.getKey();
            String token = null;
            if (account instanceof TokenSession)
            {
                token = ((TokenSession) account).getToken();
            }
            if (id != null && id.length() > 0)
            {
                if (token != null && token.length() > 0)
                {
                    id = token + id;
                }
                owner = id;
            }
        }
        if (owner == null || owner.length() <= 0)
        {
            owner = key;
        }
        if (owner == null || owner.length() <= 0)
        {
            return;
        }

        // avatars of 1024000 characters or more are not kept; the stored profile is removed instead
        boolean tooBig = false;
        int length = 0;
        if (image != null)
        {
            length = image.length();
            // Exactly 1024000 characters already counts as too big, and a null avatar is stored
            // with size 0.
            tooBig = (1024000L <= length);
        }
        if (tooBig)
        {
            pairArgs[0] = sender;
            pairArgs[1] = owner;
            database.delete("PersonProfile", "email = ? COLLATE NOCASE AND ownerEmail = ? COLLATE NOCASE",
                    pairArgs);
            return;
        }
        else if (!"DeviceProfile".equalsIgnoreCase(owner))
        {
            enforceSizeLimit(length, owner);
        }

        ContentValues values = new ContentValues();
        values.put("email", sender);
        values.put("ownerEmail", owner);

        String name = messageInfo.getRecipient();
        if (name == null || name.length() <= 0)
        {
            // An empty name falls back to the email, so the name-sorted lists still have a label
            // for the contact.
            name = sender;
        }
        values.put("name", name);

        values.put("userId", messageInfo.getMessageId());
        values.put("avatar", image);
        values.put("avatarMimeType", messageInfo.getBody());
        values.put("avatarSize", length);
        // lastUsed is set to now on every store, so a freshly stored avatar sorts first in the
        // next trim.
        values.put("lastUsed", DateTimeHelper.formatDate(new DateTime(DateTimeZone.UTC).getMillis()));
        values.put("lastDownloaded", DateTimeHelper.formatDate(messageInfo.getTimestamp()));

        // replaceOrThrow replaces any row with the same (email, ownerEmail) key, and it throws on
        // SQL errors instead of returning -1.
        database.replaceOrThrow("PersonProfile", null, values);
    }
}
