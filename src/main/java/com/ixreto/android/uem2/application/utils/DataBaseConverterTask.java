/*
 * Migrates account data stored in one of three older database formats into the current setting and
 * profile databases, then hands the migrated accounts to AddAccountListClient. The AppPreferences
 * flags in dbState decide which source format is read and which cleanup steps still apply, and
 * steps set flags as they complete. doInBackground cleans up images, deletes every other database,
 * copies global and per-account settings and starts the account sync. When that sync starts
 * without error, completion is reported from onResult instead of onPostExecute. onResult deletes
 * the source database, sets every conversion flag, updates sessions and passes the status to the
 * listener.
 */
package com.ixreto.android.uem2.application.utils;

import android.content.Context;
import android.os.Messenger;
import android.util.Log;
import android.util.Pair;

import com.ixreto.android.uem2.application.containers.Session;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.storage2.AppDirectory;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.DateTimeHelper;
import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.account.database.ImageDatabase;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.storage.AccountDatabase;
import com.ixreto.storage.AccountDatabase2;
import com.ixreto.storage.AccountDatabaseHelper;
import com.ixreto.secure.text.PlainText;
import com.ixreto.msa.v3.service.client.AddAccountListClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

public class DataBaseConverterTask extends AsyncTaskBase<Void, Void>
        implements AddAccountListClient.AddAccountListCallback {

    private final Context context;
    /**
     * Persistent conversion flags, read at each decision point, so a flag set earlier in a run
     * changes which branches later code takes.
     */
    private AppPreferences dbState;
    Messenger messenger;

    /**
     * Built around the messenger in the constructor; this task registers as its callback only just
     * before addAccountList and unregisters in onResult.
     */
    private AddAccountListClient syncClient;
    /**
     * True only when addAccountList returned 0; onPostExecute then leaves completion to onResult.
     */
    private boolean syncSucceeded;

    private ArrayList<Entity> pendingProfiles;

    public DataBaseConverterTask(Context c, Messenger msg, AppPreferences pref) {
        this.context = c;
        this.messenger = msg;
        this.dbState = pref;
        syncClient = new AddAccountListClient(msg);
    }

    /**
     * Deletes every entry in the directory above the cache directory except one named "lib"; it is
     * called from the error paths of doInBackground and onResult.
     */
    private void deleteLegacyData() {
        File cacheDir = context.getCacheDir();
        AppDirectory legacyDataDir = new AppDirectory(cacheDir.getParent());

        if (legacyDataDir.exists()) {
            String[] subdirs = legacyDataDir.list();

            for (String path : subdirs) {
                if (! path.equals("lib")) {
                    deleteRecursively(new AppDirectory(legacyDataDir, path));
                }
            }
        }
    }

    /**
     * Depth-first: children go before their directory, and the first failure returns false at
     * once, leaving the remaining entries in place; a null directory also returns false.
     */
    private static boolean deleteRecursively(AppDirectory dir) {
        if (dir != null) {
            if (dir.isDirectory()) {
                String[] files = dir.list();
                for (String file : files) {
                    boolean success = deleteRecursively(new AppDirectory(dir, file));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        }
        return false;
    }

    @Override
    public void onResult(int resultCode, ArrayList<Entity> result) {
        syncClient.setCallback((AddAccountListClient.AddAccountListCallback) null);

        // A status that is already non-zero keeps its value, so an earlier error is not replaced
        // by the client's result code.
        if (this.status == 0) {
            this.status = resultCode;
        }

        if (this.status == 0) {
            try {
                /* delete existing database */
                File dbFile = null;
                // Uses the same flag order as doInBackground, and must run before the flags are
                // set below, since once they are set ixreto_enc_api18.db would always be chosen.
                if (dbState.isEncryptionUsesKeystore()) {
                    dbFile = context.getDatabasePath("ixreto_enc_api18.db");
                } else if (dbState.isDatabaseConverted()) {
                    dbFile = context.getDatabasePath("ixreto_enc.db");
                } else {
                    dbFile = context.getDatabasePath("ixreto.db");
                }

                if (dbFile != null) {
                    if (dbFile.exists()) {
                        if (!dbFile.delete()) Log.e("DataBaseConverter", "File deletion failed");
                    }
                }
            } catch (SecurityException se) {
                // After a SecurityException the status becomes 8 and legacy data is deleted, yet
                // the conversion flags below are still set and sessions updated.
                logger.errorWithThrowable("failed to delete user settings database", logTag, se);
                this.status = 8;
                deleteLegacyData();
            }

            /* mark the database format as fully converted */
            dbState.setCachingEnabled();
            // Once converted, keystore and caching are all set, later runs of doInBackground stop
            // at its early exit.
            dbState.setEncryptionUsesKeystore();
            dbState.setDatabaseConverted();
            dbState.setRootProofFileEncryption();

            AuthRegistry authReg = AuthRegistry.getInstance();
            // Runs only on status 0, so sessions are never updated from a failed sync.
            authReg.updateSessions(result);
        }

        // The listener gets the final status on both success and failure, with no result object.
        if (listener != null) {
            listener.onResult(this.status, null);
        }
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        Map<String, Boolean> db_tables = new HashMap<String, Boolean>();
        db_tables.put("ixretoAccountSetting.db", true);
        db_tables.put("ixretoPersonProfile.db", true);
        db_tables.put("mc_image_api18.db", true);
        db_tables.put("ixretoUserAccount.db", true);
        return db_tables;
    }

    @Override
    protected Void doInBackground(Object... params) {
        /* Delete legacy images */
        try {
            /* Check flags and delete obsolete images */
            if ((! isCancelled()) &&
                    (dbState.isDatabaseConverted() &&
                            ((! dbState.isImagesIndividuallyEncrypted())
                                    || (! dbState.isEncryptionUsesKeystore())))) {
                // Reached when converted but either images are not individually encrypted or the
                // keystore is not used; the old storage ImageDatabase then drops its cached files.
                com.ixreto.storage.ImageDatabase accdbmig = com.ixreto.storage.ImageDatabase.getInstance(context);
                accdbmig.deleteCachedFiles(null); // Delete ObsoleteImageStore
            }
            /* other file encryption models */
            else if ((! isCancelled()) &&
                    ((dbState.isDatabaseConverted()) &&
                            (dbState.isImagesIndividuallyEncrypted() || dbState.isEncryptionUsesKeystore()) )
                            && (! dbState.isRootProofFileEncryption()) ) {
                // Because the first branch failed while converted is true, both image flags are
                // set here, so this branch in effect needs individual encryption, keystore and no
                // root-proof flag. Example: converted and individually encrypted without keystore
                // takes the first branch, not this one. Setting root-proof afterwards keeps the
                // reset from running again.
                ImageDatabase idb = ImageDatabase.getInstance(context);
                idb.reset();
                dbState.setRootProofFileEncryption();
            }
        } catch (SQLiteException e) {
            logger.errorWithThrowable("SQLiteException: doInBackground cannot delete all files in ObsoleteImageStore", logTag, e);
            // If cleanup throws, these two flags are set so the root-proof reset branch is not
            // entered on later runs; the conversion below still proceeds.
            dbState.setImagesIndividuallyEncrypted();
            dbState.setRootProofFileEncryption();
        } catch (IllegalStateException illegalstateException) {
            logger.errorWithThrowable("SQLiteException: doInBackground cannot delete all files in ObsoleteImageStore", logTag, illegalstateException);
            dbState.setImagesIndividuallyEncrypted();
            dbState.setRootProofFileEncryption();
        }

        // Stops here when cancelled, or when converted, keystore and caching are all set.
        if (isCancelled() || (dbState.isDatabaseConverted()
                && dbState.isEncryptionUsesKeystore()
                && dbState.isCachingEnabled())) {
            return null;
        }

        try {
            /* pick the database to convert */

            String decryption_db;

            // Keystore format first, then the converted format, then the original ixreto.db,
            // matching onResult.
            if (dbState.isEncryptionUsesKeystore()) {
                decryption_db = "ixreto_enc_api18.db";
            } else if (dbState.isDatabaseConverted()) {
                decryption_db = "ixreto_enc.db";
            } else {
                decryption_db = "ixreto.db";
            }

            /* delete existing databases, other than the one to be converted */
            for (String db_file : context.databaseList()) {
                // Every other database the app has is deleted, so only the source file survives
                // this step.
                if (db_file.equals(decryption_db)) {
                    continue;
                }

                File db_db_file = context.getDatabasePath(db_file);
                if (! db_db_file.delete()) Log.e("DataBaseConverter", "File deletion failed");
            }

            logger.info("Converting: " + decryption_db, logTag);
            File conversionFile = null;

            if (! isCancelled()) {
                // conversionFile stays null when cancelled, which also leads into the branch
                // below.
                conversionFile = context.getDatabasePath(decryption_db);
            }

            // A missing, empty or unresolved source means there is nothing to migrate, so all five
            // flags are set and no sync starts.
            if ((conversionFile == null) || (! conversionFile.exists()) || (0 >= conversionFile.length())) {
                dbState.setImagesIndividuallyEncrypted();
                dbState.setEncryptionUsesKeystore();
                dbState.setDatabaseConverted();
                dbState.setCachingEnabled();
                dbState.setRootProofFileEncryption();

            } else { /* proceed conversion if conversion file is present and not empty */

                /* pass user settings/values to AccountSettings */
                AccountSettings settings = new AccountSettings(null);

                /* Global Settings */
                Map<String, String> stringPrefs;
                // Each preference map comes from the class matching the source format:
                // AccountDatabase for keystore, AccountDatabase2 for converted,
                // AccountDatabaseHelper for the original.
                if (dbState.isEncryptionUsesKeystore()) {
                    stringPrefs = AccountDatabase.getInstance(context).getStringPreferences();
                } else if (dbState.isDatabaseConverted()) {
                    stringPrefs = AccountDatabase2.getInstance(context).getStringPreferences();
                } else {
                    stringPrefs = AccountDatabaseHelper.getInstance(context).getStringPreferences();
                }

                // default_user is copied for every format; only the keystore format also takes
                // pin_lock_code straight from the string preferences.
                if ((! isCancelled()) && stringPrefs != null && stringPrefs.size() > 0) {
                    String default_user = stringPrefs.get("default_user");
                    settings.putString("default_user", default_user);
                    if (dbState.isEncryptionUsesKeystore()) {
                        String pin_lock_code_enc = stringPrefs.get("pin_lock_code");
                        settings.putString("pin_lock_code", pin_lock_code_enc);
                    }
                }

                /* read the pin lock code from the older databases */
                if (! dbState.isEncryptionUsesKeystore()) {
                    // For the older formats the pin lock code is read separately through
                    // getPinLockCode, passed through PlainText, and its display text stored;
                    // pin_lock_code was not set above for these formats.
                    if (dbState.isDatabaseConverted()) {
                        String pin_lock_code_enc = AccountDatabase2.getInstance(context).getPinLockCode().getText();

                        PlainText plainText = new PlainText(pin_lock_code_enc);
                        settings.putString("pin_lock_code", plainText.getDisplayText());
                    } else {
                        String pin_lock_code_enc = AccountDatabaseHelper.getInstance(context).getPinLockCode().getText();

                        PlainText plainText = new PlainText(pin_lock_code_enc);
                        settings.putString("pin_lock_code", plainText.getDisplayText());
                    }
                }

                /* integer settings */
                Map<String, Integer> intPrefs;
                if (dbState.isEncryptionUsesKeystore()) {
                    intPrefs = AccountDatabase.getInstance(context).getIntPreferences();
                } else if (dbState.isDatabaseConverted()) {
                    intPrefs = AccountDatabase2.getInstance(context).getIntPreferences();
                } else {
                    intPrefs = AccountDatabaseHelper.getInstance(context).getIntPreferences();
                }

                // Missing keys get defaults: 0 for attempts, hold settings and isTablet, 1 for
                // load_images and -1 for contact sync. An empty map writes none of these keys.
                if ((! isCancelled()) && intPrefs != null && intPrefs.size() > 0) {
                    Integer pin_lock_attempts = intPrefs.get("pin_lock_attempts");
                    settings.putInt("pin_lock_attempts", pin_lock_attempts == null ? 0 : pin_lock_attempts);

                    Integer load_images = intPrefs.get("load_images");
                    settings.putInt("load_images", load_images == null ? 1 : load_images);

                    Integer on_hold_release = intPrefs.get("on_hold_release");
                    settings.putInt("on_hold_release", on_hold_release == null ? 0 : on_hold_release);

                    Integer on_hold_reject = intPrefs.get("on_hold_reject");
                    settings.putInt("on_hold_reject", on_hold_reject == null ? 0 : on_hold_reject);

                    Integer auto_saving_attach = intPrefs.get("auto_saving_attach");
                    String auto_saving_location = null;
                    // Example: attach 1 with location "/x" stores both values. Attach 1 with an
                    // empty location in non-empty string preferences becomes 0, and no location is
                    // stored. Attach 2 is kept, but its location is never stored, since only the
                    // value 1 writes it.
                    if ((auto_saving_attach == null) || (auto_saving_attach == 0)) {
                        auto_saving_attach = 0;
                    } else {
                        if ((stringPrefs != null) && (stringPrefs.size() > 0)) {
                            auto_saving_location = stringPrefs.get("auto_saving_location");
                            if ((auto_saving_location == null) || (auto_saving_location.length() <= 0)) {
                                auto_saving_attach = 0;
                            }
                        }
                    }
                    settings.putInt("auto_saving_attach", auto_saving_attach);
                    if (1 == auto_saving_attach) {
                        settings.putString("auto_saving_location", auto_saving_location);
                    }

                    Integer sync_with_local_contacts = intPrefs.get("sync_with_local_contacts");
                    settings.putInt("sync_with_local_contacts", sync_with_local_contacts == null ? -1 : sync_with_local_contacts);

                    Integer isTablet = intPrefs.get("isTablet");
                    settings.putInt("isTablet", isTablet == null ? 0 : isTablet);
                }

                /* fetch time value for when pin lock screen was displayed last */
                Map<String, Long> longPrefs;
                if (dbState.isEncryptionUsesKeystore()) {
                    longPrefs = AccountDatabase.getInstance(context).getLongPreferences();
                } else if (dbState.isDatabaseConverted()) {
                    longPrefs = AccountDatabase2.getInstance(context).getLongPreferences();
                } else {
                    longPrefs = AccountDatabaseHelper.getInstance(context).getLongPreferences();
                }

                if ((! isCancelled()) && longPrefs != null && longPrefs.size() > 0) {
                    Long lastTimePinLockScreenWasShown = longPrefs.get("lastTimePinLockScreenWasShown");
                    // A missing timestamp, or a stored -1, is saved as the string "NEVER"; any
                    // other value is formatted by DateTimeHelper.formatDate.
                    long time_value = (lastTimePinLockScreenWasShown == null) ? -1 : lastTimePinLockScreenWasShown;
                    settings.putString("lastTimePinLockScreenWasShown", (-1 != time_value)
                            ? DateTimeHelper.formatDate(time_value)
                            : "NEVER");
                }

                /* Account Settings */
                Collection<Session> sessions;
                // The original format reads accounts with loadAccounts, the newer formats with
                // getAccounts.
                if (dbState.isEncryptionUsesKeystore()) {
                    sessions = AccountDatabase.getInstance(context).getAccounts();
                } else if (dbState.isDatabaseConverted()) {
                    sessions = AccountDatabase2.getInstance(context).getAccounts();
                } else {
                    sessions = AccountDatabaseHelper.getInstance(context).loadAccounts();
                }

                if ((! isCancelled()) && sessions != null && sessions.size() > 0) {
                    /* save global settings first */
                    AccountSettingDatabase setdb = AccountSettingDatabase.getInstance(context);
                    // Global settings are saved with no entity and only inside this block, so a
                    // source without accounts writes no settings at all.
                    setdb.saveSettings(context, settings, null);

                    pendingProfiles = new ArrayList<Entity>();
                    Collection<MessageInfo> outgoingMessages = new ArrayList<>();
                    Collection<Pair<AccountSettings, Entity>> accountSettings = new ArrayList<>();
                    // Cancellation is checked before each session, so a cancelled task migrates
                    // only the sessions already read.
                    for (Iterator<Session> iterator = sessions.iterator(); (! isCancelled()) && iterator.hasNext();) {
                        Session session = iterator.next();
                        Entity entity = session.toMessageDetail();

                        /* extract session settings */
                        AccountSettings settings_in = new AccountSettings(null);
                        session.applySettings(settings_in);
                        accountSettings.add(new Pair<AccountSettings, Entity>(settings_in, entity));

                        // Each entity is cast to MailAccount just below to zero its last sync
                        // time, so every session must yield a MailAccount.
                        outgoingMessages.add(session.toOutgoingMessage());

                        /* reset the last sync time */
                        ((MailAccount) entity).setLastSync(0);

                        pendingProfiles.add(entity);
                    }

                    if (! outgoingMessages.isEmpty()) {
                        PersonProfileDatabase ppdb = PersonProfileDatabase.getInstance(context);

                        for (MessageInfo omsg : outgoingMessages) {
                            // Profiles are stored only after every session has been read, and
                            // before any per-account settings are saved.
                            ppdb.storeProfile (omsg, null, "ApplicationProfile");
                        }
                    }

                    if (! accountSettings.isEmpty()) {
                        for (Pair<AccountSettings, Entity> set : accountSettings) {
                            setdb.saveSettings(context, set.first, set.second);
                        }
                    }

                    // sessions was non-empty, so this is reached only when cancellation stopped
                    // the loop before its first pass; three flags are then set without a sync.
                    if (pendingProfiles.isEmpty()) {  /* no accounts */
                        dbState.setCachingEnabled();
                        dbState.setEncryptionUsesKeystore();
                        dbState.setDatabaseConverted();
                    } else if (! isCancelled()) {
                        syncClient.setCallback(this);
                        // A result of 0 means the request raised no synchronous error; the outcome
                        // then arrives in onResult, which makes the final flag updates.
                        this.status = syncClient.addAccountList(pendingProfiles);
                        syncSucceeded = (this.status != 0) ? false : true; /* indicate success
                                        if no synchronous error occurred */
                    }
                }
            }
        } catch (SQLiteException e) {
            // Database errors set status 8 and delete legacy data except "lib"; no flags are
            // changed here.
            this.status = 8;
            logger.errorWithThrowable("SQLiteException: Failed to upgrade accounts and settings databases", logTag, e);
            deleteLegacyData();
        } catch (IllegalStateException illegalstateexception) {
            this.status = 8;
            logger.errorWithThrowable("IllegalStateException: Failed to upgrade accounts and settings databases", logTag, illegalstateexception);
            deleteLegacyData();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // When the sync started, base completion is skipped and onResult tells the listener
        // instead; any other outcome completes through the base class now.
        if (! syncSucceeded) {
            super.onPostExecute(result);
        }
    }

    @Override
    public Entity getAccount() {
        // This task is not tied to one account, so it returns null.
        return null;
    }

    @Override
    public String getTaskName() {
        return "DataBaseConverterAsyncTask";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 3;
    }
}
