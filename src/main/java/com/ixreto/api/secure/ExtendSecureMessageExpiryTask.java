/*
 * Changes the expiry date of a secure message, as a background task that calls the attachment
 * operations of a new store from the current auth session. The message id, date and account are
 * fixed at construction. They are copied into the retry task together with the instance id, and
 * only one attempt is allowed.
 */
package com.ixreto.api.secure;

import android.app.Activity;

import com.ixreto.auth.AuthManager;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.sdk.core.auth.operations.AttachmentOperations;

import java.util.Map;

public final class ExtendSecureMessageExpiryTask extends BaseActivityTask<Void, Void> {

    private final String messageId;

    private final CredentialSession account;

    private final String newExpiryDate;


    public ExtendSecureMessageExpiryTask(Activity parent, CredentialSession acc, String messageID, String newDate) {
        this(parent, acc, messageID, newDate, null);
    }


    @Override
    protected Void doInBackground(Object... params) {
        if (!isCancelled()) {

            AttachmentOperations operations = null;

            // A null account sets the same status code used for a missing account in the other
            // tasks and leaves operations null, so the update below is skipped.
            if (account == null) {
                logger.error("Account is ull", logTag + " - doInBackground");
                operations = null;
                status = 7;
            } else {
                // A new store is created from the session on each run rather than kept in a field.
                operations = AuthManager.getInstance().getSession().newStore().getAttachmentOperations();
            }

            // The update runs only when the account was present and the status is still zero.
            if (status == 0 && operations != null) {
                status = operations.setSecureMessageExpiry(getActivity(), account, messageId, newExpiryDate, getInstanceId());
            }
        }
        return null;
    }


    private ExtendSecureMessageExpiryTask(Activity parent, CredentialSession acc, String messageID, String newDate, String opID) {
        super(parent, opID);
        messageId = messageID;
        account = acc;
        newExpiryDate = newDate;
    }

    @Override
    public final BaseActivityTask<Void, Void> copyForRetry() {
        return new ExtendSecureMessageExpiryTask(getActivity(), account, messageId, newExpiryDate, getInstanceId());
    }

    @Override
    public String getTaskName() {
        return "ExtendExpiryDateForSecureMessageApiCallTask";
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
