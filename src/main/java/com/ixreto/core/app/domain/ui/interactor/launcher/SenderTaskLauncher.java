/*
 * Runs a ChangeAccountPasswordTask for an Entity through TaskManager, stores the resulting Entity
 * as the session in AuthRegistry and reports the result code to a PageIndexListener. start records
 * the task id, and cancel stops that task and forgets the id. The callback clears the id itself
 * once it has notified the listener.
 */
package com.ixreto.core.app.domain.ui.interactor.launcher;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.auth.task.ChangeAccountPasswordTask;
import com.ixreto.i.c.a.a.a.a.callbacks.PageIndexListener;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;

public class SenderTaskLauncher {
    private String pendingTaskId;

    public void cancel() {
        if(pendingTaskId != null) {
            TaskManager.getInstance().cancelTask(pendingTaskId);
            pendingTaskId = null;
        }
    }

    /**
     * Both passwords reach the task as given; the activity provides the context and the service
     * messenger.
     */
    public void start(ConnectableActivity context,
                      Entity sender,
                      String currentPassword,
                      String nextPassword,
                      PageIndexListener callback) {

        SenderTaskCallback taskCallback = new SenderTaskCallback(callback);

        ChangeAccountPasswordTask task = new ChangeAccountPasswordTask(
                context, sender, currentPassword, nextPassword, context.getServiceMessenger());

        pendingTaskId = TaskManager.getInstance().submitTask(task, taskCallback);
    }

    private class SenderTaskCallback implements TaskCallback<Void, Entity> {
        private PageIndexListener callback;

        private SenderTaskCallback(PageIndexListener callback) {
            this.callback = callback;
        }

        @Override
        public void onTaskFinished(int result, Entity output) {
            // The output replaces the session whatever the result code, before the listener hears
            // of it.
            AuthRegistry.getInstance().setSession(output);

            if(callback != null) {
                callback.onIndexChanged(result);
                // Dropping the listener makes the notification happen only once; the pending id is
                // cleared only when a listener was present.
                callback = null;

                // Clear pending.
                pendingTaskId = null;
            }
        }

        @Override
        public void onTaskInProgress(Void input) {

        }
    }

}
