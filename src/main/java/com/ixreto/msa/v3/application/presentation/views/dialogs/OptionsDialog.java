package com.ixreto.msa.v3.application.presentation.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixreto.R;
import com.ixreto.ui.dialog.listener.SelectionDialogListener;

import java.util.List;

/**
 * Single-choice list dialog for the composer's policy options. A tap reports the list tag and the
 * chosen index to the listener and closes the dialog; the listener is told of every dismissal.
 */
public class OptionsDialog {

    public AlertDialog show(Context context, String title, List<String> items, final int listTag,
                            int selection, final SelectionDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.dialog)
                .setTitle(title)
                .setSingleChoiceItems(items.toArray(new CharSequence[0]), selection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.setListTag(listTag);
                                listener.setSelectedItem(which);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.uem_cancel, null)
                .setOnDismissListener(listener)
                .create();
        dialog.show();
        return dialog;
    }
}
