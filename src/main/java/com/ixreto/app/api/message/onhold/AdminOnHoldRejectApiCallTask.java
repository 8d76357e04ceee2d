/*
 * Carries out one review action on a held message for a set of recipients, through MessageApi2:
 * reject, reject with notice to the sender, or block the sender for those recipients. The API adds
 * the recipients it acted on to a set that the task returns. The set can come back empty on
 * failure or when nothing was done. Status 7 marks a missing account and 41 a recipient count
 * outside 1 to 100. An action that matches none of the three branches makes no call and leaves
 * status unchanged.
 */
package com.ixreto.app.api.message.onhold;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.MessageApi2;
import com.ixreto.msa.v3.application.presentation.extras.ReviewAction;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdminOnHoldRejectApiCallTask extends BaseActivityTask<Void, Set<String>>
{
    // members
    private ReviewAction action;
    /**
     * Must hold 1 to 100 ids for any API call to be made.
     */
    private Set<String> recipientIds;
	/**
	 * Filled by the API call and returned as the task's result. Each instance starts with an empty
	 * set.
	 */
	private Set<String> rejectedRecipients = new HashSet<String>();
	/**
	 * Read from the base class's store as the object is built, after the base constructor has run.
	 */
	private final Pair<Entity,CredentialSession> sessionAndUser = store.getSessionPair();

    public AdminOnHoldRejectApiCallTask(Activity activity, Set<String> recipientIds, ReviewAction action) {
        super(activity);
        this.recipientIds = recipientIds;
        this.action = action;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        // no shared storage
        return null;
    }

    @Override
	public Entity getAccount() { return (null != sessionAndUser) ? sessionAndUser.second : null; }

    @Override
    public BaseActivityTask<Void, Set<String>> copyForRetry() {
        // A retry builds a fresh task that reads the session pair again and starts with an empty
        // result set.
        return new AdminOnHoldRejectApiCallTask(getActivity(), recipientIds, action);
    }

    @Override
    protected Set<String> doInBackground(Object... args) {

        // require work
        if (!isCancelled()) {

            // verify params
            if ((sessionAndUser == null) || (null == sessionAndUser.second) || (sessionAndUser.second.getKey() == null) || (sessionAndUser.second.getKey().length() <= 0)) {
                // Status 7 marks a missing account or account key; the empty set is returned.
                status = 7;
            } else {
                // A null id set makes no call and leaves status unchanged.
                if (recipientIds != null) {
                    // test if spanning limit
                    if ((recipientIds.size() < 1) || (recipientIds.size() > 100)) {
                        // For example, an empty set or 101 ids gives status 41 and no call is
                        // made.
                        status = 41;
                    } else {

                        if (action.equals(ReviewAction.EReject)) {
                            // Reject message and do not notify the sender
                            MessageApi2 api = new MessageApi2();
                            // false here asks the API not to notify the sender, which is the only
                            // difference from the next branch.
                            status = api.rejectHeld(getActivity(), sessionAndUser, recipientIds, false, rejectedRecipients, getInstanceId());
                        } else if (action.equals(ReviewAction.ERejectNotify)) {
                            // Reject message and notify the sender
                            MessageApi2 api = new MessageApi2();
                            status = api.rejectHeld(getActivity(), sessionAndUser, recipientIds, true, rejectedRecipients, getInstanceId());
                        } else if (action.equals(ReviewAction.EBlockForRecipient)) {
                            // Block the sender for the recipients
                            MessageApi2 api = new MessageApi2();
                            // Blocking goes through its own call, which also reports into
                            // rejectedRecipients.
                            status = api.blockSenderHeld(getActivity(), sessionAndUser, recipientIds, rejectedRecipients, getInstanceId());
                        }
                    }
                }
            }
        }

        // return the rejected recipients
        return rejectedRecipients;
    }

    @Override
    public String getTaskName() {
        return "AdminOnHoldRejectApiCallTask";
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
