/*
 * Runs one account-settings retrieval task and serves as its own callback. It forwards the status
 * and the settings and entity pair to a ResultCallback. The task handle is kept between
 * startSession and completion so release can cancel it.
 */
package com.ixreto.login.presenter;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.ixreto.sso.login.ResultCallback;
import com.ixreto.sso.login.SsoSession;
import com.ixreto.android.uem2.dialogs.RetrieveAccountSettingTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;

public class SavedSearchTaskRunner implements SsoSession, TaskCallback<Void, Pair<AccountSettings, Entity>> {

    private ResultCallback listener;
    private String taskHandle;
    private Activity activity;

    // ================================
    // =========== CONSTRUCTOR ========
    // ================================

    /**
     * @param listener - listener for result notification
     * @param activity - activity component
     */
    public SavedSearchTaskRunner(ResultCallback listener, Context activity) {
        this.listener = listener;
        // The context must be an Activity, or this cast throws.
        this.activity = (Activity) activity;
    }

    // ================================
    // ======= SSO SESSION IMPL =======
    // ================================

    @Override
    public void release() {
        if (taskHandle != null) {
            TaskManager.getInstance().cancelTask(taskHandle);
            // Clearing the handle makes a second release a no-op.
            taskHandle = null;
        }
    }

    @Override
    public void onTaskFinished(int status, Pair<AccountSettings, Entity> result) {
        // Cleared on completion so a later release does not try to cancel a finished task.
        taskHandle = null;
        if (listener != null)
            listener.onResult(status, result);
    }

    @Override
    public void onTaskInProgress(Void p) {
    }

    @Override
    public void startSession() {
        // Nothing starts while the activity is missing or finishing; a repeated call replaces the
        // stored handle.
        if (activity != null && !activity.isFinishing())
            taskHandle = TaskManager.getInstance().submitTask(new RetrieveAccountSettingTask(activity), this);
    }
}
