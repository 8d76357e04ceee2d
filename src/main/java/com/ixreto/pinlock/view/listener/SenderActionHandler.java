/*
 * Starts a ManagedSenderLoader for an account entity and relays its result to an
 * ActionResultListener. When the loader reports back, the listener gets the status and entity
 * first, and then the entity is stored as the session in AuthRegistry.
 */
package com.ixreto.pinlock.view.listener;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.pinlock.view.BaseListener;
import com.ixreto.core.app.domain.ui.interactor.launcher.ManagedSenderLoader;
import com.ixreto.i.c.a.a.a.a.callbacks.SenderResultListener;
import com.ixreto.android.uem2.session.AuthRegistry;

public class SenderActionHandler extends BaseListener implements SenderResultListener {
    private ActionResultListener callback;
    private ManagedSenderLoader helper;

    public SenderActionHandler(ActionResultListener callback) {
        this.callback = callback;
        this.helper = new ManagedSenderLoader();
    }

    @Override
    public void onSenderResult(int status, Entity session) {
        // With no callback the result is dropped and the session is not stored either.
        if (this.callback != null){
            this.callback.onActionResult(status, session);
            AuthRegistry.getInstance().putSession(session);
        }
    }

    public void execute(ConnectableActivity ctx, Entity session){
        if (this.helper != null) {
            // This handler is passed as the loader's listener, so its result arrives in
            // onSenderResult.
            this.helper.start(ctx, session, this);
        }
    }
}
