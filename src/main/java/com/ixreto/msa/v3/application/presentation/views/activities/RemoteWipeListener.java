/*
 * Button handler for the remote-wipe dialog. On click it submits a FullResetTask for the
 * registry's current account through TaskManager, and RemoteWipeTaskCallback then returns the
 * screen to the username step. The stored entity is used only for its key when prefilling the
 * username; the reset itself runs on the registry account.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.content.DialogInterface;

import com.ixreto.account.task.FullResetTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;

class RemoteWipeListener implements DialogInterface.OnClickListener {

    final AuthenticationActivity activity;
    final Entity entity;

    RemoteWipeListener(AuthenticationActivity activity, Entity entity) {
        this.activity = activity;
        this.entity = entity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TaskCallback<Void, Void> taskCallback = new RemoteWipeTaskCallback(this);
        FullResetTask task = new FullResetTask(this.activity, TaskManager.getInstance().getMessenger(), AuthRegistry.getInstance().getAccount());
        TaskManager.getInstance().submitTask(task, taskCallback);
    }
}
