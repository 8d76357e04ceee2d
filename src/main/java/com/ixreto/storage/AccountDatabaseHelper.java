/*
 * Keeps user accounts and a small key/value preference store in one SQLite database, version 7,
 * through a single shared helper. Accounts move between rows of the Account table and Session
 * objects: insertAccount flattens a Session into one row, and getAccount rebuilds it, loading its
 * parent account by username. loadAccounts reads every username and returns the sessions in a
 * fixed order. Preferences live in User_Preferences, where each key is unique, and are read
 * through typed getters that return a default when the key is absent. All queries go through the
 * shared database field, which onUpgrade briefly points at the database it is migrating.
 */
package com.ixreto.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixreto.android.uem2.application.containers.Session;
import com.ixreto.android.uem2.application.utils.HeaderParameters;
import com.ixreto.secure.text.EncryptedText;
import com.ixreto.secure.text.ProtectedText;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Most public methods are synchronized on the single instance, so account and preference reads and
 * writes never overlap within one process.
 */
public class AccountDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set to the writable database at the end of construction. While onUpgrade runs inside
     * getWritableDatabase, this field is still null, which is why the migration steps assign it
     * for a while.
     */
    private SQLiteDatabase database = null;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AccountDatabaseHelper instance;

    /**
     * Each index is the column's position in the Account table as created in onCreate. getAccount
     * relies on this when it calls isNull by index, because its query asks for all columns in
     * table order. INSERTED_TIMESTAMP is in no CREATE TABLE below, so reading it falls back to a
     * default.
     */
    public enum AccountColumn {
        ID(0, "id"),
        USERNAME(1, "username"),
        DISPLAY_NAME(2, "display_name"),
        PASSWORD(3, "password"),
        ACCESS_KEY(4, "access_key"),
        SECRET_KEY(5, "secret_key"),
        GRID(6, "grid"),
        DEVICE_ID(7, "device_id"),
        AUTH_TYPE(8, "auth_type"),
        AVATAR(9, "avatar"),
        CAPABILITIES(10, "capabilities"),
        LAST_REGISTER(11, "last_register"),
        PINLOCK_TIMEOUT(12, "pinlock_timeout"),
        IS_TWO_STEP_AUTH(13, "is_two_step_auth"),
        PARENT_USERNAME(14, "parent_username"),
        INSERTED_TIMESTAMP(15, "insert_timestamp");
        private final int index;
        private final String columnName;

        private AccountColumn(int index, String columnName) {
            this.index = index;
            this.columnName = columnName;
        }

        public int getIndex() {
            return index;
        }

        public String getColumnName() {
            return columnName;
        }

        /**
         * Returning the column name lets a constant be used directly where a column-name string is
         * expected.
         */
        @Override
        public String toString() {
            return columnName;
        }
    }

    /**
     * Opening the writable database here runs onCreate or onUpgrade on the first call, so the
     * schema is current before any query.
     */
    private AccountDatabaseHelper(Context context) {
        super(context, "ixreto.db", null, 7);
        this.database = getWritableDatabase();
    }

    /**
     * Returns defaultValue only when the cursor has no such column. A column that is present but
     * holds NULL still goes to getInt.
     */
    private int readInt(Cursor c, String column, int defaultValue) {
        int index = c.getColumnIndex(column);
        if (index != -1) {
            return c.getInt(index);
        } else {
            return defaultValue;
        }
    }

    /**
     * Same column lookup as readInt, but the result is boxed as a Long.
     */
    private Long readLong(Cursor c, String column, Long defaultValue) {
        int index = c.getColumnIndex(column);
        if (index != -1) {
            return c.getLong(index);
        } else {
            return defaultValue;
        }
    }

    /**
     * A NULL value in a column that exists comes back as whatever getString returns for it, not as
     * defaultValue.
     */
    private String readString(Cursor c, String column, String defaultValue) {
        int index = c.getColumnIndex(column);
        if (index != -1) {
            return c.getString(index);
        } else {
            return defaultValue;
        }
    }

    /**
     * Wraps the application context so the singleton does not hold the caller's own context.
     */
    public static synchronized AccountDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AccountDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * key_value is declared TEXT. getInt reads the stored text through SQLite's numeric
     * conversion, so a preference saved as "3" reads back as 3.
     */
    private synchronized int getPreferenceInt(String key, int defaultValue) {
        Cursor c = null;
        try {
            c = database.query("User_Preferences", new String[]{"key_name", "key_value"}, "key_name = ?", new String[]{key}, null, null, null);
            if ((c == null) || (c.getCount() == 0)) {
                return defaultValue;
            }
            c.moveToFirst();
            return c.getInt(1);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Uses the same lookup as getPreferenceInt, with the value read as a long.
     */
    private synchronized long getPreferenceLong(String key, long defaultValue) {
        Cursor c = null;
        try {
            c = database.query("User_Preferences", new String[]{"key_name", "key_value"}, "key_name = ?", new String[]{key}, null, null, null);
            if ((c == null) || (c.getCount() == 0)) {
                return defaultValue;
            }
            c.moveToFirst();
            return c.getLong(1);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A null defaultValue makes an absent key return null, which is how getPinLockCode and
     * getStringPreferences can see null.
     */
    private synchronized String getPreferenceString(String key, String defaultValue) {
        Cursor c = null;
        try {
            c = database.query("User_Preferences", new String[]{"key_name", "key_value"}, "key_name = ?", new String[]{key}, null, null, null);
            if ((c == null) || (c.getCount() == 0)) {
                return defaultValue;
            }
            c.moveToFirst();
            return c.getString(1);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Not synchronized itself. It is reached only from onUpgrade, which is.
     */
    private void insertAccount(final Session session) {
        ContentValues values = new ContentValues();
        // A session id of -1 or lower leaves id out of the row, so SQLite assigns a new
        // autoincrement id. A known id is written as given, so migrated rows keep their ids.
        if (session.getSessionId() > -1) {
            values.put(AccountColumn.ID.getColumnName(), session.getSessionId());
        }
        values.put(AccountColumn.USERNAME.getColumnName(), session.getFullUsername());
        values.put(AccountColumn.DISPLAY_NAME.getColumnName(), session.getAlias());
        values.put(AccountColumn.AVATAR.getColumnName(), session.getGatewayUser());
        values.put(AccountColumn.PASSWORD.getColumnName(), session.getUserToken().getDisplayText());
        values.put(AccountColumn.ACCESS_KEY.getColumnName(), session.getEmail());
        // A missing expiry token is stored as an empty string instead of NULL.
        values.put(AccountColumn.SECRET_KEY.getColumnName(), session.getExpiryToken() == null?"":session.getExpiryToken().getDisplayText());
        values.put(AccountColumn.GRID.getColumnName(), session.getApiHost());
        values.put(AccountColumn.DEVICE_ID.getColumnName(), session.getTenant());
        // The ordinal is stored, and getAccount maps it back with values()[n]. Reordering AuthType
        // would change what stored rows mean, and an out-of-range number throws.
        values.put(AccountColumn.AUTH_TYPE.getColumnName(), session.getAuthType().ordinal());
        values.put(AccountColumn.CAPABILITIES.getColumnName(), session.getSettings().toString());
        values.put(AccountColumn.LAST_REGISTER.getColumnName(), session.getTimestamp());
        values.put(AccountColumn.PINLOCK_TIMEOUT.getColumnName(), session.getPinlockMinutes());
        values.put(AccountColumn.IS_TWO_STEP_AUTH.getColumnName(), session.isPending() ? 1 : 0);
        // Only the root session's full username is stored. getAccount uses it to load the parent
        // and to trim the child's username.
        values.put(AccountColumn.PARENT_USERNAME.getColumnName(), session.hasParent() ? session.getRootSession().getFullUsername() : "");
        // replace returns the new row id, or -1 if the insert fails, and that value becomes the
        // session id. Because username is UNIQUE, an existing row with the same username is
        // replaced rather than duplicated.
        int id = (int) database.replace("Account", null, values);
        session.setSessionId(id);
    }

    /**
     * key_name is UNIQUE, so replace overwrites an earlier value for the same key. key_value is
     * NOT NULL, which is why callers pass an empty string instead of null.
     */
    private synchronized void setPreference(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key_name", key);
        values.put("key_value", value);
        database.replace("User_Preferences", null, values);
    }

    public synchronized Set<Session> loadAccounts() {
        // Puts each root account before its own children and sorts roots by id. Children of the
        // same root are sorted by username. Example: root 1, root 2 and child "b" of root 1 sort
        // as root 1, child b, root 2, because the child is compared by its root's id, 1, against
        // 2. A compare result of 0 makes the TreeSet drop the later session as a duplicate.
        TreeSet<Session> accounts = new TreeSet<Session>(new Comparator<Session>() {
            public int compare(Session session, Session session2) {
                if (!session.hasParent() && !session2.hasParent()) {
                    return Integer.valueOf(session.getSessionId()).compareTo(Integer.valueOf(session2.getSessionId()));
                }
                if (session.hasParent() && !session2.hasParent() && session.getRootSession().getSessionId() == session2.getSessionId()) {
                    return 1;
                }
                if (session2.hasParent() && !session.hasParent() && session2.getRootSession().getSessionId() == session.getSessionId()) {
                    return -1;
                }
                if (session.hasParent() && session2.hasParent() && session.getRootSession().getSessionId() == session2.getRootSession().getSessionId()) {
                    return session.getUsername().compareTo(session2.getUsername());
                }
                if (!session.hasParent()) {
                    return Integer.valueOf(session.getSessionId()).compareTo(Integer.valueOf(session2.getRootSession().getSessionId()));
                }
                if (!session2.hasParent()) {
                    return Integer.valueOf(session.getRootSession().getSessionId()).compareTo(Integer.valueOf(session2.getSessionId()));
                }
                return Integer.valueOf(session.getRootSession().getSessionId()).compareTo(Integer.valueOf(session2.getRootSession().getSessionId()));
            }
        });
        Cursor c = null;
        try {
            // Only usernames are read here; each full session is then loaded with getAccount, one
            // query per row.
            c = database.query("Account", new String[]{"username"}, null, null, null, null, "username");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    accounts.add(getAccount(c.getString(0)));
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return accounts;
    }

    /**
     * Returns null for a null or empty username, and that ends the parent recursion for root
     * accounts, whose parent_username is "". A username with no row throws
     * IllegalArgumentException.
     */
    public synchronized Session getAccount(String username) {
        if (username == null || username.length() == 0) {
            return null;
        }
        Cursor c = null;
        try {
            c = database.query("Account", null, "username = ?", new String[]{username}, null, null, null);
            if ((c == null) || (c.getCount() == 0)) {
                throw new IllegalArgumentException("username '" + username + "'requested does not exist");
            }

            c.moveToFirst();
            Session s = new Session(readString(c, AccountColumn.DEVICE_ID.getColumnName(), ""));
            // A NULL display_name falls back to the username as the alias.
            s.setAlias(c.isNull(AccountColumn.DISPLAY_NAME.getIndex()) ? s.getUsername() : readString(c, AccountColumn.DISPLAY_NAME.getColumnName(), ""));
            s.setUserToken(new EncryptedText(readString(c, AccountColumn.PASSWORD.getColumnName(), ""), true));
            s.setEmail(readString(c, AccountColumn.ACCESS_KEY.getColumnName(), ""));
            s.setExpiryToken(new EncryptedText(readString(c, AccountColumn.SECRET_KEY.getColumnName(), ""), true));
            s.setApiHost(readString(c, AccountColumn.GRID.getColumnName(), ""));
            s.setSessionId(readInt(c, AccountColumn.ID.getColumnName(), -1));
            s.setSettings(new HeaderParameters(readString(c, AccountColumn.CAPABILITIES.getColumnName(), "")));
            s.setTimestamp(readLong(c, AccountColumn.LAST_REGISTER.getColumnName(), 0L));
            s.setPinlockMinutes(readInt(c, AccountColumn.PINLOCK_TIMEOUT.getColumnName(), 10));
            s.setPending(readInt(c, AccountColumn.IS_TWO_STEP_AUTH.getColumnName(), 0));
            // Only the stored auth type is allowed for the session, so the allowed set always
            // holds exactly one entry.
            s.setAuthType(Session.AuthType.values()[readInt(c, AccountColumn.AUTH_TYPE.getColumnName(), 0)]);
            final HashSet<Session.AuthType> t = new HashSet<Session.AuthType>();
            t.add(s.getAuthType());
            s.setAllowedAuthTypes(t);
            s.setGatewayUser(c.isNull(AccountColumn.AVATAR.getIndex()) ? null : readString(c, AccountColumn.AVATAR.getColumnName(), ""));
            // Recurses to load the parent row. A parent_username that names no row makes this call
            // throw.
            s.setParent(getAccount(readString(c, AccountColumn.PARENT_USERNAME.getColumnName(), "")));
            String userString = readString(c, AccountColumn.USERNAME.getColumnName(), "");
            // For a child, the stored full username loses as many leading characters as the root's
            // username has. Example: root "alice", five characters, and stored "alice.w1" give
            // ".w1".
            s.setUsername(s.hasParent() ? userString.substring(s.getRootSession().getUsername().length(), userString.length()) : userString );
            return s;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Each value is read in its own synchronized call, so the map is not one atomic snapshot.
     * Missing keys take the defaults shown, such as 5 attempts and -1 for contact sync.
     */
    public Map<String, Integer> getIntPreferences() {
        Map<String, Integer> intValues = new HashMap<String, Integer>();
        intValues.put("pin_lock_attempts", getPinLockAttempts());
        intValues.put("load_images", getPreferenceInt("load_images", 1));
        intValues.put("on_hold_release", getPreferenceInt("on_hold_release", 0));
        intValues.put("on_hold_reject", getPreferenceInt("on_hold_reject", 0));
        intValues.put("auto_saving_attach", getPreferenceInt("auto_saving_attach", 0));
        intValues.put("sync_with_local_contacts", getPreferenceInt("sync_with_local_contacts", -1));
        intValues.put("isTablet", getPreferenceInt("isTablet", 0));
        return intValues;
    }

    /**
     * The Account schema here must stay identical to the one recreated in onUpgrade, and its
     * column order must match AccountColumn's indexes.
     */
    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Account (" +
                " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " username TEXT UNIQUE NOT NULL," +
                "display_name TEXT," +
                "password TEXT ," +
                "access_key TEXT," +
                "secret_key TEXT," +
                "grid TEXT," +
                "device_id TEXT," +
                "auth_type INT," +
                "avatar TEXT," +
                "capabilities TEXT," +
                "last_register NUMERIC DEFAULT 0," +
                "pinlock_timeout INT DEFAULT 15," +
                "is_two_step_auth INT DEFAULT 0," +
                "parent_username TEXT);");
        db.execSQL("CREATE TABLE User_Preferences (" +
                " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " key_name TEXT UNIQUE NOT NULL," +
                "key_value TEXT NOT NULL);");
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case falls through to the later migration steps
        switch (oldVersion) {
            case 2:
                db.execSQL("ALTER TABLE Account ADD COLUMN last_register NUMERIC DEFAULT 0");
            case 3:
                db.execSQL("ALTER TABLE Account ADD COLUMN pinlock_timeout INT DEFAULT 15");
            case 4:
                db.execSQL("ALTER TABLE Account ADD COLUMN is_two_step_auth INT DEFAULT 0");
            case 5:
                // Preference helpers read and write through the database field, so it briefly
                // points at the database being upgraded and is cleared afterwards. The stored pin
                // code is wrapped in EncryptedText and written back in its display form.
                this.database = db;
                setPinLockCode(new EncryptedText(getPreferenceString("pin_lock_code", "")));
                this.database = null;
            case 6:
                this.database = db;
                // All accounts are read into memory before the table is dropped, then reinserted
                // with their ids into the freshly created table.
                Set<Session> accounts = loadAccounts();
                db.execSQL("DROP TABLE IF EXISTS Account");
                db.execSQL("CREATE TABLE Account (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " username TEXT UNIQUE NOT NULL," +
                        "display_name TEXT," +
                        "password TEXT ," +
                        "access_key TEXT," +
                        "secret_key TEXT," +
                        "grid TEXT," +
                        "device_id TEXT," +
                        "auth_type INT," +
                        "avatar TEXT," +
                        "capabilities TEXT," +
                        "last_register NUMERIC DEFAULT 0," +
                        "pinlock_timeout INT DEFAULT 15," +
                        "is_two_step_auth INT DEFAULT 0," +
                        "parent_username TEXT);");
                for (Session session : accounts) {
                    insertAccount(session);
                }
                this.database = null;
                break;
            // A starting version outside 2 to 6 removes both tables and all stored data, then
            // builds an empty schema.
            default:
                // We cant handle the change
                db.execSQL("DROP TABLE IF EXISTS Account");
                db.execSQL("DROP TABLE IF EXISTS User_Preferences");
                onCreate(db);
        }
    }

    /**
     * lastAccess reads as -1 and the block time as -1 when they were never stored.
     */
    public Map<String, Long> getLongPreferences() {
        Map<String, Long> longValues = new HashMap<String, Long>();
        longValues.put("pin_lock_block_time", getPinLockBlockTime());
        longValues.put("lastAccess", getPreferenceLong("lastAccess", -1));
        return longValues;
    }

    public synchronized int getPinLockAttempts() {
        return getPreferenceInt("pin_lock_attempts", 5);
    }

    public synchronized long getPinLockBlockTime() {
        return getPreferenceLong("pin_lock_block_time", -1);
    }

    /**
     * Passes the stored text straight to EncryptedText, and that text may be null when no code was
     * saved.
     */
    public synchronized ProtectedText getPinLockCode() {
        return new EncryptedText(getPreferenceString("pin_lock_code", null), true);
    }

    /**
     * Returns the raw stored strings. pin_lock_code and auto_saving_location are null when absent,
     * and default_user is "".
     */
    public Map<String, String> getStringPreferences() {
        Map<String, String> stringValues = new HashMap<String, String>();
        stringValues.put("default_user", getPreferenceString("default_user", ""));
        stringValues.put("pin_lock_code", getPreferenceString("pin_lock_code", null));
        stringValues.put("auto_saving_location", getPreferenceString("auto_saving_location", null));
        return stringValues;
    }

    /**
     * A null code is stored as an empty string, which keeps the NOT NULL rule on key_value.
     */
    public synchronized void setPinLockCode(ProtectedText pinLockCode) {
        setPreference("pin_lock_code", pinLockCode == null ? "" : pinLockCode.getDisplayText());
    }
}
