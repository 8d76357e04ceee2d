/*
 * Builds a two-button confirmation dialog whose title and message travel in the fragment
 * arguments, so newInstance has to supply them before onCreateDialog reads them back. Clicks are
 * reported through a ConfirmListener registered with setListener: OK calls onConfirm and Cancel
 * calls onCancel. With no listener set, a click only closes the dialog.
 */
package com.ixreto.msa.v3.application.presentation.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixreto.R;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * The empty public constructor lets the framework recreate the fragment, so all content comes
     * from the arguments bundle.
     */
    public ConfirmDialogFragment() {
    }

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * The listener is read at click time rather than when the dialog is built, so one set after
     * onCreateDialog still receives the callbacks.
     */
    ConfirmListener listener;

    /**
     * The key strings written here must match the ones read back in onCreateDialog.
     */
    public static ConfirmDialogFragment newInstance(String title, String description) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", title);
        bundle.putString("dialog_message", description);
        fragment.setArguments(bundle);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // These empty defaults apply only when there is no arguments bundle at all; a bundle that
        // lacks a key yields null instead.
        String title = "";
        String description = "";

        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("dialog_title");
            description = args.getString("dialog_message");
        }

        Dialog dialog = null;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        builder.setTitle(title);
        builder.setMessage(description);

        // AlertDialog buttons dismiss the dialog after their click handler returns, so these
        // handlers only forward the choice to the listener.
        builder.setPositiveButton(
            getResources().getString(R.string.uem_ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }
            }
        ).setNegativeButton(
            getResources().getString(R.string.uem_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        );

        dialog = builder.create();
        return dialog;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }


}
