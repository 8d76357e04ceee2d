/*
 * Holds no state; each show call builds a new AlertDialog. One SelectionDialogListener receives
 * both the pick and the dismiss, so it can act once the dialog is gone.
 */
package com.ixreto.msa.v3.application.presentation.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixreto.ui.dialog.listener.SelectionDialogListener;

import java.util.List;

/**
 * Single-choice list dialog. A pick tells the listener the list tag and the item, then closes the
 * dialog; the listener is also told when the dialog closes, picked or not.
 */
public class OptionsDialog {

    /**
     * selection is the index that starts checked, and -1 checks none. listTag is only passed back,
     * so one listener can serve several lists.
     */
    public void show(Context context, String title, List<String> items, final int listTag, int selection,
                     final SelectionDialogListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items.toArray(new String[0]), selection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is set before the item, so when the listener gets the index it
                        // already knows which list it belongs to.
                        listener.setListTag(listTag);
                        listener.setSelectedItem(which);
                        // Dismissing triggers the listener's onDismiss, so a pick is always
                        // followed by a dismiss callback.
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(listener)
                .show();
    }
}
