package com.ixreto.keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.ixreto.R;

/**
 * Utility class to handle permissions requests.
 */
public class PermissionHelper {

    /**
     * Determine if permission is granted.
     * @param permission The permission.
     * @param permissions The string array of permissions.
     * @param grantResults The result array.
     * @return True if it's found and granted, false otherwise.
     */
    public static boolean isPermissionGranted(String permission, String[] permissions, int[] grantResults) {
        // Mismatched arrays are treated as not granted.
        if (permissions.length != grantResults.length)
            return false;

        // iterate over permissions that were requested, looking for the one we want and seeing if it's granted.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(permission))
                return (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        // A permission absent from the results counts as granted. Two empty arrays therefore also
        // return true.
        return true; // permission not found in list, so we don't care
    }

    /**
     * Evaluate overall result array such that no permission is denied.
     * @param array Permission request results.
     * @return True if all granted, false otherwise.
     */
    public static boolean allGranted(int[] array) {
        // An empty array counts as all granted.
        for (int value : array) {
            if (value == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return true;
    }

    /**
     * Evaluate if permission is already granted.
     * @param permission The permission.
     * @param context Application context.
     * @return True if already granted, false if not.
     */
    public static boolean hasPermission(String permission, Context context) {
        // A null context is reported as not granted instead of calling the permission check.
        return (context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Shows an alert dialog explaining a permission is required for a screen or function to work,
     * telling the user that a permission was denied.
     * @param activity The activity source.
     * @param message The message shown to the user.
     * @param endAffinity True offers an exit button that finishes the activity. False offers a cancel
     *                    button that hides the dialog.
     */
    public static void showPermissionDialog(final Activity activity, String message, final boolean endAffinity) {
        // Skip the dialog for an activity that is already closing.
        if (activity == null || activity.isFinishing())
            return;

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity, R.style.dialog);

        dlgAlert.setMessage(message);

        if (endAffinity) {
            dlgAlert.setNegativeButton(activity.getString(R.string.all_exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    activity.finish(); // user is finishing task
                }
            });
        } else {
            dlgAlert.setNegativeButton(activity.getString(R.string.uem_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss(); // hide this prompt and stay on this screen
                }
            });
        }
        dlgAlert.setPositiveButton(activity.getString(R.string.all_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                openAppSettings(activity); // let user turn on permissions for this app in Settings
            }
        });

        // show the dialog.
        AlertDialog alert = dlgAlert.create();
        // Checked again because the activity may start finishing while the dialog is built.
        // Showing a dialog on a finishing activity can fail.
        if (!activity.isFinishing()) {
            alert.show();
        }
    }

    /**
     * Goes to this application's settings where permissions can be changed
     * @param context Application context.
     */
    private static void openAppSettings(final Context context) {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens this app's own details page in Settings.
        settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(settingsIntent);
    }

}
