/*
 * Releases a batch of on-hold messages and can also add their senders to the permitted list, as
 * one background task. The first constructor builds the message container only from non-empty ids.
 * It builds the sender request only for an address or domain scope that has senders, and unlike
 * blocking it checks no account setting or permission. doInBackground releases first and runs the
 * sender step only while the status stays zero, returning the message ids or null.
 */
package com.ixreto.api.onhold2;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.containers.OnHoldMessage;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.api.service.ManagedSenderHandler;
import com.ixreto.api.service.MessageApi2;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;

import java.util.Map;
import java.util.Set;

public final class OnHoldBulkReleaseTask extends BaseActivityTask<Void, Set<String>> {

    private final OnHoldMessage message;

    private final Pair<Entity, CredentialSession> session;

    private final JSONAddManagedSenderRequest request;


    public OnHoldBulkReleaseTask(Activity parent, JSONAddManagedSenderRequest.EManagementScope scope, Set<String> guids, Set<String> senders) {
        super(parent);
        // Retries do not receive this pair: the private constructor reads the store's session pair
        // again, so a retry uses whatever session the store holds at that time.
        session = store.getSessionPair();

        if (guids == null || guids.isEmpty()) {
            message = null;

        } else {
            message = new OnHoldMessage();
            message.addMessageIds(guids);
        }

        // A null scope, or any scope other than address or domain, leaves request null, so only
        // the release step can run.
        if ((JSONAddManagedSenderRequest.EManagementScope.EEmailAddress == scope || JSONAddManagedSenderRequest.EManagementScope.EEMailDomain == scope)
                && senders != null && !senders.isEmpty()) {
            request = new JSONAddManagedSenderRequest();
            request.addManagedSenderSet(scope, senders, EManagedSenderType.EPERMITTED);

        } else {
            request = null;
        }

    }


    @Override
    protected Set<String> doInBackground(Object... params) {
        if (!isCancelled()) {

            if (session == null || session.second == null || session.second.getKey() == null || session.second.getKey().length() <= 0) {
                // no usable account
                status = 7;
            } else {
                if (message != null) {
                    MessageApi2 api = new MessageApi2();
                    status = api.releaseOnHoldMessage(getActivity(), session.second, message, getInstanceId());
                }
            }

            // A failed release or a missing account leaves the status nonzero, which skips the
            // permitted-sender step.
            if (!isCancelled() && status == 0) {
                if (request != null) {
                    ManagedSenderHandler senderHandler = new ManagedSenderHandler();
                    status = senderHandler.addSenderEntries(getActivity(), session, request, getInstanceId());
                }
            }
        }

        // The ids are returned whatever the final status is.
        return message != null ? message.getMessageIds() : null;
    }


    /**
     * Takes a prepared message and request directly; either may be null, and a null one skips its
     * step.
     */
    public OnHoldBulkReleaseTask(Activity parent, OnHoldMessage msg, JSONAddManagedSenderRequest senderRequest) {
        this(parent, msg, senderRequest, null);
    }

    private OnHoldBulkReleaseTask(Activity parent, OnHoldMessage msg, JSONAddManagedSenderRequest senderRequest, String opID) {
        super(parent, opID);
        message = msg;
        request = senderRequest;
        session = store.getSessionPair();
    }

    @Override
    public final BaseActivityTask<Void, Set<String>> copyForRetry() {
        return new OnHoldBulkReleaseTask(getActivity(), message, request, getInstanceId());
    }

    @Override
    public String getTaskName() {
        return "OnHoldBulkReleaseApiCallTask";
    }

    @Override
    public int getMaxAttempts() {
        return 1;
    }

    @Override
    public int getPriority() {
        return 0;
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
    public Entity getAccount() {
        return session == null ? null : session.second;
    }
}
