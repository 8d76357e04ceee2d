/*
 * Loads the stored account settings and, when they name a non-empty default user, asks the account
 * list service for that user's accounts. The task's status decides who answers. 0 means the
 * request went out, and LoadCallback later passes the settings and the account list to the
 * listener. Any other status makes onPostExecute unregister the callback and report the settings
 * alone through the base class. release() unregisters the callback from the client and is what
 * abort() calls after cancelling.
 */
package com.ixreto.account.task;

import android.content.Context;
import android.os.Messenger;
import android.util.Pair;

import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.service.client.ReadAccountListClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

/**
 * Load minimal application state.
 */
public class LoadMinimalStateTask extends AsyncTaskBase<Void, Pair<AccountSettings, Collection<Entity>>> {

    /**
     * Set only when the account list request is sent; release() needs it to unregister from the
     * client.
     */
    private LoadCallback loadCallback;

    private Context context;
    private ReadAccountListClient serviceClient;
    private AccountSettings account;

    /**
     * Constructor for minimal state loading task.
     *
     * @param context application context
     */
    public LoadMinimalStateTask(Context context, Messenger service) {
        super();
        this.context = context;
        this.serviceClient = new ReadAccountListClient(service);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        final Map<String, Boolean> databases = new HashMap<>();
        databases.put("ixretoAccountSetting.db", Boolean.TRUE);
        return databases;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void release() {
        if (null != serviceClient) {
            if (null != loadCallback) {
                serviceClient.removeCallback(loadCallback);
            }
            serviceClient = null;
        }
        loadCallback = null;
    }

    @Override
    protected Pair<AccountSettings, Collection<Entity>> doInBackground(Object... params) {
        try {
            // load account settings
            final AccountSettingDatabase settingDb = AccountSettingDatabase.getInstance(context);
            // Status 7 is the default outcome once settings are read. It becomes 0 only when the
            // account list request has been sent, so a missing account or an empty default_user is
            // reported as 7.
            account = settingDb.loadSettings(null);
            status = 7;

            if (null != account) {
                final String owner = account.getString("default_user");
                if (null != owner && owner.length() > 0) {
                    // LoadCallback keeps the listener as it is at this moment, so setCallback has
                    // to be called before the task runs for the account list to reach anyone.
                    loadCallback = new LoadCallback(serviceClient, listener);
                    serviceClient.addCallback(loadCallback);
                    // trigger the actual load
                    serviceClient.readAccountList();
                    status = 0;
                }
            }

        } catch (final SQLiteException e) {
            logger.errorWithThrowable("failed to load minimal application state", logTag, e);
            // Either exception leaves status 24; if it came after the settings loaded, the
            // settings are still returned with a null account list.
            status = 24;
        } catch (final IllegalStateException e) {
            logger.errorWithThrowable("failed to load minimal application state", logTag, e);
            status = 24;
        }

        // The second element of the pair is always null here; the account list only arrives
        // through LoadCallback.
        if (null != account) {
            return new Pair<>(account, null);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final Pair<AccountSettings, Collection<Entity>> result) {
        // on success the account list callback delivers the result instead
        if (0 != status) {
            release();
            super.onPostExecute(result);
        }
        loadCallback = null;
    }

    @Override
    public Entity getAccount() {
        return null;
    }

    @Override
    public String getTaskName() {
        return "LoadMinimalApplicationStateTask";
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public int getMaxAttempts() {
        return 3;
    }

    /**
     * Callback for the account list read.
     */
    private class LoadCallback implements ReadAccountListClient.ReadAccountListCallback {

        private ReadAccountListClient client;
        private TaskCallback2<Void, Pair<AccountSettings, Collection<Entity>>> listener;
        private LoadMinimalStateTask task;

        /**
         * Forwards the account list, together with the loaded settings, to the task callback.
         */
        private LoadCallback(final ReadAccountListClient client, final TaskCallback2<Void, Pair<AccountSettings, Collection<Entity>>> listener) {
            this.task = LoadMinimalStateTask.this;
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onResult(final int status, final Collection<Entity> accounts) {
            if (null != client) {
                client.removeCallback(this);
                client = null;
            }

            if (!task.isCancelled() && null != listener) {
                task = null;
                listener.onResult(status, new Pair<>(account, accounts));
            } else {
                task = null;
            }
            listener = null;
        }
    }
}
