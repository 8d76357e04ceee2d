/*
 * Starts a TaskResultNotifier for an activity and forwards the count it reports to an
 * IndexResultListener; with no listener the count is dropped.
 */
package com.ixreto.pinlock.view.listener;

import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.pinlock.view.BaseListener;
import com.ixreto.core.app.domain.ui.interactor.launcher.TaskResultNotifier;
import com.ixreto.i.c.a.a.a.a.callbacks.CountListener;

public class SingleActionHandler extends BaseListener implements CountListener {
    private IndexResultListener callback;
    private TaskResultNotifier helper;

    public SingleActionHandler(IndexResultListener callback) {
        this.callback = callback;
        this.helper = new TaskResultNotifier();
    }

    @Override
    public void onCount(int count) {
        if (this.callback != null){
            this.callback.onIndexResult(count);
        }
    }

    public void execute(ConnectableActivity ctx){
        if (this.helper != null) {
            // This object is the CountListener, so the result comes back through onCount.
            this.helper.start(ctx, this);
        }
    }
}
