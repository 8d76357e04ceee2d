/*
 * Asks for a name for a saved search in a dialog holding a prefilled text field and a clear icon.
 * newInstance puts the title and initial text in the arguments. onCreateDialog builds the view,
 * wires OK and Cancel to the SaveSearchListener, and attaches a text watcher that hides the clear
 * icon and disables OK whenever the text is empty or only whitespace. onStart raises the soft
 * keyboard after a short delay, and onDismiss reports every dismissal to the listener after any OK
 * or Cancel callback.
 */
package com.ixreto.msa.v3.application.presentation.views.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixreto.R;

public class SaveSearchDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog from the arguments; the empty default applies only when there are no
     * arguments.
     */
    private String initialText;
    private SaveSearchDialogFragment.SaveSearchListener listener;
    /**
     * Kept as a field so the button handler, the clear icon and the delayed keyboard request in
     * onStart all reach the same view.
     */
    private EditText inputField;

    public SaveSearchDialogFragment() {
    }

    public interface SaveSearchListener {
        void onSaveConfirmed(String result);
        void onActionCancelled();
        void onDialogDismissed();
    }

    public static SaveSearchDialogFragment newInstance(String title, String text) {
        SaveSearchDialogFragment fragment = new SaveSearchDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", title);
        bundle.putString("dialog_input", text);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String title = "";
        initialText = "";
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("dialog_title");
            initialText = args.getString("dialog_input");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        builder.setTitle(title);

        View saveSearchView = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_search, null);

        builder.setView(saveSearchView);
        inputField = (EditText) saveSearchView.findViewById(R.id.dialogSaveSearchInputET);
        ImageView clearIV = saveSearchView.findViewById(R.id.dialogSaveSearchClearIV);

        inputField.setText(initialText);
        // The clear icon starts visible only when there is prefilled text; otherwise it keeps the
        // visibility set in the layout.
        if (initialText.length() > 0) {
            clearIV.setVisibility(View.VISIBLE);
        }

        clearIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below, which hides the icon again and
                // disables OK.
                inputField.setText("");
            }
        });

        builder.setPositiveButton(
            getResources().getString(R.string.uem_ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // The text is passed exactly as typed, without trimming.
                        listener.onSaveConfirmed(inputField.getText().toString());
                    }
                }
            }
        ).setNegativeButton(
            getResources().getString(R.string.uem_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onActionCancelled();
                    }
                }
            }
        );

        // The field takes focus before the dialog is created, so it is the focused view that
        // onStart looks up.
        inputField.requestFocus();
        AlertDialog dialog = builder.create();

        // The watcher is added after create because it needs the dialog for getButton. The buttons
        // exist once the dialog is shown, which happens before any typing.
        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            /*
             * Shows the clear button while the text is being edited.
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearIV.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

                Activity activity = getActivity();
                // For example, "  " trims to empty, so the icon is hidden and OK is disabled and
                // greyed; typing "a" shows the icon and re-enables OK.
                if (s != null && (s.toString().isEmpty() || s.toString().trim().isEmpty())) {
                    clearIV.setVisibility(View.GONE);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    if (activity != null && activity.getResources() != null) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.text_disabled));
                    }
                } else {
                    clearIV.setVisibility(View.VISIBLE);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    // Black is only a fallback, because the button colour resource overrides it
                    // whenever the Activity is available.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    if (activity != null && activity.getResources() != null) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.button));
                    }
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // This runs for OK, Cancel and any other dismissal, so onDialogDismissed always follows a
        // button callback.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is requested only when some view has focus. The 200 ms delay gives the
        // dialog window time to take focus before showSoftInput is called.
        if (getDialog().getCurrentFocus() != null) {
            getDialog().getCurrentFocus().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    // The fragment may be detached by the time the delayed task runs, so a null
                    // Activity skips the request.
                    if (activity != null) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputField, 0);
                    }
                }
            }, 200);
        }
    }

    /**
     * The listener is read only when a callback fires, so it may be set before or after the dialog
     * is shown.
     */
    public void setListener(SaveSearchDialogFragment.SaveSearchListener listener) {
        this.listener = listener;
    }
}
