/*
 * Base activity that reacts to session errors reported by name through handleSpecialError. An
 * invalid-credential error opens the update-account screen, or is held until the pin lock is
 * dismissed. Other errors are forwarded as a local broadcast from the main activity, shown as
 * dialogs in the setup activity, or make any other activity restart the app at the main activity.
 * The guarded dialogs share the dialogShowing flag, so only one of them appears at a time.
 * Dismissing the new-auth or no-permission dialog starts a chain of background tasks that deletes
 * the account, resets the app and returns to the launcher.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ixreto.R;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.task.DeleteAccountTask;
import com.ixreto.account.task.FullResetTask;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.application.gui.view.setup.SetupActivity;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;

public class ApiActivity extends SecureActivity {

    private final String logTag = LogManager.stripPackage(ApiActivity.class.getName());

    private Logger logger = LogManager.getLogger();

    /**
     * Set when an invalid-credential error arrives while the pin lock is showing.
     * onPinlockDismissed replays it.
     */
    private boolean pendingCredentialError = false;
    /**
     * Set when the update-account screen is opened for an invalid credential; read through
     * hasCredentialError and cleared only by clearCredentialError.
     */
    private boolean invalidCredentialPending = false;
    /**
     * Shared guard for the new-auth, no-permission, password-expired and update-app dialogs: each
     * of them returns early while the flag is true and clears it in its dismiss listener.
     */
    boolean dialogShowing = false;


    /**
     * Runs a full reset of the current account in the background. When the reset finishes, the
     * session registry is reset, the app restarts at the launcher, and finishAffinity closes this
     * activity and those below it in the task.
     */
    private void logoutAndExit(Activity activity) {
        TaskCallback<Void, Void> taskCallback = new TaskCallback<Void, Void>()
        {
            @Override
            public void onTaskInProgress(Void inProgressState)
            {}

            @Override
            public void onTaskFinished(int requestId, Void result)
            {
                AuthRegistry.getInstance().reset();
                ApiActivity.this.restartToLauncher();
                finishAffinity();
            }
        };
        FullResetTask fullResetTask = new FullResetTask(activity, TaskManager.getInstance().getMessenger(),
                AuthRegistry.getInstance().getAccount());
        TaskManager.getInstance().submitTask(fullResetTask, taskCallback);
    }

    /**
     * Removes the current account and then resets the app as two background tasks in sequence: the
     * FullResetTask is submitted only when DeleteAccountTask finishes. Does nothing when no
     * account is signed in.
     */
    public void reauthenticate(final Activity activity)
    {
        if(AuthRegistry.getInstance().getAccount() != null)
        {
            TaskCallback<Void, Entity> taskCallback = new TaskCallback<Void, Entity>()
            {
                @Override
                public void onTaskInProgress(Void inProgressState)
                {
                }

                @Override
                public void onTaskFinished(int requestId, Entity result)
                {
                    // If the activity is finishing by the time the delete completes, the registry
                    // entry is kept and no reset follows.
                    if (!isFinishing())
                    {
                        // The entity returned by the delete task is removed from the registry
                        // before the reset task reads the account, so the reset receives whatever
                        // account the registry holds after the removal.
                        AuthRegistry.getInstance().removeAccount(result);

                        TaskCallback<Void, Void> taskCallback2 = new TaskCallback<Void, Void>()
                        {
                            @Override
                            public void onTaskInProgress(Void inProgressState)
                            {
                            }

                            @Override
                            public void onTaskFinished(int taskId, Void result)
                            {
                                AuthRegistry.getInstance().reset();

                                // The registry is reset even when the activity is finishing; only
                                // the restart is skipped.
                                if(!isFinishing())
                                {
                                    ApiActivity.this.restartToLauncher();
                                }
                            }
                        };
                        FullResetTask fullResetTask = new FullResetTask(activity, TaskManager.getInstance().getMessenger(),
                                AuthRegistry.getInstance().getAccount());
                        TaskManager.getInstance().submitTask(fullResetTask, taskCallback2);
                    }
                }
            };
            DeleteAccountTask deleteAccountTask = new DeleteAccountTask(activity,
                    TaskManager.getInstance().getMessenger(), AuthRegistry.getInstance().getAccount());
            TaskManager.getInstance().submitTask(deleteAccountTask, taskCallback);
        }

    }

    /**
     * Tells the user that a new sign-in is needed. However the dialog closes, whether by OK, back
     * or cancel, the result is reauthenticate, which deletes the account and resets the app.
     */
    public void showNewAuthDialog(final Activity activity) {
        if (dialogShowing) {
            return;
        }
        // The flag is set on the calling thread before the dialog is posted, so a second call made
        // before the dialog appears still returns early.
        dialogShowing = true;
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.dialog);
                alertDialogBuilder.setMessage( getResources().getString(R.string.error_new_auth));
                alertDialogBuilder.setNegativeButton(getResources().getText(R.string.uem_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterfaceCancel) {
                        dialogInterfaceCancel.dismiss();
                    }
                });

                // Cancel also dismisses, so this listener is the one place that clears the guard
                // and starts reauthentication.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialogShowing = false;
                        reauthenticate(activity);
                    }
                });
                if (!ApiActivity.this.isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    public void clearCredentialError() {
        this.invalidCredentialPending = false;
    }

    public boolean hasCredentialError() {
        return this.invalidCredentialPending;
    }

    /**
     * Opens the update-account screen for the current session, choosing the tablet or phone
     * activity through DeviceInfo; nothing happens when there is no session.
     */
    public void openUpdateAccount()
    {
        CredentialSession session = AuthRegistry.getInstance().getAccount();
        if(session != null)
        {
            Bundle bundle = new Bundle();
            bundle.putParcelable(Entity.class.getName(), session);
            // The invalid-credential flag is sent twice: inside the nested bundle under
            // emailDetailBundleData, and as a direct intent extra.
            bundle.putBoolean("BUNDLE_IS_INVALID_CREDENTIAL", true);

            Intent intent;
            if(DeviceInfo.getInstance().isTablet())
            {
                intent = new Intent(this, UpdateAccountTabletActivity.class);
            }
            else
            {
                intent = new Intent(this, UpdateAccountActivity.class);
            }
            // If the target activity already runs in this task, CLEAR_TOP closes the activities
            // above it and delivers the intent there instead of stacking another instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("service_messenger", TaskManager.getInstance().getMessenger());
            intent.putExtra("emailDetailBundleData", bundle);
            intent.putExtra("BUNDLE_IS_INVALID_CREDENTIAL", true);
            // The result comes back to onActivityResult with request code 1003.
            startActivityForResult(intent, 1003);
        }
    }

    /**
     * The flag is cleared before the replay, so each deferred error is handled once. warnUser is
     * passed as false because the invalid-credential branch does not use it.
     */
    @Override
    public void onPinlockDismissed(DialogFragment dialog) {
        super.onPinlockDismissed(dialog);
        if (this.pendingCredentialError) {
            this.pendingCredentialError = false;
            this.handleSpecialError("actionInValidCredential", false);
        }
    }

    /**
     * Unlike the other guarded dialogs, this one is built and shown directly instead of being
     * posted, so it must be called on the UI thread. Dismissal clears the guard and starts
     * reauthenticate.
     */
    public void showNoPermissionDialog(final Activity activity)
    {
        if (dialogShowing)
        {
            return;
        }

        dialogShowing = true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.dialog);
        alertDialogBuilder.setMessage(getResources().getString(R.string.uem_no_permission));
        alertDialogBuilder.setNegativeButton(getResources().getText(R.string.uem_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterfaceCancel)
            {
                dialogInterfaceCancel.dismiss();
            }
        });
        if (!isFinishing())
        {
            alertDialog.show();
        }
        // Touching outside does not close the dialog; back still cancels it, and cancel leads to
        // dismiss, which runs the listener below.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                dialogShowing = false;
                reauthenticate(activity);
            }
        });
    }

    /**
     * Built on first use and reused by later calls, so its buttons, its dismiss listener and the
     * activity it was built with all come from the first call.
     */
    public AlertDialog passwordExpiredDialog = null;
    public void showPasswordExpiredDialog(final Activity activity)
    {
        if (dialogShowing)
        {
            return;
        }
        dialogShowing = true;
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (passwordExpiredDialog == null)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.dialog);
                    alertDialogBuilder.setMessage(getResources().getString(R.string.error_password_expired));
                    alertDialogBuilder.setPositiveButton(getResources().getText(R.string.uem_visit_portal),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The portal button opens the webmail address for the current
                                    // account in whatever app handles a VIEW intent for that URI.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                            com.ixreto.core.common.util.DeviceInfo.getInstance().getWebmailUrl(AuthRegistry.getInstance().getAccount())));
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                    alertDialogBuilder.setNegativeButton(getResources().getText(R.string.uem_ok),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                    passwordExpiredDialog = alertDialogBuilder.create();
                    passwordExpiredDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            // Only the guard is cleared here; unlike the new-auth dialog,
                            // dismissing this one does not reauthenticate.
                            dialogShowing = false;
                        }
                    });
                }
                if (!isFinishing())
                {
                    passwordExpiredDialog.show();
                }
            }
        });
    }

    /**
     * Holds the latest remote wipe warning; its dismiss listener sets the field back to null after
     * starting the reset.
     */
    private AlertDialog wipeDialog;

    /**
     * With warnUser set, the reset waits until the warning is dismissed, unless the activity is
     * finishing; otherwise the reset starts at once. dialogShowing is neither checked nor set here.
     */
    public void showRemoteWipeDialog(boolean warnUser, final Activity activity)
    {
        if (warnUser)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.dialog);
            alertDialogBuilder.setMessage(getResources().getText(R.string.error_remote_wipe_message));
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.uem_close), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            wipeDialog = alertDialogBuilder.create();
            if (!isFinishing())
            {
                wipeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        logoutAndExit(activity);
                        wipeDialog = null;
                    }
                });
                wipeDialog.show();
            }
            else
            {
                logoutAndExit(activity);
            }
        }
        else
        {
            logoutAndExit(activity);
        }
    }

    /**
     * Dispatches an error by name; broadcastString must not be null, because equals is called on
     * it. The invalid-credential name is handled the same way in every activity. Any other name
     * depends on the kind of activity: MainActivity forwards it, SetupActivity shows a dialog, and
     * any other activity restarts the app at MainActivity.
     */
    public void handleSpecialError(final String broadcastString, final boolean warnUser) {
        logger.debug("Special error handling received: " + broadcastString, logTag);

        if (broadcastString.equals("actionInValidCredential"))
        {
            // While the pin lock shows, nothing opens and the error is only recorded.
            if (isPinlockShowing())
            {
                this.pendingCredentialError = true;
            }
            else
            {
                this.invalidCredentialPending = true;

                // Posting to the UI thread lets callers on any thread report the error.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        ApiActivity.this.openUpdateAccount();
                    }
                });
            }
        }
        else if (this instanceof MainActivity)
        {
            // Sent as an in-process local broadcast with action actionLocalMessage, carrying the
            // error name and warnUser, for a receiver registered for that action.
            Intent intent = new Intent("actionLocalMessage");
            intent.putExtra("localMessageUsingBroadcastReceiver", broadcastString);
            intent.putExtra("BUNDLE_KEY_WARN_USER", warnUser);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else if (this instanceof SetupActivity)
        {
            // The setup activity ignores any name other than the four handled below.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if (broadcastString.equals("actionRemoteWipe"))
                    {
                        showRemoteWipeDialog(warnUser, ApiActivity.this);
                    }
                    else if (broadcastString.equals("actionDoNewAuth"))
                    {
                        showNewAuthDialog(ApiActivity.this);
                    }
                    else if (broadcastString.equals("actionShowUpdateApp"))
                    {
                        showUpdateAppDialog(ApiActivity.this);
                    }
                    else if (broadcastString.equals("actionPdExpired"))
                    {
                        showPasswordExpiredDialog(ApiActivity.this);
                    }

                }
            });
        }
        else
        {
            // Any other activity restarts the app at a fresh MainActivity: the flags clear the
            // whole task, and finishAffinity closes this activity and those below it.
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("BUNDLE_IS_INVALID_CREDENTIAL", false);
            startActivity(intent);
            finishAffinity();
        }
    }

    /**
     * Tells the user that an app update is needed. The OK button cancels the dialog, and cancel
     * leads to dismiss, which only clears the guard.
     */
    public void showUpdateAppDialog(final Activity activity) {
        if (dialogShowing) return;
        dialogShowing = true;
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.dialog);
                alertDialogBuilder.setMessage( getResources().getString(R.string.error_update_app));
                alertDialogBuilder.setNegativeButton(getResources().getText(R.string.uem_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterfaceCancel) {
                        dialogInterfaceCancel.cancel();
                    }
                });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialogShowing = false;
                    }
                });
                if (!ApiActivity.this.isFinishing()) { alertDialog.show(); }
            }
        });
    }

}
