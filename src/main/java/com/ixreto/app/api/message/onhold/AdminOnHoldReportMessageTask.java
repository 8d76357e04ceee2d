/*
 * Sends a report for one held message in the background, passing its id and the ThreatCategory as
 * a string to MessageApi2.reportMessage. The session pair is read from the inherited store when
 * the task is built, and doInBackground uses it only after confirming it carries a non-empty
 * address. The outcome is signalled only through the inherited status field, since the task
 * returns null. A retry copy keeps the id and category but fetches the session pair afresh.
 */
package com.ixreto.app.api.message.onhold;

import com.ixreto.android.uem2.session.AuthRegistry;
import android.util.Pair;

import com.ixreto.auth.CredentialSession;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.MessageApi2;
import com.ixreto.msa.v3.application.presentation.extras.ThreatCategory;

import java.util.Map;

public class AdminOnHoldReportMessageTask extends BaseActivityTask<Void,Void> {

    private String messageId;
    private ThreatCategory reportFormat;
    private String [] outputBuffer = new String[1];

    private final Pair<Entity,CredentialSession> connectionPair;

    public AdminOnHoldReportMessageTask(final android.app.Activity activity, final String id, final ThreatCategory type) {
        super(activity);
        this.messageId = id;
        this.reportFormat = type;
        this.connectionPair = store.getSessionPair();

    }

    /**
     * Gets the session.
     *
     * @return Session entity.
     */
    @Override
    public Entity getAccount() {
        return null == connectionPair ? null : connectionPair.second;
    }

    /**
     * Copy this task for retry.
     *
     * @return AdminOnHoldReportMessageTask.
     */
    @Override
    public BaseActivityTask<Void,Void> copyForRetry() {
        AdminOnHoldReportMessageTask messageSendTask = new AdminOnHoldReportMessageTask(getActivity(),messageId,reportFormat);

        return messageSendTask;
    }

    /**
     * Do in background.
     *
     * @param params Parameters.
     * @return null.
     */
    @Override
    protected Void doInBackground(Object... params) {
        if (!isCancelled()) {
            if (null != connectionPair && null != connectionPair.second && null != connectionPair.second.getAddress() && connectionPair.second.getAddress().length() > 0) {

                // A null or empty id skips the request and leaves status untouched, so only a
                // missing session address produces status 7 in this method.
                if (null != messageId && !messageId.isEmpty()) {
                    MessageApi2 msg = new MessageApi2();
                    // The category reaches the API as its toString() text, together with the
                    // one-slot outputBuffer array.
                    status = msg.reportMessage(getActivity(), connectionPair, messageId, reportFormat.toString(),outputBuffer, getInstanceId());
                }
            } else {
                status = 7;
            }
        }
        // Nothing is returned, so callers learn the result only from status.
        return null;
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
        return "AdminOnHoldReportMessageApiCallTask";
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
