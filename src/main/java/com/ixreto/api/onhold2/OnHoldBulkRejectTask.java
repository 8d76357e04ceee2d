/*
 * Rejects a batch of on-hold messages and can also add their senders to the blocked list, as one
 * background task. The constructor decides up front which of the two steps will run. A message
 * container is built only when message ids are given, and a sender request only when blocking is
 * enabled for the account and allowed for the chosen scope. doInBackground runs the reject step
 * and then, while the status is still zero, the block step, returning the ids it handled. The
 * retry copy reuses the captured session, message and request.
 */
package com.ixreto.api.onhold2;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.account.AccountSettings;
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

public final class OnHoldBulkRejectTask extends BaseActivityTask<Void, Set<String>> {

    private final OnHoldMessage message;

    private final Pair<Entity, CredentialSession> session;

    private final JSONAddManagedSenderRequest request;


    public OnHoldBulkRejectTask(Activity parent, JSONAddManagedSenderRequest.EManagementScope scope, Set<String> guids, Set<String> senders) {
        super(parent);

        // The session pair is captured once and handed to retries unchanged; its second element is
        // the account both steps use.
        session = store.getSessionPair();

        // A null or empty id set leaves message null, which skips the reject call and makes the
        // task result null.
        if (guids == null || guids.isEmpty()) {
            message = null;
        } else {
            message = new OnHoldMessage();
            message.addMessageIds(guids);
        }

        AccountSettings settings = null;
        if (session != null && session.second != null && session.second.getKey() != null && session.second.getKey().length() > 0) {
            // Settings are looked up by the lowercased key, so keys that differ only in case reach
            // the same entry.
            String lowerKey = session.second.getKey().toLowerCase();
            settings = store.getAccountSettings().get(lowerKey);
        }
        // A default settings object is used when there is no usable key or no entry, so the
        // isEnabled call below always has a receiver.
        if (settings == null) {
            settings = new AccountSettings(null);
        }
        boolean allowBlockAddress = store.isAllowed("Gateway.Block.Address");
        boolean allowBlockDomain = store.isAllowed("Gateway.Block.Domain");
        // Blocking needs both the account setting and the permission that matches the scope. An
        // address scope checks the address permission, a domain scope checks the domain
        // permission, and any other scope turns blocking off.
        boolean alowBlockSender = settings.isEnabled("Gateway.Block.ManagedSenders") && ((JSONAddManagedSenderRequest.EManagementScope.EEmailAddress == scope && allowBlockAddress) || (JSONAddManagedSenderRequest.EManagementScope.EEMailDomain == scope && allowBlockDomain));
        if (alowBlockSender && senders != null && !senders.isEmpty()) {
            request = new JSONAddManagedSenderRequest();
            request.addManagedSenderSet(scope, senders, EManagedSenderType.EBLOCKED);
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
                    status = api.rejectWithoutNotification(getActivity(), session.second, message, getInstanceId());
                }
            }

            // With no usable account the status is already nonzero, so the block step is skipped.
            // With no message ids the reject call is skipped, but a zero status still lets the
            // sender request run.
            if (!isCancelled() && status == 0) {
                if (request != null) {
                    ManagedSenderHandler senderHandler = new ManagedSenderHandler();
                    status = senderHandler.addSenderEntries(getActivity(), session, request, getInstanceId());
                }
            }
        }

        return message != null ? message.getMessageIds() : null;
    }


    private OnHoldBulkRejectTask(Activity parent, Pair<Entity, CredentialSession> session1, OnHoldMessage msg, JSONAddManagedSenderRequest senderRequest, String opID) {
        super(parent, opID);
        session = session1;
        message = msg;
        request = senderRequest;
    }

    @Override
    public final BaseActivityTask<Void, Set<String>> copyForRetry() {
        return new OnHoldBulkRejectTask(getActivity(), session, message, request, getInstanceId());
    }

    @Override
    public String getTaskName() {
        return "OnHoldBulkRejectApiCallTask";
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
