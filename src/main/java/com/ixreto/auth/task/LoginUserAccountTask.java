/*
 * Logs an account in through a LoginAccountClient on a Messenger, and delivers the account and any
 * challenge as a Pair. doInBackground registers a LoginCallback and starts the login. A zero
 * status leaves the result to the callback. Any other status makes onPostExecute release the
 * registration and complete through the base class with a null result. The task and the callback
 * share the client and each unregisters the callback from it.
 */
package com.ixreto.auth.task;

import android.app.Activity;
import android.os.Messenger;
import android.util.Pair;

import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.msa.v3.service.client.LoginAccountClient;

import java.util.Map;

public final class LoginUserAccountTask extends BaseActivityTask<Void, Pair<Entity, Challenge>> {

    private final Entity account;

    private LoginAccountClient service;

    private LoginCallback loginCallback;


    public LoginUserAccountTask(Activity activity, Messenger messenger, Entity account) {
        super(activity);
        this.account = account;
        // The client is created at construction. release() nulls it, so the task cannot log in
        // again after releasing.
        this.service = new LoginAccountClient(messenger);
    }

    @Override
    public Entity getAccount() {
        return account;
    }

    @Override
    protected void release() {
        if (service != null) {
            if (loginCallback != null) {
                service.removeCallback(loginCallback);
            }
            service = null;
        }
        loginCallback = null;
    }

    @Override
    protected Pair<Entity, Challenge> doInBackground(Object... objects) {
        if (!isCancelled()) {
            // Status 7 stands until the login call replaces it, so a null account or empty key is
            // treated as a failure.
            status = 7;
            if (account != null) {
                String host = account.getKey();
                if (host != null && host.length() > 0) {
                    // The callback takes the base class listener at this point, and that is the
                    // only route by which a login result reaches it.
                    loginCallback = new LoginCallback(this, service, listener);
                    service.addCallback(loginCallback);
                    status = service.loginAccount(account, getInstanceId());
                }
            }
        }

        // Null here means the result comes later through the callback, or the failure is reported
        // by status alone.
        return null;
    }

    @Override
    protected void onPostExecute(Pair<Entity, Challenge> entity) {
        // A zero status means the login is pending on the client, so the callback stays registered
        // and the base completion is skipped.
        if (status != 0) {
            release();
            super.onPostExecute(entity);
        }
        loginCallback = null;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public String getTaskName() {
        return "LoginUserAccountTask";
    }

    @Override
    public final BaseActivityTask<Void, Pair<Entity, Challenge>> copyForRetry() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 0;
    }

    private static class LoginCallback implements LoginAccountClient.LoginAccountCallback {
        private LoginUserAccountTask owner;
        private LoginAccountClient service;
        private TaskCallback2<Void, Pair<Entity, Challenge>> callback;

        @Override
        public void onResult(int status, Entity account, Challenge challenge) {
            if (service != null) {
                service.removeCallback(this);
                service = null;
            }

            // The client reports account and challenge separately. They are packed into one Pair
            // to match the task's result type, and dropped if the task was cancelled.
            if (!owner.isCancelled() && callback != null) {
                owner = null;
                callback.onResult(status, new Pair<Entity, Challenge>(account, challenge));
            } else {
                owner = null;
            }
            callback = null;
        }

        private LoginCallback(LoginUserAccountTask owner, LoginAccountClient service, TaskCallback2 callback) {
            this.owner = owner;
            this.service = service;
            this.callback = callback;
        }
    }

    @Override
    public boolean isBindingRequired() {
        return false;
    }
}
