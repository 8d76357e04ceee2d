/*
 * Maps numeric error codes from API and login calls to what the user sees or what happens next: a
 * message dialog, a special-error action on the hosting activity, a cleanup task, or nothing. Both
 * static methods return true only for code 0, so callers can use the result as a success flag
 * while the dialogs are shown from inside. handleApiError shows dialogs only when the context is
 * an Activity that is not finishing, while handleLoginError has no such check. Codes that are not
 * listed fall through to a general error message for API calls and to the invalid-credentials
 * message for login.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ixreto.R;
import com.ixreto.account.task.DatabaseCorruptionCleanupTask;
import com.ixreto.account.async.TaskManager;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.ApiActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.UpdateAccountActivity;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;

public class ApiErrorHandler {

    /**
     * Code 0 is handled inside the Activity branch, so it returns true only when the context is an
     * Activity that is not finishing. With any other context, code 0 returns false like every
     * other path.
     */
    public static boolean handleApiError(final Context context, int errorCode) {
        // Codes that show no dialog here.
        if (errorCode == 5
                || errorCode == 4
                || errorCode == 12
                || errorCode == 23
                || errorCode == 27
                || errorCode == 26
                || errorCode == 7) {
            // Of the silent codes, only 12 does anything further, and only when the context is a
            // MainActivity; the credential action string is then passed with false.
            if (context instanceof  MainActivity && 12 == errorCode) {
                ((ApiActivity) context).handleSpecialError("actionInValidCredential", false);
            }
        } else if (context instanceof Activity && !((Activity) context).isFinishing()) {
            // Reached only for an Activity that is not finishing, so no dialog opens on a closing
            // screen. The branches are tested in order, and codes 1 and 34 show the same
            // no-connection message.
            if (errorCode == 9) {
                MessageAlertDialog.showResMessage(context, R.string.error_connection_timeout);
            } else if (errorCode == 1) {
                MessageAlertDialog.showResMessage(context, R.string.error_no_connection);
            } else if (errorCode == 34) {
                MessageAlertDialog.showResMessage(context, R.string.error_no_connection);
            } else if (errorCode == 10) {
                MessageAlertDialog.showResMessage(context, R.string.error_connection_general);
            } else if (errorCode == 14) {
                MessageAlertDialog.showResMessage(context, R.string.error_wrong_date);
            } else if (errorCode == 20) {
                MessageAlertDialog.showResMessage(context, R.string.error_invalid_ip);
            } else if (errorCode == 15 || errorCode == 16) {
                // Codes 15 and 16 both map to the invalid email message.
                MessageAlertDialog.showResMessage(context, R.string.error_invalid_email);
            } else if (28 == errorCode) {
                // Code 28 asks the activity to handle a permission error, except in
                // UpdateAccountActivity, where nothing happens.
                if (context instanceof ApiActivity && !(context instanceof UpdateAccountActivity)) {
                    ((ApiActivity) context).handleSpecialError("actionSystemPermissionError", false);
                }
            } else if (31 == errorCode) {
                // Deliberately ignored.
            } else if (32 == errorCode) {
                MessageAlertDialog.showResMessage(context, R.string.error_invalid_search_xml);
            } else if (33 == errorCode) {
                MessageAlertDialog.showResMessage(context, R.string.error_internal_server_error);
            } else if (35 == errorCode) {
                // Codes 35, 38 and 40 use the variant that takes explicit title and close-button
                // resources.
                MessageAlertDialog.showResMessageWithButton(context, R.string.error_binding_not_found, R.string.uem_error, R.string.uem_close);
            } else if (38 == errorCode) {
                MessageAlertDialog.showResMessageWithButton(context, R.string.error_sender_blocked, R.string.uem_error, R.string.uem_close);
            } else if (40 == errorCode) {
                MessageAlertDialog.showResMessageWithButton(context, R.string.error_expired_message, R.string.uem_error, R.string.uem_close);
            } else if (errorCode == 0) {
                //result success
                return true;
            } else if (errorCode == 37) {
                // Code 37 reuses the invalid-credential action and, unlike code 12, applies to any
                // ApiActivity.
                if ((context instanceof ApiActivity)) {
                    ((ApiActivity) context).handleSpecialError("actionInValidCredential", false);
                }
            }
            else if (errorCode == 42) {
                // Code 42 shows its message with its own title resource.
                MessageAlertDialog.showResMessageWithTitle(context, R.string.admin_held_error_content_reach_desc, R.string.admin_held_error_content_reach_title);
            }else { //Error General

                // Any other code, such as 2 or 99, shows the general error message.
                MessageAlertDialog.showResMessage(context, R.string.error_general);
            }
        }
        return false;
    }

    /**
     * Unlike handleApiError, no Activity or finishing check guards the dialogs here, and unmatched
     * codes count as invalid credentials rather than a general error. Returns true only for 0.
     */
    public static boolean handleLoginError(final Context context, int errorCode) {
        if (errorCode == 5
                || errorCode == 4
                || errorCode == 26
                || errorCode == 17
                || errorCode == 35
                || errorCode == 27) {
            // These codes return false without a dialog and leave the reaction to the caller.
            return false;
        } else if (errorCode == 8) {
            // The cleanup task is submitted before the dialog appears, so it is queued whether or
            // not the user taps OK. The dialog's OK button restarts to the launcher only when the
            // context is an ApiActivity.
            TaskManager.getInstance().submitTask(new DatabaseCorruptionCleanupTask(context), null);

            MessageAlertDialog.showResMessageWithListener(context, R.string.error_login_io_message, R.string.error_login_io_title, R.string.uem_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (context instanceof ApiActivity) {
                        ((ApiActivity) context).restartToLauncher();;
                    }
                }
            });
        } else if (errorCode == 9) {
            MessageAlertDialog.showResMessage(context, R.string.error_connection_timeout);
        } else if (errorCode == 1
                || errorCode == 34) {
            MessageAlertDialog.showResMessage(context, R.string.error_no_connection);
        } else if (errorCode == 10) {
            MessageAlertDialog.showResMessage(context, R.string.error_connection_general);
        } else if (errorCode == 14) {
            MessageAlertDialog.showResMessage(context, R.string.error_wrong_date);
        } else if (errorCode == 20) {
            MessageAlertDialog.showResMessage(context, R.string.error_invalid_ip);
        } else if (errorCode == 23) {
            MessageAlertDialog.showResMessage(context, R.string.error_update_app);
        } else if (errorCode == 0) {//result success
            return true;
        } else { //Invalid credentials
            // Any code not matched above, for example 3 or 99, is reported as invalid credentials.
            MessageAlertDialog.showResMessage(context, R.string.error_invalid_credentials);
        }
        return false;
    }
}
