/*
 * Saves a set of account settings to the settings database on a background thread, for one account
 * or, when the account is null, under the label ALL in logs. The constructor builds its own
 * AccountSettings from the caller's settings. doInBackground writes it unless the task was
 * cancelled or no settings were given. Failures set status 8, which the base class hands to the
 * callback with a null result.
 */
package com.ixreto.account.task;

import android.content.Context;

import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

/**
 * Update account setting task.
 */
public class SettingsSaveTask extends AsyncTaskBase<Void, Void> {

    private Context context;
    private final Entity account;
    private AccountSettings accountSetting;


    /**
     * Constructor for setting the account setting task.
     */
    public SettingsSaveTask(final Context context, final AccountSettings accountSetting, final Entity account) {
        this.context = context;
        this.account = account;
        // With null settings the field stays null and doInBackground saves nothing, finishing with
        // status 0.
        if (accountSetting != null) {
            //to avoid a copy by reference
            this.accountSetting = new AccountSettings(accountSetting.getSettings());
        }
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        Map<String, Boolean> databases = new HashMap<>();
        databases.put("ixretoAccountSetting.db", Boolean.TRUE);
        return databases;
    }

    @Override
    public Entity getAccount() {
        return account;
    }

    @Override
    protected Void doInBackground(Object... params) {
        // A task cancelled before it starts skips the save and keeps status 0.
        if (!isCancelled()) {
            // try to save the settings in the Db
            try {
                if (accountSetting != null) {
                    // update local database with settings
                    AccountSettingDatabase.getInstance(context).saveSettingsDefault(accountSetting, account);
                }
            } catch (SQLiteException e) {
                // The key in the message comes from account.getKey(), or ALL when no account was
                // given.
                logger.errorWithThrowable("Failed to update account setting for "
                        + (account != null ? account.getKey() : "ALL") , logTag, e);
                status = 8;
            } catch (IllegalStateException e) {
                logger.errorWithThrowable("Failed to update account setting for "
                        + (account != null ? account.getKey() : "ALL") , logTag, e);
                status = 8;
            }
        }

        return null;
    }

    @Override
    public String getTaskName() {
        return "UpdateAccountSettingTask";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 1; // we will only try this once
    }
}
