/*
 * Runs one admin review action on a batch of held-message entries in the background. The
 * constructor captures the session pair from the inherited store, and doInBackground checks
 * cancellation, the session address and the batch size before picking one of three MessageApi2
 * calls by the ReviewAction. The outcome is reported through the inherited status field, while the
 * result set handed to the call is also the task's return value. copyForRetry rebuilds the task
 * from the same entries and action, so a retry reads the session pair again and starts from an
 * empty result set.
 */
package com.ixreto.app.api.message.onhold;

import com.ixreto.android.uem2.session.AuthRegistry;
import android.util.Pair;

import com.ixreto.auth.CredentialSession;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.MessageApi2;
import com.ixreto.msa.v3.application.presentation.extras.ReviewAction;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdminOnHoldReleaseTask extends BaseActivityTask<Void,Set<String>> {

    /**
     * The same set is passed into the MessageApi2 call and returned by doInBackground, so when any
     * guard stops the call it comes back empty.
     */
    private Set<String> results = new HashSet<>();
    private Set<String> recipients;
    private ReviewAction mode;

    private final Pair<Entity, CredentialSession> connection;

    public AdminOnHoldReleaseTask(final android.app.Activity activity,final Set<String> list, final ReviewAction action) {
        super(activity);
        connection = store.getSessionPair();
        this.recipients = list;
        this.mode = action;
    }

    /**
     * Gets the session.
     *
     * @return Session entity.
     */
    @Override
    public Entity getAccount() {
        return null == connection ? null : connection.second;
    }

    /**
     * Creates the task used for retry.
     *
     * @return Retry task.
     */
    @Override
    public BaseActivityTask<Void,Set<String>> copyForRetry() {
        AdminOnHoldReleaseTask messageSendTask = new AdminOnHoldReleaseTask(getActivity(),recipients, mode);

        return messageSendTask;
    }

    /**
     * Do in background.
     *
     * @param params Parameters.
     * @return Result set filled by the request.
     */
    @Override
    protected Set<String> doInBackground(Object... params) {
        if (!isCancelled()) {
            if (null != connection && null != connection.second && null != connection.second.getAddress() && connection.second.getAddress().length() > 0) {

                // A null batch skips the call and leaves status as it was, unlike an out-of-range
                // size, which sets status 41.
                if (null != recipients) {
                    // Between 1 and 100 entries per request
                    if (recipients.size() >= 1 && recipients.size() <= 100) {
                        // A mode other than the three below makes no call, leaves status unchanged
                        // and returns the empty set.
                        if (mode.equals(ReviewAction.ERelease)) {
                            status = new MessageApi2().releaseHeld(getActivity(), connection, recipients, results, getInstanceId());
                        } else if (mode.equals(ReviewAction.EReleaseSandbox)) {
                            status = new MessageApi2().releaseToSandbox(getActivity(), connection, recipients, results, getInstanceId());
                        } else if (mode.equals(ReviewAction.EPermitRecipient)) {
                            status = new MessageApi2().permitSenderHeld(getActivity(), connection, recipients, results, getInstanceId());
                        }
                    } else {
                        // For example, an empty set or one of 101 entries lands here with status
                        // 41 and no request is sent.
                        status = 41;
                    }
                }
            } else {
                // A missing session, or one whose address is null or empty, gives status 7 without
                // touching the recipients.
                status = 7;
            }
        }
        return results;
    }

    /**
     * Gets the parameters.
     *
     * @return Parameter map.
     */
    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    /**
     * Gets the task name.
     *
     * @return String.
     */
    @Override
    public String getTaskName() {
        return "AdminOnHoldReleaseApiCallTask";
    }

    /**
     * Gets the task priority.
     *
     * @return int.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Gets the retry limit.
     *
     * @return Retry limit.
     */
    @Override
    public int getMaxAttempts() {
        return 1;
    }

    /**
     * Whether the task requires binding.
     *
     * @return boolean
     */
    @Override
    public boolean isBindingRequired() {
        return true;
    }
}
