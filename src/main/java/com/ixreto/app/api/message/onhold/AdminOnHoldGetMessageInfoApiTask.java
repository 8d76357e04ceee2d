/*
 * Fetches the on-hold information for one message through MessageApi. The call fills a one-element
 * holder array and returns a status. The result is returned only when status is 0 and the holder
 * was filled. Otherwise the task returns null, and status holds the API's code, or is left
 * untouched if the call was never made.
 */
package com.ixreto.app.api.message.onhold;

import android.app.Activity;

import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.MessageApi;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldGetInfoResponseData;

import java.util.Map;

public class AdminOnHoldGetMessageInfoApiTask extends BaseActivityTask<Void, JSONAdminOnHoldGetInfoResponseData> {

    /**
     * Lets fetchMessageInfo hand back the response through its argument while it returns the
     * status.
     */
    private JSONAdminOnHoldGetInfoResponseData infoHolder[] = new JSONAdminOnHoldGetInfoResponseData[1];
    private CredentialSession principalUser;
    private String messageId;


    public AdminOnHoldGetMessageInfoApiTask(Activity activity, String messageId) {
        super(activity);
        this.messageId = messageId;
        // The account is taken from the registry when the task is built. No account check is made
        // before the API call.
        this.principalUser = AuthRegistry.getInstance().getAccount();
    }

    @Override
    public Entity getAccount() {
        return principalUser;
    }

    @Override
    public BaseActivityTask<Void, JSONAdminOnHoldGetInfoResponseData> copyForRetry() {
        // A retry reads the account from the registry again, and is built without the current
        // instance id.
        return new AdminOnHoldGetMessageInfoApiTask( getActivity(), messageId );
    }

    @Override
    protected JSONAdminOnHoldGetInfoResponseData doInBackground(Object... args) {

        // require work
        if ((!isCancelled()) && (messageId != null) && (!messageId.isEmpty())) {
            MessageApi api = new MessageApi();
            // Made only when the task is not cancelled and the message id is non-empty. A null or
            // empty id skips the call and leaves status unchanged.
            status = api.fetchMessageInfo(getActivity(), principalUser, messageId, infoHolder, getInstanceId());

            // test the status code for success
            if ((status == 0) && (infoHolder[0] != null)) {
                // A status of 0 without a filled holder still returns null.
                return infoHolder[0];
            }
        }

        // return null or valid object
        return null;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        // no shared storage
        return null;
    }

    @Override
    public String getTaskName() {
        return "AdminOnHoldGetMessageInfoApiTask";
    }

    @Override
    public int getMaxAttempts() {
        return 0;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }
}
