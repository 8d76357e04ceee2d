package com.ixreto.storage;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import com.ixreto.android.uem2.application.containers.Session;
import com.ixreto.android.uem2.application.utils.HeaderParameters;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.secure.text.PlainText;
import com.ixreto.db.cipher.DatabaseOpener;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Singleton SQLCipher helper holding one open handle to the encrypted database. All access to the
 * account, preference and policy tables goes through it, and reads lock on the instance.
 */
public class AccountDatabase extends SQLiteOpenHelper {
    /**
     * Volatile, so a thread that sees the instance sees it fully built. Creation itself runs under
     * the class lock in getInstance.
     */
    private static volatile AccountDatabase instance;

    private final static String DATABASE_NAME = "ixreto_enc_api18.db";
    private static final int DATABASE_VERSION = 3;

    private final String logTag = "ANDROID_m_c";

    /** Logger used for database messages. */
    private Logger logger = LogManager.getLogger();

    /** SQLite database instance. */
    private SQLiteDatabase database = null;

    /**
     * Database constructor.
     *
     * @param context Application context.
     */
    private AccountDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                // SQLCipher applies key derivation settings only when set before the key. This
                // count must stay the same as when the file was created, or the existing database
                // cannot be opened with the derived key.
                database.rawExecSQL("PRAGMA kdf_iter = 4000");
            }

            @Override
            public void postKey(SQLiteDatabase database) {
            }
        });

        // Opening happens in the constructor, so a failure throws and leaves the singleton unset.
        // The next getInstance call tries again.
        if ((this.database = DatabaseOpener.openDatabase(context.getApplicationContext(), this, DATABASE_NAME, logger, logTag)) == null) {
            throw new IllegalStateException("database " + DATABASE_NAME + " opening failed");
        }

        logger.debug("database path " + this.database.getPath(), logTag);
    }

    /**
     * Gets an integer value from the specified cursor.
     *
     * In case the column index is not -1, the value is read from the cursor
     * otherwise the default value passed as parameter is returned.
     *
     * @return either the value read from the cursor, or the default value.
     */
    private int getIntValue(Cursor cursor,
                            String columnName,
                            int defaultValue) {

        // getColumnIndex gives -1 when the column is not in the cursor's result set. In that case
        // the default is returned instead of reading.
        int columnIndex = cursor.getColumnIndex(columnName);

        if (columnIndex != -1) {
            return cursor.getInt(columnIndex);

        } else {
            return defaultValue;
        }
    }

    /**
     * Gets a long value from the specified cursor.
     *
     * In case the column index is not -1, the value is read from the cursor
     * otherwise the default value passed as parameter is returned.
     *
     * @return either the value read from the cursor, or the default value.
     */
    private Long getLongValue(Cursor cursor,
                              String columnName,
                              Long defaultValue) {

        int columnIndex = cursor.getColumnIndex(columnName);

        if (columnIndex != -1) {
            return cursor.getLong(columnIndex);

        } else {
            return defaultValue;
        }
    }

    /**
     * Gets a string value from the specified cursor.
     *
     * In case the column index is not -1, the value is read from the cursor
     * otherwise the default value passed as parameter is returned.
     *
     * @return either the value read from the cursor, or the default value.
     */
    private String getStringValue(Cursor cursor,
                                  String columnName,
                                  String defaultValue) {

        int columnIndex = cursor.getColumnIndex(columnName);

        if (columnIndex != -1) {
            return cursor.getString(columnIndex);

        } else {
            return defaultValue;
        }
    }

    /**
     * Keeps only the application context, so the singleton never holds on to an Activity.
     */
    public synchronized static AccountDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AccountDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Utility method to get a single integer from the given preferences table.
     * If the key is missing, or if the value cannot be converted to an integer, return default value
     *
     * @param key          value key.
     * @param defaultValue default value to return if the preference does not exist.
     * @return the integer from the given key, or defaultValue if non-existent.
     */
    private synchronized
    int getIntPreference(String key, int defaultValue) {
        int result = defaultValue;

        Cursor c = null;

        try {
            // key_name is UNIQUE, so at most one row matches and only the first row is read.
            c = database.query("User_Preferences", new String[]{
                            "key_name", "key_value"},
                    "key_name = ?",
                    new String[]{key}, null, null, null);

            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex("key_value");
                if (-1 != index) {
                    if (!c.isNull(index)) {
                        int type = c.getType(index);
                        // key_value has TEXT affinity, so numbers written to it come back as
                        // strings. Only that type is parsed; any other type keeps the default.
                        if (Cursor.FIELD_TYPE_STRING == type) {
                            String value = c.getString(index);
                            // An empty string keeps the default rather than failing to parse. A
                            // non-numeric value is logged and also keeps the default.
                            if ((null != value) && (value.length() > 0)) {
                                try {
                                    result = Integer.parseInt(value);
                                } catch (NumberFormatException e) {
                                    logger.errorWithThrowable("Bad field value for preference int: " + value, logTag, e);
                                }
                            }
                        } else {
                            logger.error("Bad column type for preference int: " + type, logTag);
                        }

                    } else {
                        logger.error("Empty column for preference int", logTag);
                    }

                } else {
                    logger.error("preference int column index not found", logTag);
                }

            } else {
                logger.debug("preference int seems to not exist in the database", logTag);
            }

            return result;

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Utility method to get a single long from the given preferences table.
     * If the key is missing, or if the value cannot be converted to a long, return default value
     *
     * @param key          value key.
     * @param defaultValue default value to return if the preference does not exist.
     * @return the long from the given key, or defaultValue if non-existent.
     */
    private synchronized
    long getLongPreference(String key, long defaultValue) {
        long result = defaultValue;

        Cursor c = null;

        try {
            c = database.query("User_Preferences", new String[]{
                            "key_name", "key_value"},
                    "key_name = ?",
                    new String[]{key}, null, null, null);

            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex("key_value");
                if (-1 != index) {
                    if (!c.isNull(index)) {
                        int type = c.getType(index);
                        if (Cursor.FIELD_TYPE_STRING == type) {
                            String value = c.getString(index);
                            if ((null != value) && (value.length() > 0)) {
                                try {
                                    result = Long.parseLong(value);
                                } catch (NumberFormatException e) {
                                    logger.errorWithThrowable("Bad field value for preference long: " + value, logTag, e);
                                }
                            }
                        } else {
                            logger.error("Bad column type for preference long: " + type, logTag);
                        }

                    } else {
                        logger.error("Empty column for preference long", logTag);
                    }

                } else {
                    logger.error("preference long column index not found", logTag);
                }

            } else {
                logger.debug("preference long seems to not exist in the database", logTag);
            }

            return result;

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Utility method to get a single string from the given preferences table.
     * If the key is missing, or if the value is not a string, return default value
     *
     * @param key          value key.
     * @param defaultValue default value to return if the preference does not exist.
     * @return the string from the given key, or defaultValue if non-existent.
     */
    private synchronized
    String getStringPreference(String key, String defaultValue) {
        String result = defaultValue;

        Cursor c = null;

        try {
            c = database.query("User_Preferences", new String[]{
                            "key_name", "key_value"},
                    "key_name = ?",
                    new String[]{key}, null, null, null);

            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex("key_value");
                if (-1 != index) {
                    if (!c.isNull(index)) {
                        int type = c.getType(index);
                        if (Cursor.FIELD_TYPE_STRING == type) {
                            // An empty stored string is returned as is. The default is used only
                            // for a missing row, a NULL or a non-text value.
                            result = c.getString(index);

                        } else {
                            logger.error("Bad column type for preference string: " + type, logTag);
                        }

                    } else {
                        logger.error("Empty column for preference string", logTag);
                    }

                } else {
                    logger.error("preference string column index not found", logTag);
                }

            } else {
                logger.debug("preference string seems to not exist in the database:" + key, logTag);
            }

            return result;

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Retrieve all the accounts.
     *
     * @return a TreeSet of Sessions.
     */
    public synchronized Collection<Session> getAccounts() {
        // Each child session sorts right after its root. Roots are ordered by session id, and
        // children of the same root by username. Example: roots 1 and 2 and a child "b" of root 1
        // sort as 1, b, 2.
        Collection<Session> result = new TreeSet<>(new Comparator<Session>() {
            @Override
            public int compare(Session acc1, Session acc2) {

                if ((!acc1.hasParent()) && (!acc2.hasParent())) {
                    return Integer.valueOf(acc1.getSessionId()).compareTo(acc2.getSessionId());

                } else if ((acc1.hasParent()) && (!acc2.hasParent()) &&
                        (acc1.getRootSession().getSessionId() == acc2.getSessionId())) {
                    return 1;

                } else if ((!acc1.hasParent()) && (acc2.hasParent()) &&
                        (acc2.getRootSession().getSessionId() == acc1.getSessionId())) {
                    return -1;

                } else if ((acc1.hasParent()) && (acc2.hasParent()) &&
                        (acc1.getRootSession().getSessionId() == acc2.getRootSession().getSessionId())) {
                    // A TreeSet treats a comparison of 0 as a duplicate. Two children of one root
                    // with equal usernames, or two roots with the same id, keep only the first
                    // added.
                    return acc1.getUsername().compareTo(acc2.getUsername());

                } else {
                    if (!acc1.hasParent()) {
                        return Integer.valueOf(acc1.getSessionId()).compareTo(acc2.getRootSession().getSessionId());

                    } else if (!acc2.hasParent()) {
                        return Integer.valueOf(acc1.getRootSession().getSessionId()).compareTo(acc2.getSessionId());

                    } else {
                        return Integer.valueOf(acc1.getRootSession().getSessionId()).compareTo(acc2.getRootSession().getSessionId());
                    }
                }
            }
        });

        Cursor c = null;
        try {
            // Sorting by username only sets the load order. The set's comparator decides the final
            // order.
            c = database.query("Account",
                    new String[]{"username"},
                    null, null, null, null, "username");

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Column 0 is username, the only column requested.
                    Session accountData = getAccount(c.getString(0));
                    // getAccount returns null for an empty username or a read error, and such rows
                    // are left out.
                    if (accountData != null) {
                        result.add(accountData);
                    }
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Gets an account for the specified username.
     *
     * @return an account data instance.
     */
    public synchronized Session getAccount(String username) {

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("Account");

        String selection = AccountColumn.USERNAME.getColumnName() + " = ?";
        String[] selectionArgs = new String[1];

        selectionArgs[0] = username;
        // An empty username returns null with no query. This is also what ends the parent lookup
        // for accounts whose parent_username is empty.
        if (TextUtils.isEmpty(selectionArgs[0])) {
            return null;
        }

        net.sqlcipher.Cursor cursor = null;

        Session result = null;
        try {
            // A null projection returns every column in table order, which the positional indices
            // used with isNull rely on.
            cursor = sqLiteQueryBuilder.query(database, null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                Session session = new Session(getStringValue(cursor, AccountColumn.DEVICE_ID.getColumnName(), ""));
                // isNull takes a position, not a name, so DISPLAY_NAME's index must match its
                // place in the Account table.
                session.setAlias(cursor.isNull(AccountColumn.DISPLAY_NAME.getIndex()) ? session.getUsername() :
                        getStringValue(cursor, AccountColumn.DISPLAY_NAME.getColumnName(), ""));
                session.setUserToken(new PlainText(getStringValue(cursor, AccountColumn.PASSWORD.getColumnName(), ""), true));
                session.setEmail(getStringValue(cursor, AccountColumn.ACCESS_KEY.getColumnName(), ""));
                session.setExpiryToken(new PlainText(getStringValue(cursor, AccountColumn.SECRET_KEY.getColumnName(), ""), true));
                session.setApiHost(getStringValue(cursor, AccountColumn.GRID.getColumnName(), ""));
                // -1 is returned only when the id column is absent from the cursor.
                session.setSessionId(getIntValue(cursor, AccountColumn.ID.getColumnName(), -1));
                session.setSettings(new HeaderParameters(getStringValue(cursor, AccountColumn.CAPABILITIES.getColumnName(), "")));
                session.setTimestamp(getLongValue(cursor, AccountColumn.LAST_REGISTER.getColumnName(), 0L));
                // The 10 applies only when the column is absent from the cursor. Rows inserted
                // without a value get the schema default of 15.
                session.setPinlockMinutes(getIntValue(cursor, AccountColumn.PINLOCK_TIMEOUT.getColumnName(), 10));
                session.setPending(getIntValue(cursor, AccountColumn.IS_TWO_STEP_AUTH.getColumnName(), 0));
                // auth_type stores the enum ordinal, so reordering Session.AuthType changes what
                // stored rows mean.
                session.setAuthType(Session.AuthType.values()[getIntValue(cursor, AccountColumn.AUTH_TYPE.getColumnName(), 0)]);
                HashSet<Session.AuthType> set = new HashSet<>();
                set.add(session.getAuthType());
                // A loaded account allows only its own stored auth type.
                session.setAllowedAuthTypes(set);
                session.setGatewayUser(cursor.isNull(AccountColumn.AVATAR.getIndex()) ? null :
                        getStringValue(cursor, AccountColumn.AVATAR.getColumnName(), ""));
                // The parent is loaded by calling this method recursively, so the whole chain up
                // to the root is read. Each level runs its own query.
                session.setParent(getAccount(getStringValue(cursor, AccountColumn.PARENT_USERNAME.getColumnName(), "")));
                // Example: a root username "abc" and a stored child username "abcdef" give the
                // username "def". This needs setParent to run first, since hasParent decides
                // whether anything is stripped.
                String usernameValue = getStringValue(cursor, AccountColumn.USERNAME.getColumnName(), "");
                // Child accounts store the root account's username as a prefix; strip it
                String aliasValue = session.hasParent() ? usernameValue.substring(session.getRootSession().getUsername().length(), usernameValue.length()) : usernameValue;
                session.setClientId(getStringValue(cursor, AccountColumn.CUSTOMER_CODE.getColumnName(), ""));
                session.setUsername(aliasValue);
                result = session;
            }

        } catch (SQLiteException | IllegalStateException e) {
            logger.error("Unable to read account", logTag + " * getCredentials");

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Each lookup takes the lock separately, so the map is built from several reads, not one
     * atomic snapshot.
     */
    public Map<String, Integer> getIntPreferences() {
        Map<String, Integer> preferences = new HashMap<>();
        preferences.put("pin_lock_attempts", getPinLockAttempts());
        preferences.put("load_images",
                getIntPreference("load_images", 1));
        preferences.put("on_hold_release",
                getIntPreference("on_hold_release", 0));
        preferences.put("on_hold_reject",
                getIntPreference("on_hold_reject", 0));
        preferences.put("auto_saving_attach",
                getIntPreference("auto_saving_attach", 0));
        preferences.put("sync_with_local_contacts",
                getIntPreference("sync_with_local_contacts", -1));
        preferences.put("isTablet",
                getIntPreference("isTablet", 0));
        return preferences;
    }

    public Map<String, Long> getLongPreferences() {
        Map<String, Long> preferences = new HashMap<>();

        preferences.put("pin_lock_block_time", getPinLockBlockTime());
        preferences.put("lastAccess",
                getLongPreference("lastAccess", -1L));
        return preferences;
    }

    /**
     * Defaults to 5 attempts when the preference is not stored.
     */
    public synchronized int getPinLockAttempts() {
        return getIntPreference("pin_lock_attempts", 5);
    }

    public synchronized long getPinLockBlockTime() {
        return getLongPreference("pin_lock_block_time", -1L);
    }

    public Map<String, String> getStringPreferences() {
        Map<String, String> preferences = new HashMap<>();
        preferences.put("default_user",
                getStringPreference("default_user", ""));
        preferences.put("pin_lock_code", getStringPreference("pin_lock_code", null));
        preferences.put("auto_saving_location", getStringPreference("auto_saving_location", null));

        return preferences;
    }

    /**
     * Called when the database is created.
     *
     * @param db Database instance.
     */
    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        // Creates features tables.
        db.execSQL("CREATE TABLE Account ( id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE NOT NULL,display_name TEXT,password TEXT ,access_key TEXT,secret_key TEXT,grid TEXT,device_id TEXT,auth_type INT,avatar TEXT,capabilities TEXT,last_register NUMERIC DEFAULT 0,pinlock_timeout INT DEFAULT 15,is_two_step_auth INT DEFAULT 0,parent_username TEXT,customer_code TEXT);");
        // key_value is NOT NULL, so a preference row always holds a value. The isNull checks in
        // the readers then only matter for rows written outside this schema.
        db.execSQL("CREATE TABLE User_Preferences ( id INTEGER PRIMARY KEY AUTOINCREMENT, key_name TEXT UNIQUE NOT NULL,key_value TEXT NOT NULL);");
        // One policy per user and type. The foreign key removes a user's policies when the Account
        // row with that username is deleted.
        db.execSQL("CREATE TABLE Policy(user TEXT, type INT, policy TEXT, PRIMARY KEY (user, type) CONSTRAINT fk_policy_user FOREIGN KEY (user) REFERENCES Account (username) ON DELETE CASCADE );");
    }

    /**
     * Called when the database is upgraded.
     *
     * Upgrades from version 1 or 2 keep the data; any other previous version
     * drops the account and preference tables and recreates the schema.
     *
     * @param db         Database handle.
     * @param oldVersion Previous database version.
     * @param newVersion New database version.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 1 and 2 fall through to break with no schema change, so their tables and rows
        // are kept as they are.
        switch (oldVersion) {
            case 1:
            case 2:
                break;
            default:
                db.execSQL("DROP TABLE IF EXISTS Account");
                db.execSQL("DROP TABLE IF EXISTS User_Preferences");
                onCreate(db);
        }
    }

    /**
     * Columns of the Account table with their positions.
     */
    public enum AccountColumn {

        /**
         * Indices must follow the column order of CREATE TABLE Account, because getIndex is passed
         * to cursor.isNull for DISPLAY_NAME and AVATAR.
         */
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
        INSERTED_TIMESTAMP(15, "insert_timestamp"),
        CUSTOMER_CODE(16, "customer_code");
        private final int index;
        private final String columnName;
        AccountColumn(int index, String columnName) {
            this.index = index;
            this.columnName = columnName;
        }
        public int getIndex() { return index; }
        public String getColumnName() {
            return columnName;
        }
        @Override
        public String toString() {
            return columnName;
        }
    }
}
