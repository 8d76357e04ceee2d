/*
 * Submits a FullResetTask built from the activity, its service messenger and the current
 * AuthRegistry session, and forwards the task's result code to a CountListener. The task id
 * returned by TaskManager is not kept, so this class offers no way to cancel the task.
 */
package com.ixreto.core.app.domain.ui.interactor.launcher;

import com.ixreto.account.task.FullResetTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.i.c.a.a.a.a.callbacks.CountListener;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;

public class TaskResultNotifier {
    public void start(ConnectableActivity context, CountListener callback) {
        ResultCallback taskCallback = new ResultCallback(callback);

        FullResetTask executable = new FullResetTask(context,
                                                     context.getServiceMessenger(),
                                                     AuthRegistry.getInstance().getSession());

        TaskManager.getInstance().submitTask(executable, taskCallback);
    }

    private class ResultCallback implements TaskCallback<Void, Void> {
        private CountListener listener;

        private ResultCallback(CountListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTaskFinished(int result, Void output) {
            // Without a listener the result code is discarded.
            if(listener != null) {
                listener.onCount(result);
            }
        }

        @Override
        public void onTaskInProgress(Void input) {

        }
    }
}
