/*
 * Adds one email address to the trusted senders of the account session captured at construction,
 * using the session store's sender operations. The outcome goes into the inherited status field.
 * The task allows one attempt and requires binding. copyForRetry builds an identical task that
 * reuses the same principal, address and instance id.
 */
package com.ixreto.trustedsender.task;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;

import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.Map;

/**
 * Adds a sender to the trusted senders.
 */
public final class AddTrustedSenderTask extends BaseActivityTask<Void, Void> {

    private final String senderEmail;
    private final Pair<Entity, CredentialSession> principal;

    public AddTrustedSenderTask(Activity activity, String senderEmail) {
        // The session pair is read from AuthRegistry only here; runs and retries keep using it
        // even if the registry later changes.
        this(activity, AuthRegistry.getInstance().getSessionPair(), senderEmail, null);
    }

    @Override
    public Entity getAccount() {
        return (principal == null) ? null : principal.second;
    }

    @Override
    public int getMaxAttempts() {
        return 1;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getTaskName() {
        return "AddTrustedSenderTask";
    }

    @Override
    public final BaseActivityTask<Void, Void> copyForRetry() {
        // The current instance id becomes the copy's tag, which the private constructor hands to
        // the base class.
        return new AddTrustedSenderTask(getActivity(), this.principal, this.senderEmail, getInstanceId());
    }

    @Override
    protected Void doInBackground(Object... params) {
        // A cancelled task does nothing and leaves status untouched.
        if (!this.isCancelled()) {
            // Status 7 is set when there is no principal or its session key is null or empty, and
            // no request is sent.
            if (principal == null || principal.second == null || principal.second.getKey() == null || principal.second.getKey().length() <= 0) {
                logger.error("failed to get current principal account", logTag + " - doInBackground");
                status = 7;
                return null;
            }

            // A null or empty address skips the request, so status keeps whatever value it held
            // before.
            if (!TextUtils.isEmpty(senderEmail)) {
                AuthManager am = AuthManager.getInstance();
                status = am.getSession().newStore().getSenderOperations().addTrustedSender(getActivity(), principal, senderEmail, getInstanceId());
            }
        }
        return null;
    }

    private AddTrustedSenderTask(Activity activity, Pair<Entity, CredentialSession> principal, String senderEmail, String tag) {
        super(activity, tag);
        this.principal = principal;
        this.senderEmail = senderEmail;
    }
}
