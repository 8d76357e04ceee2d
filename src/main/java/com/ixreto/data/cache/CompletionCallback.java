package com.ixreto.data.cache;

import com.ixreto.account.async.TaskCallback;
import com.ixreto.sdk.core.auth.session.listeners.ResultListener;

/**
 * Passes a task's return code on to a ResultListener.
 */
public class CompletionCallback implements TaskCallback<Void, Void> {

    private ResultListener callback;

    // ================================
    // =========== CONSTRUCTOR ========
    // ================================

    public CompletionCallback(ResultListener callback) {
        this.callback = callback;
    }

    // ================================
    // ===== TASK CALLBACK IMPL =======
    // ================================

    /**
     * On task finished event
     * @param result - task return code
     * @param param1 - void
     */
    @Override
    public void onTaskFinished(int result, Void param1) {
        if (callback != null) {
            // Dropping the reference makes the listener fire at most once, even if the task
            // reports twice.
            callback.onResult(result);
            callback = null;
        }
    }

    /**
     * On task progress event
     * @param param0 - void
     */
    @Override
    public void onTaskInProgress(Void param0) {
    }
}
