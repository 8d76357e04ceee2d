/*
 * Submits a DeleteSavedSearchTask for a saved-search id and hands the task's result code and
 * returned string to an ErrorCallback. The task id is kept so cancel() can stop the pending
 * deletion.
 */
package com.ixreto.search;

import android.app.Activity;

import com.ixreto.savedsearch.callback.ErrorCallback;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.savedsearch.task.DeleteSavedSearchTask;

public class SearchSuggestionLoader {

    private final Activity activity;
    private String taskId;
    private ErrorCallback listener;

    public SearchSuggestionLoader(Activity activity) {
        this.activity = activity;
    }

    public void loadSuggestions(String searchId) {
        // The listener field is read when the task finishes, so it may be set after this call; if
        // it is still null then, the result is dropped.
        TaskCallback<Void, String> deleteTaskListener = new TaskCallback<Void, String>() {
            @Override
            public void onTaskInProgress(Void data) {
                //void
            }

            @Override
            public void onTaskFinished(int result, String data) {
                if (listener != null) {
                    listener.onError(result, data);
                }
            }
        };

        // Each call overwrites taskId without cancelling the earlier task, so cancel() stops only
        // the most recent deletion.
        taskId = TaskManager.getInstance().submitTask(new DeleteSavedSearchTask(activity, searchId), deleteTaskListener);
    }

    public void cancel() {
        if (taskId != null) {
            TaskManager.getInstance().cancelTask(taskId);
            taskId = null;
        }
    }

    public void setListener(ErrorCallback listener) {
        this.listener = listener;
    }
}
