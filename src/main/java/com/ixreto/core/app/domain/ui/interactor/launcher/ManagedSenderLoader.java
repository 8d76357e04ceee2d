/*
 * Starts a DeleteAccountTask for a given Entity through the shared TaskManager and reports its
 * outcome to a SenderResultListener. start wraps the listener in a LoaderCallback, submits the
 * task with that callback and keeps the returned task id. When the task ends, LoaderCallback
 * passes the result code and output Entity on to the listener.
 */
package com.ixreto.core.app.domain.ui.interactor.launcher;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.account.task.DeleteAccountTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.i.c.a.a.a.a.callbacks.SenderResultListener;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;

public class ManagedSenderLoader {
    private String pendingTaskId;

    /**
     * The activity serves both as the task's context and as the source of its service messenger.
     */
    public void start(ConnectableActivity context,
                              Entity sender,
                              SenderResultListener callback) {

        LoaderCallback taskCallback = new LoaderCallback(callback);

        DeleteAccountTask task = new DeleteAccountTask(context,
                                                       context.getServiceMessenger(),
                                                       sender);

        pendingTaskId = TaskManager.getInstance().submitTask(task, taskCallback);
    }

    private class LoaderCallback implements TaskCallback<Void, Entity> {
        private SenderResultListener listener;

        private LoaderCallback(SenderResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTaskFinished(int result, Entity output) {
            // A null listener is allowed; the result is then dropped without any other effect.
            if(listener != null) {
                listener.onSenderResult(result, output);
            }
        }

        @Override
        public void onTaskInProgress(Void input) {

        }
    }
}
