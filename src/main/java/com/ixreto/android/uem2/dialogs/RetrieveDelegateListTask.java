/*
 * Requests the delegate accounts of the current account and passes the answer back through a
 * callback instead of the task's own result. The constructor reads the account from the task's
 * store and builds a DelegateAccountListClient on the given messenger. doInBackground registers a
 * DelegateListCallback on that client, sends the request and always returns null. onPostExecute
 * reports a null result only when the request could not be sent. release unregisters the callback
 * if it is still held.
 */
package com.ixreto.android.uem2.dialogs;

import android.app.Activity;
import android.os.Messenger;

import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.service.client.DelegateAccountListClient;

import java.util.Collection;
import java.util.Map;

public final class RetrieveDelegateListTask extends BaseActivityTask<Void, Collection<Entity>> {
    /**
     * Kept so that a retry copy can build its own client on the same messenger.
     */
    private final Messenger messenger;
    private DelegateAccountListClient serviceClient;
    private final Entity delegate;
    /**
     * Callback registered with serviceClient. release uses it to unregister the callback, and
     * onPostExecute clears it.
     */
    private DelegateListCallback listener;

    public RetrieveDelegateListTask(Activity activity, Messenger messenger) {
        super(activity);

        this.delegate = store.getAccount();

        this.messenger = messenger;
        serviceClient = new DelegateAccountListClient(messenger);
    }

    @Override
    public Entity getAccount() {
        return delegate;
    }

    @Override
    protected void release() {
        // Safe to call more than once, because the client reference is nulled on the first call.
        if (serviceClient != null) {
            if (listener != null) {
                serviceClient.removeCallback(listener);
            }
            serviceClient = null;
        }
        listener = null;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public String getTaskName() {
        return "RetrieveDelegateListTask";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 1;
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }

    @Override
    public final BaseActivityTask<Void, Collection<Entity>> copyForRetry() {
        // The copy keeps the same account and instance id, and builds a new client instead of
        // sharing this one.
        return new RetrieveDelegateListTask(getActivity(), delegate, messenger, getInstanceId());
    }

    @Override
    protected Collection<Entity> doInBackground(Object... params) {

        if (!isCancelled()) {
            // Status starts at 7. If the account is missing or its key is empty, the status stays
            // non-zero and onPostExecute reports a null result. The status is replaced only when
            // the request is actually sent.
            status = 7;

            if (delegate != null) {
                String key = delegate.getKey();
                if (key != null && key.length() > 0) {
                    // The delegate list is delivered asynchronously through the listener.
                    listener = new DelegateListCallback(this, serviceClient, super.listener);
                    serviceClient.addCallback(listener);
                    // The client's return value becomes the status. A value of 0 means the request
                    // went out and the list will arrive through the callback. Any other value is
                    // handled as a failure in onPostExecute.
                    status = serviceClient.getDelegateAccounts(delegate, getInstanceId());
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Collection<Entity> result) {
        // On status 0 the base completion is skipped, because the callback delivers the result.
        // Otherwise the callback is unregistered and the base is given null.
        if (status != 0) {
            release();
            super.onPostExecute(null);
        }
        // The field is cleared in both branches. After that, release no longer unregisters the
        // callback; on success the callback removes itself when its result arrives.
        listener = null;
    }


    private RetrieveDelegateListTask(Activity activity, Entity delegate, Messenger messenger, String taskKey) {
        super(activity, taskKey);

        this.messenger = messenger;
        this.delegate = delegate;

        serviceClient = new DelegateAccountListClient(messenger);
    }

    /**
     * Forwards a single delegate-list answer to the base task's callback.
     */
    private static class DelegateListCallback implements DelegateAccountListClient.DelegateAccountListCallback {
        private RetrieveDelegateListTask task;
        private DelegateAccountListClient serviceClient;
        private TaskCallback2<Void, Collection<Entity>> callback;

        private DelegateListCallback(RetrieveDelegateListTask task, DelegateAccountListClient serviceClient, TaskCallback2<Void, Collection<Entity>> callback) {
            this.task = task;
            this.serviceClient = serviceClient;
            this.callback = callback;
        }

        @Override
        public void onResult(int resultCode, Collection<Entity> result) {
            // Unregisters itself first, so the client holds no reference to it after the first
            // result.
            if (serviceClient != null) {
                serviceClient.removeCallback(this);
                serviceClient = null;
            }

            // The result is dropped if the task was cancelled or the callback is gone. In every
            // case the references to task and callback are cleared.
            if (!task.isCancelled() && callback != null) {
                task = null;
                callback.onResult(resultCode, result);
            }
            else {
                task = null;
            }
            callback = null;
        }
    }
}
