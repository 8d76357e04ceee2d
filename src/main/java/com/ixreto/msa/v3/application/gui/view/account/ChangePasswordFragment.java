/*
 * Password-change screen. It reads password rules and an account from the fragment arguments,
 * hides the rule hints the rules do not demand, and sends every edit of its three fields to a
 * PasswordRulesPresenter. The presenter reports back through the PasswordFormView methods, which
 * set each rule's icon, enable saving and ask for confirmation. The shared saveEnabled flag drives
 * the toolbar save item through invalidateOptionsMenu. Save calls presenter.onPasswordCleared, the
 * confirmation dialog's button calls presenter.submit, and showAttempts hands an error code to
 * handleFailure. handleFailure either shows a dialog or resends through SenderActionHandler, whose
 * ChangeSuccessListener clears the fields and finishes the activity with a reload result.
 */
package com.ixreto.msa.v3.application.gui.view.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.PasswordRulesResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.pinlock.view.listener.ActionResultListener;
import com.ixreto.pinlock.view.listener.IndexResultListener;
import com.ixreto.pinlock.view.listener.PasswordFormView;
import com.ixreto.pinlock.view.listener.PasswordRulesPresenter;
import com.ixreto.pinlock.view.listener.SenderActionHandler;
import com.ixreto.pinlock.view.listener.SingleActionHandler;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.UpdateAccountActivity;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;

public class ChangePasswordFragment extends Fragment implements PasswordFormView
{
    private TextView lengthText;
    private TextView lowercaseText;
    private TextView uppercaseText;
    private TextView numericText;
    private TextView nonAlphaText;
    private TextView tooSimilarText;
    private TextView confirmText;
    private ProgressBar progressBar;
    private EditText currentEdit;
    private EditText newEdit;
    private EditText confirmEdit;
    private TextWatcher textWatcher;
    private View rootView;
    /**
     * The account whose password is changed; when the argument is a TokenSession it is replaced by
     * the account held in AuthRegistry.
     */
    private Entity account;
    private PasswordRulesResponse passwordRules;
    private PasswordRulesPresenter presenter;
    /**
     * Enabled state of the save toolbar item. onCreateOptionsMenu and onPrepareOptionsMenu read
     * it, so a change only appears after invalidateOptionsMenu.
     */
    private boolean saveEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A retained instance keeps the presenter, rules and saveEnabled across configuration
        // changes, and onCreate is not called again, so the presenter is built only once.
        setRetainInstance(true);
        setHasOptionsMenu(false);

        // The rules must be supplied under "pdRules"; onCreateView reads their fields without a
        // null check.
        passwordRules = getArguments().getParcelable("pdRules");

        // The presenter is built before any view exists. Its first evaluation may reach view
        // callbacks while the TextView fields are still null, and setStatusIcon ignores a null
        // view.
        initPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setRetainInstance(true);
        rootView = inflater.inflate(R.layout.change_password, container, false);
        // The options menu is turned on only once the view exists, after onCreate turned it off.
        setHasOptionsMenu(true);
        account = getArguments().getParcelable(Entity.class.getName());
        if (account != null && account instanceof TokenSession)
            account = AuthRegistry.getInstance().getAccount();

        if (rootView != null)
        {

            lengthText = rootView.findViewById(R.id.msa_change_password_length_text);
            // A minimum length of 0 means there is no length rule, so its hint is hidden.
            // Otherwise "$NUMBER$" in the layout text is replaced, so with a minimum of 8 the hint
            // shows 8 in its place.
            if (passwordRules.getMinPasswordLength() == 0)
            {
                lengthText.setVisibility(View.GONE);
            } else
            {
                lengthText.setText(lengthText.getText().toString().replace("$NUMBER$", Long.toString(passwordRules.getMinPasswordLength())));
            }
            // Each character-class hint stays visible only when the rules require that class.
            lowercaseText = rootView.findViewById(R.id.msa_change_password_lowercase_text);
            if (!passwordRules.getPasswordLowerChar())
                lowercaseText.setVisibility(View.GONE);
            uppercaseText = rootView.findViewById(R.id.msa_change_password_uppercase_text);
            if (!passwordRules.getPasswordUpperChar())
                uppercaseText.setVisibility(View.GONE);
            numericText = rootView.findViewById(R.id.msa_change_password_numeric_text);
            if (!passwordRules.getPasswordNumericChar())
                numericText.setVisibility(View.GONE);
            nonAlphaText = rootView.findViewById(R.id.msa_change_password_nonalpha_text);
            if (!passwordRules.getPasswordSpecialChar())
                nonAlphaText.setVisibility(View.GONE);
            tooSimilarText = rootView.findViewById(R.id.msa_change_password_too_similar_text);
            confirmText = rootView.findViewById(R.id.msa_change_password_confirm_text);
            // The confirmation hint starts with the inactive icon until the presenter reports a
            // match.
            setStatusIcon(false, confirmText, R.drawable.changepassword_inactive);
            currentEdit = rootView.findViewById(R.id.msa_change_password_current_edit);
            newEdit = rootView.findViewById(R.id.msa_change_password_new_edit);
            confirmEdit = rootView.findViewById(R.id.msa_change_password_confirm_edit);
            progressBar = rootView.findViewById(R.id.msa_change_password_progress_bar);

            // A single watcher is shared by all three fields. Any edit sends the current contents
            // of all three to the presenter, so every rule is evaluated again.
            textWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (null != presenter && currentEdit != null && newEdit != null && confirmEdit != null)
                    {
                        Activity activity = getActivity();
                        // Edits made while the fragment is detached or the activity is finishing
                        // are not forwarded to the presenter.
                        if (activity != null && !activity.isFinishing() && isAdded())
                        {
                            presenter.onPasswordChanged(currentEdit.getText(), newEdit.getText(), confirmEdit.getText());
                        }
                    }
                }
            };

            if (currentEdit != null)
                currentEdit.addTextChangedListener(textWatcher);
            if (newEdit != null)
                newEdit.addTextChangedListener(textWatcher);
            if (confirmEdit != null)
                confirmEdit.addTextChangedListener(textWatcher);

        }

        return rootView;
    }

    /**
     * Creates and starts the presenter for the current password rules
     */
    private void initPresenter()
    {
        presenter = new PasswordRulesPresenter(this, passwordRules);
        // Evaluating empty input once sets the starting rule icons and save state before the user
        // types.
        presenter.onPasswordChanged(null, null, null);
    }

    @Override
    public void showAttempts(int attempts)
    {
        // The value is used as an error code: handleFailure turns it into a dialog, a resend or a
        // finish.
        handleFailure(attempts);
    }

    @Override
    public void setMatchError(boolean state)
    {
        // Here state means the rule is met: true shows the success icon and false the error icon.
        setStatusIcon(state, confirmText, R.drawable.changepassword_error);
    }

    @Override
    public void clearErrors()
    {
        setStatusIcon(false, confirmText, R.drawable.changepassword_inactive);
    }

    @Override
    public void setLengthError(boolean state)
    {
        // For each rule setter below, true shows the success icon and false the grey inactive
        // icon, not an error icon.
        setStatusIcon(state, lengthText, R.drawable.changepassword_inactive);
    }

    @Override
    public void setLowerCaseError(boolean state)
    {
        setStatusIcon(state, lowercaseText, R.drawable.changepassword_inactive);
    }

    @Override
    public void setUpperCaseError(boolean state)
    {
        setStatusIcon(state, uppercaseText, R.drawable.changepassword_inactive);
    }

    @Override
    public void setNumericError(boolean state)
    {
        setStatusIcon(state, numericText, R.drawable.changepassword_inactive);

    }

    @Override
    public void setSpecialError(boolean state)
    {

        setStatusIcon(state, nonAlphaText, R.drawable.changepassword_inactive);
    }

    @Override
    public void setChangedError(boolean state)
    {
        // Unlike the other setters, true hides the too-similar hint. False shows it, and because
        // setStatusIcon receives false it uses the error icon.
        if(tooSimilarText!=null) {
            if (state)
                tooSimilarText.setVisibility(View.GONE);
            else {
                tooSimilarText.setVisibility(View.VISIBLE);
                setStatusIcon(state, tooSimilarText, R.drawable.changepassword_error);
            }
        }
    }

    @Override
    public void showRulesHint()
    {
        // Resets the too-similar hint to the inactive icon without changing its visibility.
        setStatusIcon(false, tooSimilarText, R.drawable.changepassword_inactive);

    }

    @Override
    public void showMatch()
    {
    }

    @Override
    public void setValid(boolean isValid)
    {
        // The menu is rebuilt only when the value changes, so the same report repeated on every
        // keystroke does not refresh the toolbar.
        if (isValid != saveEnabled)
        {
            saveEnabled = isValid;
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void showEmpty()
    {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || !isAdded())
            return;

        // One ConfirmDialogListener handles both the confirm click and the dismiss, so on dismiss
        // it knows whether the dialog closed through confirmation.
        ConfirmDialogListener dismissListener = new ConfirmDialogListener();
        MessageAlertDialog.showResMessageWithDismiss(activity,
                R.string.msa_change_password_user_confirmation_request_message,
                R.string.msa_change_password_user_confirmation_request_title,
                R.string.uem_confirm,
                dismissListener,
                true,
                dismissListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.activity_updateaccount_toolbar, menu);
        // The save item takes its first look from saveEnabled at inflation time.
        MenuItemStyler.applyMenuItemState(getResources(), menu.findItem(R.id.action_save_account), saveEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.action_save_account:
                if (presenter != null)
                {
                    // saveEnabled is cleared before the presenter runs, so later menu refreshes
                    // keep the item off until a callback turns it back on.
                    saveEnabled = false;
                    MenuItemStyler.applyMenuItemState(getResources(), item, saveEnabled);
                    // Only the current and new passwords are passed here; the confirm field is
                    // not.
                    presenter.onPasswordCleared(currentEdit.getText(), newEdit.getText());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || !isAdded())
            return;

        MenuItemStyler.applyMenuItemState(getResources(), menu.findItem(R.id.action_save_account), saveEnabled);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // With a retained instance this runs only when the fragment is finally destroyed, not on
        // rotation, so pending presenter work survives configuration changes.
        presenter.cancel();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Activity activity = getActivity();
        // The title is set only for AppCompat hosts, because getSupportActionBar exists only on
        // AppCompatActivity.
        if (activity == null || activity.isFinishing() || !isAdded() || !(activity instanceof AppCompatActivity))
            return;

        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

        // set the new title of the activity
        final ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (null != actionBar)
            actionBar.setTitle(getResources().getString(R.string.uem_login_change_cloud_password));

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing rootView makes handleFailure return early once the view is gone. The other view
        // fields keep their references.
        rootView = null;
    }

    public void finishSuccessfully()
    {
        Activity activity = getActivity();
        // The success is handled only for a live ConnectableActivity host; in any other case
        // nothing happens.
        if (activity == null || activity.isFinishing() || !isAdded() || !(activity instanceof ConnectableActivity))
            return;

        IndexResultListener indexResultListener = new IndexResultListener()
        {
            @Override
            public void onIndexResult(int index)
            {
                final Activity activity = getActivity();
                // AuthRegistry is reset before the liveness check, so the reset happens even if
                // the activity is already gone.
                AuthRegistry.getInstance().reset();
                if (activity == null || activity.isFinishing() || !isAdded())
                    return;

                Intent intent = new Intent();
                intent.putExtra(ResultKeys.reloadAppKey, new Bundle());
                // Result code 1101 with a reloadAppKey extra goes back to the caller. Code 4 in
                // handleFailure uses 1102 with the same extra.
                activity.setResult(1101, intent);
                activity.finish();
            }
        };
        new SingleActionHandler(indexResultListener).execute((ConnectableActivity) activity);
    }

    /**
     * Sets a single left drawable: the success icon when isActive is true, otherwise the given
     * resource. A null view is ignored, so callbacks can run before onCreateView.
     */
    public void setStatusIcon(boolean isActive, TextView textView, int inactiveIconResId)
    {
        if (textView != null)
        {
            if (isActive)
            {
                textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.changepassword_success), null, null, null);
            }
            else
            {
                textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(inactiveIconResId), null, null, null);
            }
        }
    }

    /**
     * Handle dialogs for errors
     */
    private void handleFailure(int archiveReasonCode)
    {
        final Activity activity = getActivity();

        // Handled only for an UpdateAccountActivity host with a live view; a null activity fails
        // the instanceof check. The resend paths cast to UpdateAccountActivity to block back
        // navigation.
        if (!(activity instanceof UpdateAccountActivity) || activity.isFinishing() || !isAdded() || rootView == null)
            return;

        // When handleApiError reports the code as retryable, the change is resent at once for the
        // same account and back navigation is blocked while it runs.
        boolean retry = ApiErrorHandler.handleApiError(getActivity(), archiveReasonCode);
        if (retry)
        {
            SenderActionHandler senderActionHandler = new SenderActionHandler(new ChangeSuccessListener());
            senderActionHandler.execute((ConnectableActivity) activity, account);
            ((UpdateAccountActivity) activity).setBackNavigationBlocked(true);
        }
        else
        {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            AlertDialog.Builder builder;
            // A code that is not retried goes to a dialog. Apart from code 4, each path either
            // turns save back on or resends once the dialog is dismissed.
            switch (archiveReasonCode)
            {
                // Code 28: when the no-permission dialog closes by button or back, the dismiss
                // listener shows the progress bar and resends.
                case 28:
                    builder = new AlertDialog.Builder(activity, R.style.dialog);
                    builder.setMessage(getResources().getString(R.string.uem_no_permission));
                    builder.setNegativeButton(getResources().getText(R.string.uem_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog licenseAlertDialog = builder.create();
                    licenseAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            dialog.dismiss();
                        }
                    });
                    licenseAlertDialog.show();
                    licenseAlertDialog.setCanceledOnTouchOutside(false);

                    licenseAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            if (progressBar != null)
                                progressBar.setVisibility(View.VISIBLE);
                            Activity activity = getActivity();
                            if (activity instanceof ConnectableActivity && !activity.isFinishing() && isAdded())
                            {
                                SenderActionHandler senderActionHandler = new SenderActionHandler(new ChangeSuccessListener());
                                ((UpdateAccountActivity) activity).setBackNavigationBlocked(true);
                                senderActionHandler.execute((ConnectableActivity) activity, account);
                            }
                        }
                    });

                    break;
                // Code 27: offers a portal link built from the account and turns save back on at
                // once, without waiting for the dialog.
                case 27:
                    builder = new AlertDialog.Builder(activity, R.style.dialog);
                    String warningMessage = getResources().getString(R.string.error_password_expired);
                    builder.setMessage(warningMessage);
                    builder.setPositiveButton(getResources().getText(R.string.uem_visit_portal), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            String url = DeviceInfo.getInstance().getWebmailUrl(account);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    });
                    builder.setNegativeButton(getResources().getText(R.string.uem_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    saveEnabled = true;
                    activity.invalidateOptionsMenu();
                    break;
                // Code 26: the same flow as 28 with a different message; dismissing the dialog
                // shows progress and resends.
                case 26:
                    builder = new AlertDialog.Builder(activity, R.style.dialog);
                    builder.setMessage(getResources().getString(R.string.error_new_auth));
                    builder.setNegativeButton(getResources().getText(R.string.uem_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            dialog.dismiss();
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            if (progressBar != null)
                                progressBar.setVisibility(View.VISIBLE);
                            Activity activity = getActivity();
                            if (activity instanceof ConnectableActivity && !activity.isFinishing() && isAdded())
                            {
                                SenderActionHandler senderActionHandler = new SenderActionHandler(new ChangeSuccessListener());
                                senderActionHandler.execute((ConnectableActivity) activity, account);
                                ((UpdateAccountActivity) activity).setBackNavigationBlocked(true);
                            }
                        }
                    });
                    dialog.show();
                    break;
                // Codes 12 and 37 share the invalid-credential dialog; save comes back on only
                // when it is dismissed.
                case 12:
                case 37:
                    MessageAlertDialog.showResMessageWithDismissListener(activity, R.string.error_change_password_invalid_credential,
                            R.string.error_unable_to_change_password, new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    saveEnabled = true;
                                    activity.invalidateOptionsMenu();
                                }
                            });
                    break;
                // Code 23: the same dismiss handling as 12 and 37, with the update-app message.
                case 23:
                    MessageAlertDialog.showResMessageWithDismissListener(activity, R.string.error_update_app, 0, new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            saveEnabled = true;
                            activity.invalidateOptionsMenu();
                        }
                    });
                    break;
                // Code 4: no dialog; the activity finishes at once with result 1102 and a
                // reloadAppKey extra.
                case 4:
                    Intent intent = new Intent();
                    intent.putExtra(ResultKeys.reloadAppKey, new Bundle());
                    activity.setResult(1102, intent);
                    activity.finish();
                    break;
                // Any other code only turns save back on, so the user can try again.
                default:
                    saveEnabled = true;
                    activity.invalidateOptionsMenu();
                    break;
            }
        }
    }

    /**
     * Passed to SenderActionHandler for resends. errorCode is never read, so for any code the
     * account is removed from AuthRegistry, the fields are cleared and finishSuccessfully runs.
     */
    private class ChangeSuccessListener implements ActionResultListener
    {
        @Override
        public void onActionResult(int errorCode, Entity account)
        {
            AuthRegistry.getInstance().removeAccount(account);
            if (currentEdit != null)
                currentEdit.setText("");
            if (newEdit != null)
                newEdit.setText("");
            if (confirmEdit != null)
                confirmEdit.setText("");
            finishSuccessfully();
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

        }
    }

    private class ConfirmDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
    {
        /**
         * Records whether the confirm button was pressed before the dialog was dismissed.
         */
        private boolean confirmed;

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Set before dismissing, because onDismiss reads it to decide the save state.
            confirmed = true;

            dialog.dismiss();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            Activity activity = getActivity();
            // The progress bar is already visible, so if this check or the field check fails, it
            // stays shown and nothing is submitted.
            if (activity instanceof ConnectableActivity && !activity.isFinishing() && isAdded())
            {
                if (null != presenter && currentEdit != null && newEdit != null && confirmEdit != null)
                {
                    presenter.submit((ConnectableActivity) activity, account, currentEdit.getText().toString(), newEdit.getText().toString());
                }
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // If the user confirmed, save stays off while the submit runs. If the dialog closed
            // without confirmation, save is turned back on, undoing the change made when save was
            // tapped.
            saveEnabled = !confirmed;
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing() && isAdded())
                activity.invalidateOptionsMenu();
        }
    }

}
