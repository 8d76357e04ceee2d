/*
 * Collects an e-mail address in a dialog whose title, description, hint, error text and button
 * labels all arrive as arguments from newInstance. onCreateDialog builds the view and attaches a
 * watcher that shows the error and disables OK unless the text matches the platform e-mail
 * pattern. onStart sets the initial OK state after a 200 ms delay, once the buttons exist. The
 * dialog field is shared between these steps so updatePositiveButton can reach the buttons.
 * Results go to a TextInputListener: OK sends the text, Cancel reports onCancel, and every
 * dismissal reports onDismissed.
 */
package com.ixreto.msa.v3.application.presentation.views.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.ixreto.R;

public class TextInputDialogFragment extends DialogFragment {

    private TextInputListener listener;
    private EditText inputField;
    private TextInputLayout inputLayout;
    /**
     * Assigned in onCreateDialog, then read by the text watcher and by the delayed task in
     * onStart.
     */
    private AlertDialog dialog = null;
    private String inputHint;
    /**
     * Shown under the field while the text is not a valid address; it is null if the argument was
     * missing.
     */
    private String errorMessage;

    public TextInputDialogFragment() {
    }

    public interface TextInputListener {
        void onTextEntered(String result);
        void onCancel();
        void onDismissed();
    }

    /**
     * All six values are read back by key in onCreateDialog; the hint is stored under
     * dialog_input.
     */
    public static TextInputDialogFragment newInstance(String title, String description, String hint, String error, String ok, String cancel) {
        TextInputDialogFragment fragment = new TextInputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", title);
        bundle.putString("dialog_description", description);
        bundle.putString("dialog_input", hint);
        bundle.putString("dialog_error", error);
        bundle.putString("dialog_ok", ok);
        bundle.putString("dialog_cancel", cancel);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // These defaults apply only without arguments. With arguments present, each missing key
        // yields null, and a null description means no message line.
        String title = "";
        String description = null;
        String ok = "";
        String cancel = "";

        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("dialog_title");
            description = args.getString("dialog_description");
            ok = args.getString("dialog_ok");
            cancel = args.getString("dialog_cancel");
        }

        // The resource labels are used only when the whole bundle is missing, not when a single
        // label is null.
        if (args == null) {
            ok = getResources().getString(R.string.uem_ok);
            cancel = getResources().getString(R.string.uem_cancel);
        }

        inputHint = "";
        errorMessage = "";
        if (args != null) {
            inputHint = args.getString("dialog_input");
            errorMessage = args.getString("dialog_error");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        builder.setTitle(title);
        if (description != null) {
            builder.setMessage(description);
        }

        View textView = getActivity().getLayoutInflater().inflate(R.layout.dialog_input_text, null);

        builder.setView(textView);
        // The TextInputLayout displays the error, while the EditText inside it holds the typed
        // text.
        inputLayout = (TextInputLayout) textView.findViewById(R.id.dialogInputTextTIL);
        inputField = (EditText) textView.findViewById(R.id.dialogInputTextET);
        inputField.setHint(inputHint);

        builder.setPositiveButton(
            ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onTextEntered(inputField.getText().toString());
                    }
                }
            }
        ).setNegativeButton(
            cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        ).setCancelable(false);

        // The field takes focus so that onStart finds a focused view and schedules the keyboard
        // and the button update.
        inputField.requestFocus();

        dialog = builder.create();

        // The watcher is attached after create, because updatePositiveButton needs the dialog,
        // whose buttons exist once it is shown.
        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s != null && (s.toString().isEmpty() || s.toString().trim().isEmpty())) {
                    updatePositiveButton(dialog, false);
                } else {
                    // Only a valid e-mail address enables the positive button
                    String string = inputField.getText().toString();
                    if (!Patterns.EMAIL_ADDRESS.matcher(string).matches()) {
                        inputLayout.setError(errorMessage);
                        updatePositiveButton(dialog, false);
                    } else {
                        // Turning the error off removes both the error text and the space reserved
                        // for it under the field.
                        inputLayout.setErrorEnabled(false);
                        updatePositiveButton(dialog, true);
                    }
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs after the OK or Cancel callback as well as for any other dismissal, so
        // onDismissed always comes last.
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Like the other input dialogs, the keyboard request waits 200 ms after the dialog starts
        // and runs only if a view has focus.
        if (getDialog().getCurrentFocus() != null) {
            getDialog().getCurrentFocus().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    // A detached fragment has no Activity, and then both the keyboard request and
                    // the button update are skipped.
                    if (activity != null) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputField, 0);

                        // OK follows whether the field holds a valid address. This happens here,
                        // not in onCreateDialog, because getButton returns nothing before the
                        // dialog is shown.
                        updatePositiveButton(dialog, Patterns.EMAIL_ADDRESS.matcher(inputField.getText().toString()).matches());
                    }
                }
            }, 200);
        }
    }

    /**
     * Enables OK and gives it the button colour, or disables it and greys it out; the colour is
     * set only while an Activity with resources is attached. Call it only once the dialog is
     * shown, because getButton needs the created buttons.
     */
    public void updatePositiveButton(AlertDialog dialog, boolean value) {
        Activity activity = getActivity();
        if (value) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            if (activity != null && activity.getResources() != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.button));
            }
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            if (activity != null && activity.getResources() != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.text_disabled));
            }
        }
    }

    /**
     * The listener is read only when a callback fires, so it may be set before or after the dialog
     * is shown.
     */
    public void setListener(TextInputListener listener) {
        this.listener = listener;
    }
}
