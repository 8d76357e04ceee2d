/*
 * Detects root by looking for an su file on the PATH, and manages a warning dialog whose
 * acceptance is stored as a boolean in private preferences. showRootWarning and
 * hasAcceptedRootWarning read the same file and key, so once OK is pressed the dialog no longer
 * appears and the check returns true.
 */
package com.ixreto.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ixreto.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

public class RootDetector implements RootChecker {

    @Override
    public void showRootWarning(final DialogInterface.OnClickListener listener, final Context context) {

        SharedPreferences sharedPref
                = context.getSharedPreferences("ROOT_MANAGER", Context.MODE_PRIVATE);
        boolean flag = sharedPref.getBoolean("USER_HAS_ACCEPTED_ROOT_PERMISSION_WARNING", false);
        // Once the warning has been accepted, the method returns without calling the listener.
        if (flag) {
            return;
        }

        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.rooted_device)
                .setMessage(R.string.rooted_device_description)
                .setPositiveButton(R.string.uem_ok, (dialog, which) -> {
                    SharedPreferences s = context.getSharedPreferences("ROOT_MANAGER", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = s.edit();
                    editor.putBoolean("USER_HAS_ACCEPTED_ROOT_PERMISSION_WARNING", true);
                    editor.apply();
                    // The flag is stored before the listener runs; Cancel only dismisses the
                    // dialog, so the warning appears again on the next call.
                    listener.onClick(dialog, which);
                }).setNegativeButton(R.string.uem_cancel, (dialog, which) -> {
            dialog.cancel();
        }).show();
    }

    @Override
    public boolean hasAcceptedRootWarning(Context context) {
        SharedPreferences sharedPref
                = context.getSharedPreferences("ROOT_MANAGER", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("USER_HAS_ACCEPTED_ROOT_PERMISSION_WARNING", false);
    }

    @Override
    public boolean isRooted() {
        String pathVar = System.getenv("PATH");
        if (pathVar != null && !pathVar.isEmpty()) {
            // For a PATH of "/sbin:/system/bin" this checks /sbin/su and then /system/bin/su,
            // stopping at the first that exists; an unset or empty PATH gives false.
            String[] paths = pathVar.split(":");
            for (String path : paths) {
                File f = new File(path, "su");
                if (f.exists()) {
                    return true;
                }
            }
        }
        return false;
    }
}
