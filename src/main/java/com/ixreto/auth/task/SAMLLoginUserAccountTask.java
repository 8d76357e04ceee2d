/*
 * Each task holds one client and one listener. doInBackground adds the listener and then starts
 * the login with the token. A zero status keeps the listener for the reply. Any other status makes
 * onPostExecute remove it and complete through the base class.
 */
package com.ixreto.auth.task;

import android.app.Activity;
import android.os.Messenger;
import android.util.Pair;

import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.msa.v3.service.client.SAMLLoginAccountClient;

import java.util.Map;

/**
 * Logs the account in with a SAML token through SAMLLoginAccountClient. The account and any challenge
 * arrive as a Pair through SAMLLoginCallback.
 */
public final class SAMLLoginUserAccountTask extends BaseActivityTask<Void, Pair<Entity, Challenge>> {

    private final Entity account;
    /**
     * The token goes to the client with the login request. The task keeps its own reference
     * because it is passed at both registration and send.
     */
    private String token;

    private SAMLLoginAccountClient service;

    private SAMLLoginCallback samlLoginCallback;


    public SAMLLoginUserAccountTask(Activity activity, Messenger messenger, Entity account, String token) {
        super(activity);
        this.account = account;
        this.token = token;
        // The client is created at construction and dropped by release(), so each task instance
        // can attempt one login.
        this.service = new SAMLLoginAccountClient(messenger);
    }

    @Override
    public Entity getAccount() {
        return account;
    }

    @Override
    protected void release() {
        if (service != null) {
            if (samlLoginCallback != null) {
                // This client uses addListener and removeListener, not the addCallback and
                // removeCallback pair used by the other client classes.
                service.removeListener(samlLoginCallback);
            }
            service = null;
        }
        samlLoginCallback = null;
    }

    @Override
    protected Pair<Entity, Challenge> doInBackground(Object... objects) {
        if (!isCancelled()) {
            // The 7 stands when the account is null or its key is empty, and onPostExecute then
            // treats it as a failure.
            status = 7;
            if (account != null) {
                String host = account.getKey();
                if (host != null && host.length() > 0) {
                    // The token is handed to the listener's constructor, but only the owner,
                    // client and base class listener are kept by it.
                    samlLoginCallback = new SAMLLoginCallback(this, service, token, listener);
                    service.addListener(samlLoginCallback);
                    status = service.loginAccount(account, token, getInstanceId());
                }
            }
        }

        // Always null. The Pair is built in the listener from the client's reply.
        return null;
    }

    @Override
    protected void onPostExecute(Pair<Entity, Challenge> entity) {
        // Zero means the login request is outstanding, so the listener stays registered until its
        // onResult removes it.
        if (status != 0) {
            release();
            super.onPostExecute(entity);
        }
        samlLoginCallback = null;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public String getTaskName() {
        return "SAMLLoginUserAccountTask";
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

    private static class SAMLLoginCallback implements SAMLLoginAccountClient.LoginAccountListener {
        private SAMLLoginUserAccountTask owner;
        private SAMLLoginAccountClient service;
        private TaskCallback2<Void, Pair<Entity, Challenge>> callback;

        @Override
        public void onResult(int status, Entity account, Challenge challenge) {
            // The listener unregisters itself before anything else, so a cancelled task still
            // stops receiving replies.
            if (service != null) {
                service.removeListener(this);
                service = null;
            }

            // The task is checked before forwarding, and its reference is cleared on both
            // branches, so a cancelled login's account and challenge are never delivered.
            if (!owner.isCancelled() && callback != null) {
                owner = null;
                callback.onResult(status, new Pair<Entity, Challenge>(account, challenge));
            } else {
                owner = null;
            }
            callback = null;
        }

        private SAMLLoginCallback(SAMLLoginUserAccountTask owner, SAMLLoginAccountClient service, String token, TaskCallback2 callback) {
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
