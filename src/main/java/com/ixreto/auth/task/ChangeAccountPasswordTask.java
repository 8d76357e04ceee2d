/*
 * Changes an account's password through a ChangePasswordClient built on a Messenger, and reports
 * the outcome asynchronously through a PasswordChangeCallback. doInBackground registers the
 * callback on the client and then asks it to change from the old password to the new one. A zero
 * status leaves delivery to the callback. Any other status makes onPostExecute release the
 * registration and finish with a null result. A retry copy reuses the same account copy, passwords
 * and messenger, and carries the current instance id as its tag.
 */
package com.ixreto.auth.task;

import android.app.Activity;
import android.os.Messenger;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.msa.v3.service.client.ChangePasswordClient;

import java.util.Map;

public final class ChangeAccountPasswordTask extends BaseActivityTask<Void, Entity> {
    private final Messenger messenger;
    private String oldPassword;
    private String newPassword;
    private ChangePasswordClient passwordService;
    private final Entity account;
    private PasswordChangeCallback passwordChangeCallback;

    public ChangeAccountPasswordTask(Activity activity, Entity account, String oldPassword, String newPassword, Messenger messenger) {
        super(activity);
        // The account is copied through the MailAccount copy constructor, so the task works on its
        // own instance. Passing any Entity that is not a MailAccount fails here with a
        // ClassCastException.
        this.account = new MailAccount((MailAccount) account);
        this.messenger = messenger;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.passwordService = new ChangePasswordClient(messenger);
    }

    @Override
    public Entity getAccount() {
        return account;
    }

    @Override
    protected void release() {
        if (passwordService != null) {
            if (passwordChangeCallback != null) {
                passwordService.removeCallback(passwordChangeCallback);
            }
            passwordService = null;
        }
        passwordChangeCallback = null;
    }

    @Override
    public final BaseActivityTask<Void, Entity> copyForRetry() {
        // The retry passes the already copied account to the private constructor, which stores it
        // without copying again. The instance id becomes the new task's tag, and a fresh client is
        // built from the same messenger.
        return new ChangeAccountPasswordTask(getActivity(), account, oldPassword, newPassword, messenger, getInstanceId());
    }

    @Override
    protected Entity doInBackground(Object... params) {
        if (!isCancelled()) {
            // Preset to 7 so that a null account or an empty key still counts as a failure in
            // onPostExecute.
            status = 7;
            if (account != null) {
                String host = account.getKey();
                if (host != null && host.length() > 0) {
                    passwordChangeCallback = new PasswordChangeCallback(this, passwordService, listener);
                    passwordService.addCallback(passwordChangeCallback);
                    // The client receives the copied account. The result arrives later through
                    // PasswordChangeCallback when this returns 0.
                    status = passwordService.changePassword(account, oldPassword, newPassword, getInstanceId());
                }
            }
        }

        // The result is always null. The outcome travels only through status and the callback.
        return null;
    }

    @Override
    protected void onPostExecute(Entity voids) {
        // A zero status means the request is in flight, so the callback stays registered and the
        // base completion is skipped.
        if (status != 0) {
            release();
            super.onPostExecute(null);
        }
        passwordChangeCallback = null;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public String getTaskName() {
        return "ChangeAccountPasswordTask";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        // One attempt, and copyForRetry can build a second task with the same inputs.
        return 1;
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }

    private static class PasswordChangeCallback implements ChangePasswordClient.ChangePasswordCallback {
        private ChangeAccountPasswordTask owner;
        private ChangePasswordClient service;
        private TaskCallback2<Void, Entity> callback;

        @Override
        public void onResult(int status, Entity account) {
            if (service != null) {
                service.removeCallback(this);
                service = null;
            }

            // The callback forwards only while the task is not cancelled. It clears its owner and
            // listener either way, so one result is the most it delivers.
            if (!owner.isCancelled() && callback != null) {
                owner = null;
                callback.onResult(status, account);
            } else {
                owner = null;
            }
            callback = null;
        }

        private PasswordChangeCallback(ChangeAccountPasswordTask owner, ChangePasswordClient service, TaskCallback2<Void, Entity> callback) {
            this.owner = owner;
            this.service = service;
            this.callback = callback;
        }
    }

    /**
     * This constructor is used only by copyForRetry. It takes the account as given, so the retry
     * shares the first task's copy.
     */
    private ChangeAccountPasswordTask(Activity activity, Entity account, String oldPassword, String newPassword, Messenger messenger, String tag) {
        super(activity, tag);
        this.account = account;
        this.messenger = messenger;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.passwordService = new ChangePasswordClient(messenger);
    }
}
