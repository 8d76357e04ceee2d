/*
 * Stores per-account policy objects as JSON strings in one encrypted SQLCipher table, keyed by
 * owner email and a numeric policy type. getInstance builds a single shared instance, which opens
 * the database in its constructor and throws if that fails. closeInstance closes that instance and
 * clears the slot, so the next getInstance reopens the file. Each policy kind has a getter and a
 * saver. The getter reads the one row for its (email, type) pair and falls back to a
 * default-constructed policy when the row is missing, the account has no username, or reading or
 * parsing fails. The saver upserts that row with replace, while deletePolicy removes every type
 * for an account and resetTable drops and recreates the whole table.
 */
package com.ixreto.account.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonSyntaxException;
import com.ixreto.android.uem2.application.utils.DocumentConversionPolicy;
import com.ixreto.android.uem2.application.utils.PolicyContext;
import com.ixreto.android.uem2.application.utils.SecureMessagePolicies;
import com.ixreto.android.uem2.application.utils.StationaryPolicies;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.cache.search.AccountNameResolver;
import com.ixreto.db.cipher.CursorValues;
import com.ixreto.db.cipher.DatabaseOpener;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Open helper whose version number, 3, drives onCreate and onUpgrade; the one open handle is kept
 * in database and used for every read and write.
 */
public class PolicyDatabase extends SQLiteOpenHelper {

    /**
     * Null until the first getInstance call with a non-null context, and null again after
     * closeInstance.
     */
    private static PolicyDatabase instance;
    private final String logTag = "ANDROID_M_b_7";
    private SQLiteDatabase database;
    private Logger logger = LogManager.getLogger();
    /**
     * Handed to every SecureMessagePolicies built here, both when parsed from a row and when a
     * default is made.
     */
    private final PolicyContext settings;
    private Context appContext;
    /**
     * Projection shared by all three getters, since only the JSON column is ever read.
     */
    private static final String[] stringValueColumns = new String[] {"stringValue"};

    /**
     * Returns null when no instance exists and context is null; once an instance exists, later
     * contexts are ignored.
     */
    public static PolicyDatabase getInstance(Context context) {
        if (instance == null && context != null) {
            // The application context is kept rather than the caller's, so the static field does
            // not hold on to a short-lived context.
            instance = new PolicyDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private PolicyDatabase(Context context) {

        super(context,
                "ixretoPolicy.db",
                null,
                3,
                new SQLiteDatabaseHook(){
                    @Override
                    public void preKey(SQLiteDatabase database) {
                        // Runs before the key is applied, so SQLCipher derives the key with this
                        // iteration count; changing it would stop existing files opening with the
                        // same password.
                        database.rawExecSQL("PRAGMA kdf_iter = 4000");
                    }
                    @Override
                    public void postKey(SQLiteDatabase database) {

                    }
                }
        );

        // Must be set before the open below, because opening can run onUpgrade, which reads
        // appContext to reach the key store.
        appContext = context.getApplicationContext();

        // Opening here can run onCreate or onUpgrade before the constructor returns; settings is
        // assigned only afterwards.
        database = DatabaseOpener.openDatabase(appContext, this, "ixretoPolicy.db", logger, logTag );
        if (database == null) {
            // Failing here lets every other method use database without a null check.
            throw new IllegalStateException("database ixretoPolicy.db opening failed");
        }
        logger.debug("database path " + database.getPath(), logTag);
        settings = new PolicyContext(context);
    }

    private static void createSchema(SQLiteDatabase db) {
        // Dropping first makes this a full reset, so resetTable and the non-rekey upgrade path
        // both discard all stored policies.
        db.execSQL("DROP TABLE IF EXISTS Policy");

        // The composite primary key allows at most one row per account and type, and the save
        // methods' replace calls rely on it to overwrite rather than duplicate.
        db.execSQL("CREATE TABLE IF NOT EXISTS Policy"
                + " (ownerEmail TEXT NOT NULL, "
                + "type INT, "
                + "stringValue TEXT, "
                + "PRIMARY KEY (ownerEmail, type));");
    }

    //Send invite generic policies - 0
    //Stationary policies - 1
    //Document conversion policies - 2

    public void deletePolicy(Entity account) {
        // Only mail accounts are handled; null and other entity kinds are ignored without any
        // action.
        if (account != null && account instanceof MailAccount) {
            // Rows are matched only when getKey equals the username that
            // AccountNameResolver.getUsername gave when the savers stored them.
            String email = account.getKey();
            if (email.length() > 0) {
                // No type filter, so all three policy kinds for the account go in one statement.
                database.delete(
                        "Policy",
                        "ownerEmail = ?",
                        new String[]{email}
                );
            }
        }
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.debug("onUpgrade old " + oldVersion + " new " + newVersion, logTag);
        // Files at versions 1 and 2 keep their rows and only switch to a new key, while any other
        // older version gets a fresh, empty table.
        if (oldVersion == 1 || oldVersion == 2) {
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(appContext);
            char[] passwordChars = keyStoreManager.getDatabaseKey();
            String password = String.valueOf(passwordChars);
            String rekey = String.format( "PRAGMA rekey = \"%s\";",Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
            db.rawExecSQL(rekey);
            // Clears the key characters once the rekey statement has run.
            keyStoreManager.wipe(passwordChars);
            logger.debug("database password switched to new secured encryption", logTag);

        } else {
            createSchema(db);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSchema(db);
    }

    /**
     * Erases the policies of every account on the already open handle, leaving an empty table.
     */
    public void resetTable() {
        createSchema(database);
    }

    /*****************************************************************
     *
     *        Secure Message Policy Table interface functions
     *
     ****************************************************************/
    //Send invite generic policies
    public SecureMessagePolicies getSecurePolicy(Entity account) {

        // Stays null on a missing row or any caught failure, which leads to the default below.
        SecureMessagePolicies returnResult = null;

        String emailAddress = AccountNameResolver.getUsername(account);

        if(emailAddress != null && emailAddress.length() > 0) {

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Policy");

            // The type is bound as text; SQLite applies the INT column's affinity, so "0" matches
            // rows stored with the integer 0.
            String[] queryArgs = new String[] {emailAddress, "0"};

            Cursor c = null;

            try {
                c = qb.query(database, stringValueColumns, "ownerEmail = ? AND type = ?", queryArgs, null, null, null);

                if(c != null && c.moveToFirst()) {
                    // A NULL stringValue becomes an empty string before parsing; a malformed value
                    // throws JsonSyntaxException, which is caught below so the default is
                    // returned.
                    returnResult = new SecureMessagePolicies(CursorValues.getStringOrDefault(c, "stringValue", ""), settings);
                }

            } catch (JsonSyntaxException jsonException) {
                logger.errorWithThrowable("Unable de-serialise secure message policy json string from database", logTag, jsonException);
            } catch (SQLiteException sqlException) {
                logger.errorWithThrowable("Unable to read secure message policy for " + emailAddress, logTag, sqlException);
            } catch (IllegalStateException stateException) {
                logger.errorWithThrowable("Unable to read secure message policy for " + emailAddress, logTag, stateException);
            } finally {
                // Runs on every path, including after a caught exception, so no cursor is left
                // open.
                if (c != null) {
                    c.close();
                }
            }
        }

        if (returnResult == null) {
            // The default uses the same settings, so callers never receive null.
            returnResult = new SecureMessagePolicies(settings);
        }

        return returnResult;
    }

    public void saveSecurePolicy(Entity account, SecureMessagePolicies policy){
        // A null policy or an account without a username makes the save do nothing.
        if(policy != null) {
            String emailAddress = AccountNameResolver.getUsername(account);
            if (emailAddress != null && emailAddress.length() > 0) {
                ContentValues values = new ContentValues();
                values.put("ownerEmail", emailAddress);
                values.put("type", 0);
                values.put("stringValue", policy.toJson());
                // On a key conflict, replace deletes the existing row for this email and type and
                // inserts the new one, so each save overwrites the previous JSON.
                database.replace("Policy", null, values);
            }
        }
    }

    /*****************************************************************
     *
     *        Stationery Policy Table interface functions
     *
     ****************************************************************/
    public StationaryPolicies getStationeryPolicy(Entity account) {

        StationaryPolicies returnResult = null;

        // Same lookup as getSecurePolicy but with type 1, and the parsed policy takes no settings.
        String emailAddress = AccountNameResolver.getUsername(account);

        if (emailAddress != null && emailAddress.length() > 0) {

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Policy");

            String[] queryArgs = new String[] {emailAddress, "1"};

            Cursor c = null;

            try {
                c = qb.query(database, stringValueColumns, "ownerEmail = ? AND type = ?", queryArgs, null, null, null);

                if (c != null && c.moveToFirst()) {
                    returnResult = new StationaryPolicies(CursorValues.getStringOrDefault(c, "stringValue", ""));
                }

            } catch (JsonSyntaxException jsonException) {
                logger.errorWithThrowable("Unable de-serialise stationery policy json string from database", logTag, jsonException);
            } catch (SQLiteException sqlException) {
                logger.errorWithThrowable("Unable to read secure message policy for " + emailAddress, logTag, sqlException);
            } catch (IllegalStateException stateException) {
                logger.errorWithThrowable("Unable to read secure message policy for " + emailAddress, logTag, stateException);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        if (returnResult == null) {
            // Returned whenever nothing usable was read, so callers never receive null.
            returnResult = new StationaryPolicies();
        }

        return returnResult;
    }

    public void saveStationeryPolicy(Entity account, StationaryPolicies policy){
        if (policy != null) {
            String emailAddress = AccountNameResolver.getUsername(account);
            if (emailAddress != null && emailAddress.length() > 0) {
                ContentValues values = new ContentValues();
                values.put("ownerEmail", emailAddress);
                // Type 1 marks stationery rows; changing this number would leave rows already
                // saved unreachable by getStationeryPolicy.
                values.put("type", 1);
                values.put("stringValue", policy.toJson());
                database.replace("Policy", null, values);
            }
        }
    }

    /*****************************************************************
     *
     *        Document Conversion Policy Table interface functions
     *
     ****************************************************************/
    public DocumentConversionPolicy getConversionPolicy(Entity account) {

        DocumentConversionPolicy returnResult = null;

        String emailAddress = AccountNameResolver.getUsername(account);

        if (emailAddress != null && emailAddress.length() > 0) {

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Policy");

            // Type 2 selects the document conversion row for this account.
            String[] queryArgs = new String[] {emailAddress, "2"};

            Cursor c = null;

            try {
                c = qb.query(database, stringValueColumns, "ownerEmail = ? AND type = ?", queryArgs, null, null, null);

                if (c != null && c.moveToFirst()) {
                    // Parsing failures here fall through to the default in the same way as the
                    // other getters.
                    returnResult = new DocumentConversionPolicy(CursorValues.getStringOrDefault(c, "stringValue", ""));
                }

            } catch (JsonSyntaxException jsonException) {
                logger.errorWithThrowable("Unable de-serialise document conversion policy json string from database", logTag, jsonException);
            } catch (SQLiteException sqlException) {
                logger.errorWithThrowable("Unable to read secure message policy for " + emailAddress, logTag, sqlException);
            } catch (IllegalStateException stateException) {
                logger.errorWithThrowable("Unable to read secure message policy for " + emailAddress, logTag, stateException);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        if (returnResult == null) {
            // Returned whenever no row was found or reading failed.
            returnResult = new DocumentConversionPolicy();
        }

        return returnResult;
    }

    public void saveConversionPolicy(Entity account, DocumentConversionPolicy policy){
        if(policy != null) {
            String emailAddress = AccountNameResolver.getUsername(account);
            if (emailAddress != null && emailAddress.length() > 0) {
                ContentValues values = new ContentValues();
                values.put("ownerEmail", emailAddress);
                // Must match the "2" used by getConversionPolicy, or saved rows would never be
                // read back.
                values.put("type", 2);
                values.put("stringValue", policy.toJson());
                database.replace("Policy", null, values);
            }
        }
    }

    /**
     * Closes the helper and its database handle; the next getInstance builds a new instance and
     * reopens the file.
     */
    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

}
