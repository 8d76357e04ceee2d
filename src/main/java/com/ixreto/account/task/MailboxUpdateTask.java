/*
 * Asks the delegate account service to remove the given delegate accounts and forwards the
 * service's status to the task callback. doInBackground only registers RemoveCallback and sends
 * the request, tagged with this task's instance id. The removal status reaches the listener later
 * through RemoveCallback, which unregisters itself first.
 */
package com.ixreto.account.task;

import android.content.Context;
import android.os.Messenger;

import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.service.client.RemoveDelegateAccountClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Remove delegate account Async task.
 */
public class MailboxUpdateTask extends AsyncTaskBase<Void, Void> {

    private Context context;
    private ArrayList<Entity> delegateAccounts;
    private Entity account;

    private RemoveDelegateAccountClient serviceClient;
    private RemoveCallback callback;

    /**
     * Constructor for setting the delegate account task.
     */
    public MailboxUpdateTask(final Context context, final Messenger service, final ArrayList<Entity> accounts) {
        // store is already set because the implicit super() runs the base constructor, which
        // fetches the AuthRegistry instance; the account is read once, here.
        this.account = store.getAccount();
        this.context = context;
        this.delegateAccounts = accounts;
        this.serviceClient = new RemoveDelegateAccountClient(service);
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        Map<String, Boolean> databases = new HashMap<>();
        databases.put("ixretoUserAccount.db", Boolean.TRUE);
        return databases;
    }

    @Override
    public Entity getAccount() {
        return account;
    }

    @Override
    protected Void doInBackground(Object... params) {
        callback = new RemoveCallback(serviceClient, listener);
        serviceClient.addCallback(callback);

        // The id has the form task name, underscore, nanoTime, for example
        // RemoveDelegateAccountTask_123456789. onPostExecute is not overridden, so the base class
        // also sends status 0 with a null result to the listener when this returns.
        serviceClient.removeDelegateAccounts(delegateAccounts, getInstanceId());

        return null;
    }

    @Override
    public String getTaskName() {
        return "RemoveDelegateAccountTask";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 1; // we will only try this once
    }

    /**
     * Remove delegate account callback.
     */
    private class RemoveCallback implements RemoveDelegateAccountClient.RemoveDelegateAccountCallback {

        private RemoveDelegateAccountClient client;
        private TaskCallback2<Void, Void> listener;
        private MailboxUpdateTask task;

        /**
         * Forwards the removal status to the task callback.
         */
        private RemoveCallback(final RemoveDelegateAccountClient client, final TaskCallback2<Void, Void> listener) {
            this.task = MailboxUpdateTask.this;
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onResult(final int status) {
            if (null != client) {
                client.removeCallback(this);
                client = null;
            }

            if (!task.isCancelled() && null != listener) {
                task = null;
                listener.onResult(status, null);
            } else {
                task = null;
            }
            listener = null;
        }
    }
}
