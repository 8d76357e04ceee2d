package com.ixreto.app.api.message.onhold;

import com.ixreto.android.uem2.session.AuthRegistry;
import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.containers.EmailMessage;
import com.ixreto.auth.CredentialSession;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.MessageApi2;

import java.util.Map;

/**
 * Forwards one message container through the API. The outcome is carried in status only, and the
 * return value is always null.
 */
public class SendAdminOnHoldMessageTask extends BaseActivityTask<Void, Void> {

    private final EmailMessage container;
    private final Pair<Entity, CredentialSession> connection;

    public SendAdminOnHoldMessageTask(final Activity activity, final EmailMessage container) {
        super(activity);
        // The session is read once here, so a later change of the current session does not affect
        // this task.
        connection = store.getSessionPair();
        this.container = container;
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
     * Copy this task for retry.
     *
     * @return SendAdminOnHoldMessageTask.
     */
    @Override
    public BaseActivityTask<Void,Void> copyForRetry() {
        // The retry reuses the same container instance. Its constructor reads the current session
        // again.
        SendAdminOnHoldMessageTask messageSendTask = new SendAdminOnHoldMessageTask(getActivity(),container);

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
            // If there is no connection, no credential or an empty token, nothing is sent and
            // status is set to 7.
            if (null != connection && null != connection.second && null != connection.second.getAddress() && connection.second.getAddress().length() > 0) {

                MessageApi2 mApi = new MessageApi2();
                // The container is passed as given. This class does not check or alter it.
                status = mApi.forwardMessage(getActivity(), connection, container, getInstanceId());

            } else {
                status = 7;
            }
        }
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
        return "SendAdminOnHoldMessageApiCallTask";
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
