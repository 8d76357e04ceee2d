/*
 * Shows the fields of a DeliveryReceipt in a read-only dialog. newInstance stores the receipt as a
 * Parcelable argument, and onCreateDialog unpacks it, fills the labelled rows of an inflated
 * layout and adds two buttons. Close just dismisses. The copy button puts the receipt's reference
 * on the clipboard as plain text, confirms with a short toast and then dismisses. Nothing is
 * reported back to the caller; everything the fragment shows comes from its arguments.
 */
package com.ixreto.msa.v3.application.presentation.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixreto.R;
import com.ixreto.account.DeliveryReceipt;

public class DeliveryReceiptStatusDialogFragment extends DialogFragment {

    /**
     * Assigned from the arguments on each onCreateDialog call and read again later by the copy
     * button's click handler.
     */
    private DeliveryReceipt receipt;

    public DeliveryReceiptStatusDialogFragment() {
    }

    public static DeliveryReceiptStatusDialogFragment newInstance(DeliveryReceipt receipt) {
        DeliveryReceiptStatusDialogFragment fragment = new DeliveryReceiptStatusDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("dialog_receipt", receipt);
        fragment.setArguments(bundle);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // There is no null check on the arguments here, so the fragment must be created through
        // newInstance.
        receipt = getArguments().getParcelable("dialog_receipt");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        builder.setTitle(getContext().getResources().getString(R.string.message_delivery_status_dialog_title));

        // The layout is inflated without a parent because setView hands it to the AlertDialog,
        // which supplies the container. Each row pairs a header, built from a string resource with
        // a colon appended, with one receipt value: the address as recipient, the detail under the
        // remote IP header, and the reference under the acknowledgement header.
        View receiptView = getActivity().getLayoutInflater().inflate(R.layout.dialog_delivery_receipt_status, null);
        ((TextView)receiptView.findViewById(R.id.delivery_status_dialog_recipient_header)).setText(getContext().getString(R.string.recipient_sent_dashboard) + ":");
        ((TextView)receiptView.findViewById(R.id.delivery_status_dialog_recipient)).setText(receipt.getAddress());

        ((TextView)receiptView.findViewById(R.id.delivery_status_dialog_remoteip_header)).setText(getContext().getString(R.string.message_delivery_status_remote_ip) + ":");
        ((TextView)receiptView.findViewById(R.id.delivery_status_dialog_remoteip)).setText(receipt.getDetail());

        ((TextView)receiptView.findViewById(R.id.delivery_status_dialog_acknowledgement_header)).setText(getContext().getString(R.string.message_delivery_status_acknowledgement) + ":");
        ((TextView)receiptView.findViewById(R.id.delivery_status_dialog_acknowledgement)).setText(receipt.getReference());

        builder.setView(receiptView);
        // Close only dismisses, and the copy button dismisses as well once its work is done, so
        // both buttons end the dialog.
        builder.setNegativeButton(getContext().getString(R.string.uem_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DeliveryReceiptStatusDialogFragment.this.dismiss();
            }
        }).setPositiveButton(
            getContext().getString(R.string.message_delivery_status_copy_details),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the reference is copied, and it serves as both the clip's label and its
                    // text.
                    String copyString = receipt.getReference();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(copyString, copyString);
                    clipboard.setPrimaryClip(clip);
                    // The toast is built from the fragment's context before dismiss runs, while
                    // the fragment is still attached.
                    Toast.makeText(getContext(), getContext().getString(R.string.message_delivery_status_details_copied), Toast.LENGTH_SHORT).show();

                    DeliveryReceiptStatusDialogFragment.this.dismiss();
                }
            }
        );

        return builder.create();
    }

}
