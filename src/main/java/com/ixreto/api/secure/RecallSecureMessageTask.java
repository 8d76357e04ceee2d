/*
 * Recalls a sent secure message, as a one-attempt background task that calls the attachment
 * operations of a new store from the current auth session. It follows the same order as the expiry
 * task. A null account gets a nonzero status, and the operations are called only while the status
 * is zero.
 */
package com.ixreto.api.secure;

import android.app.Activity;

import com.ixreto.auth.AuthManager;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.sdk.core.auth.operations.AttachmentOperations;

import java.util.Map;

public final class RecallSecureMessageTask extends BaseActivityTask<Void, Void> {

    private final String messageId;

    private final CredentialSession account;


    public RecallSecureMessageTask(Activity parent, CredentialSession acc, String messageID) {
        this(parent, acc, messageID, null);
    }

    /**
     * The retry copy comes through this constructor and keeps the account, message id and instance
     * id of the first attempt.
     */
    private RecallSecureMessageTask(Activity parent, CredentialSession acc, String messageID, String opID) {
        super(parent, opID);
        messageId = messageID;
        account = acc;
    }


    @Override
    public final BaseActivityTask<Void, Void> copyForRetry() {
        return new RecallSecureMessageTask(getActivity(), account, messageId, getInstanceId());
    }

    @Override
    protected Void doInBackground(Object... params) {
        if (!isCancelled()) {

            AttachmentOperations operations = null;

            // Only null is checked here; unlike the connection check, an account with an empty key
            // still reaches the recall call.
            if (account == null) {
                logger.error("Account is ull", logTag + " - doInBackground");
                operations = null;
                status = 7;
            } else {
                operations = AuthManager.getInstance().getSession().newStore().getAttachmentOperations();
            }

            if (status == 0 && operations != null) {
                // The status returned by the recall replaces the zero it held, and the task result
                // stays null.
                status = operations.recallSecureMessage(getActivity(), account, messageId, getInstanceId());
            }

        }
        return null;
    }

    @Override
    public String getTaskName() {
        return "RecallSecureMessageApiCallTask";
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
        return account;
    }
}
