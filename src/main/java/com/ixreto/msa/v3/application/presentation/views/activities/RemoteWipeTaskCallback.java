/*
 * Finishes a remote wipe whatever the status: it resets the auth registry, pops the code fragment,
 * and shows the username step with the entity's key or "". Last, it passes "actionRestartApp" to
 * the activity's special-error handling.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import com.ixreto.account.async.TaskCallback;
import com.ixreto.android.uem2.session.AuthRegistry;

class RemoteWipeTaskCallback implements TaskCallback<Void, Void> {
    final RemoteWipeListener listener;

    RemoteWipeTaskCallback(RemoteWipeListener listener) {
        this.listener = listener;
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onTaskInProgress(Void item) {
    }

    @Override
    public void onTaskFinished(int status, final Void address) {
        AuthRegistry.getInstance().reset();
        this.listener.activity.getSupportFragmentManager().popBackStackImmediate();
        if (this.listener.entity != null) {
            this.listener.activity.showUsernameStep(this.listener.entity.getKey());
        } else {
            this.listener.activity.showUsernameStep("");
        }
        this.listener.activity.handleSpecialError("actionRestartApp", false);
    }
}
