/*
 * Shows a toast with the given text, long when longDuration is true and short otherwise.
 */
package com.ixreto.msa.v3.application.presentation.views.custom;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String message, boolean longDuration) {
        if (longDuration) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
