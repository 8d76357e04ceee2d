/*
 * Sends an answer to an authentication challenge for one account through an
 * AuthenticationChallengeClient built on the given Messenger. doInBackground registers a
 * ChallengeCallback on the client and then sends the account, token and instance id. A zero status
 * from the send leaves the result to the callback. Any other status makes onPostExecute unregister
 * the callback and finish through the base class. The task and the callback share the client, and
 * each removes the callback from it when it is done.
 */
package com.ixreto.auth.task;

import android.app.Activity;
import android.os.Messenger;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.msa.v3.service.client.AuthenticationChallengeClient;

import java.util.Map;

public final class AuthenticationChallengeTask extends BaseActivityTask<Void, Entity> {

    private final Entity account;

    private final String token;

    private AuthenticationChallengeClient service;

    private ChallengeCallback challengeCallback;

    public AuthenticationChallengeTask(Activity activity, Messenger messenger, Entity account, String token) {
        super(activity);
        this.account = account;
        this.token = token;
        // The client is built once per task, and release() nulls it, so a released task has no
        // client left to send through.
        this.service = new AuthenticationChallengeClient(messenger);
    }

    @Override
    public Entity getAccount() {
        return account;
    }

    @Override
    protected void release() {
        if (service != null) {
            if (challengeCallback != null) {
                service.removeCallback(challengeCallback);
            }
            service = null;
        }
        challengeCallback = null;
    }

    @Override
    protected Entity doInBackground(Object... objects) {
        if (!isCancelled()) {
            // Status 7 is preset so that a null account or an empty key leaves a non-zero status,
            // which sends onPostExecute down the release-and-finish path instead of waiting for a
            // callback.
            status = 7;
            if (account != null) {
                String host = account.getKey();
                if (host != null && host.length() > 0) {
                    // The base class listener is captured now. Replies reach it only through this
                    // callback, and only while the task is not cancelled.
                    challengeCallback = new ChallengeCallback(this, service, listener);
                    service.addCallback(challengeCallback);
                    status = service.sendAuthenticationChallengeAnswer(account, token, getInstanceId());
                }
            }
        }

        return account;
    }

    @Override
    protected void onPostExecute(Entity entity) {
        // A zero status means the answer went out and the reply will come through
        // ChallengeCallback.onResult, so the registration is kept and the base completion is
        // skipped.
        if (status != 0) {
            release();
            super.onPostExecute(entity);
        }
        // Clearing the field does not unregister anything: the client keeps the callback until its
        // onResult removes it.
        challengeCallback = null;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public String getTaskName() {
        return "AuthenticationChallengeTask";
    }

    @Override
    public final BaseActivityTask<Void, Entity> copyForRetry() {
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

    private static class ChallengeCallback implements AuthenticationChallengeClient.AuthenticationChallengeCallback {
        private AuthenticationChallengeTask owner;
        private AuthenticationChallengeClient service;
        private TaskCallback2<Void, Entity> callback;

        @Override
        public void onResult(int status, Entity account) {
            // Unregistering comes first, so the client drops this instance even when the task was
            // cancelled and the result is discarded.
            if (service != null) {
                service.removeCallback(this);
                service = null;
            }

            // The owner reference is cleared on both branches, so after one result the callback no
            // longer holds the task.
            if (!owner.isCancelled() && callback != null) {
                owner = null;
                callback.onResult(status, account);
            } else {
                owner = null;
            }
            callback = null;
        }

        private ChallengeCallback(AuthenticationChallengeTask owner, AuthenticationChallengeClient service, TaskCallback2 callback) {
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
