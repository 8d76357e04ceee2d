/*
 * Lets the user re-enter a password for an account, test its connection, delete it, or open a
 * change-password screen. onCreateView reads the account from the arguments, fills the email, auth
 * type and password views, and for verified accounts starts auth-type discovery, which can lead to
 * a password-rules fetch that reveals the change-password button. Saving runs savePassword and
 * then a refresh binding whose outcome arrives in onResult. Deleting runs DeleteAccountTask, then
 * AccountTaskCallback, then FullResetTask, and then finishes the activity with a result code.
 * Pending task ids are kept in fields that onDestroyView cancels and nulls, so callbacks that
 * arrive later find a null id or a null rootView and do nothing.
 */
package com.ixreto.android.uem2.authentication.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.PasswordRulesResponse;
import com.ixreto.secure.text.PlainText;
import com.ixreto.secure.text.ProtectedText;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.extras.LoginTypeLabels;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.UpdateAccountActivity;
import com.ixreto.msa.v3.service.client.RefreshBindingClient;
import com.ixreto.account.task.DeleteAccountTask;
import com.ixreto.account.task.FullResetTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.auth.task.DiscoverServerGridTask;
import com.ixreto.auth.task.PasswordRulesTask;
import com.ixreto.api.connection.ConnectionCheckTask;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.device.DevicePlatform;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;

import java.util.ArrayList;

/**
 * Fragment for updating account credentials.
 */
public class UpdateAccountFragment extends Fragment implements RefreshBindingClient.RefreshBindingCallback {

    /**
     * Set in onCreateView from the fragment arguments. It is cast to MailAccount throughout, so it
     * must be a MailAccount whenever it is not null.
     */
    private Entity                  account           = null;
    /**
     * Wraps the client id stored on the account when the view is created. The default branch of
     * onResult puts its display text back on the account after a failed save.
     */
    private ProtectedText           passwordEncoder;
    private ConnectionCheckTask     connectionTester;
    private EditText                passwordInput     = null;
    private TextView                authTypeView      = null;
    private View                    loadingView       = null;
    private View                    rootView;
    /**
     * Set false in onCreateView and true in onDestroyView. onTestConnectionResult checks it before
     * touching loadingView.
     */
    private boolean                 viewDestroyed     = false;
    private TaskCallback<Void, Entity> accountCallback;
    private DeleteAccountTask       deleteAccountTask;
    private MenuItem                saveMenuItem;
    /**
     * Refresh-binding client that has this fragment registered as its callback. onResult nulls it,
     * and onDestroyView releases it if it is still set.
     */
    private RefreshBindingClient    activeRequest     = null;
    /**
     * The task-id fields are non-null only while their task is pending. Callbacks test them so
     * that results arriving after onDestroyView has cancelled and cleared them are ignored.
     */
    private String                  deleteTaskId;
    private String                  loginTaskId = null;
    private String                  authTypesTaskId;
    private String                  passwordRulesTaskId;
    /**
     * Filled by the password-rules callback and handed to the change-password screen when the user
     * taps its button.
     */
    private PasswordRulesResponse   passwordRules;

    /**
     * Fetch password rules for an account
     */
    private void fetchPasswordRules() {
        // Accepts the rules only while the task id is still set (not cleared by onDestroyView),
        // the result is 0 and the account has a non-empty key. Only then does it reveal the
        // change-password button.
        TaskCallback<Void, PasswordRulesResponse> priorResetRules = new TaskCallback<Void, PasswordRulesResponse>() {
            @Override
            public void onTaskInProgress(Void progress) {
            }

            @Override
            public void onTaskFinished(int result, PasswordRulesResponse rulesResult) {
                if ((passwordRulesTaskId != null) && (result == 0) && (account != null) && (account.getKey() != null) && (!account.getKey().isEmpty())) {
                    if (rulesResult != null) {
                        passwordRules = rulesResult;
                        showChangePasswordButton();
                    }
                }
                // Cleared on every outcome, so a finished task is never mistaken for a pending
                // one.
                passwordRulesTaskId = null;
            }
        };
        PasswordRulesTask priorReset = new PasswordRulesTask(getActivity(), account);
        passwordRulesTaskId = TaskManager.getInstance().submitTask(priorReset, priorResetRules);
    }

    /**
     * Display account auth type
     */
    private void showAuthType() {
        // Guards against running while detached or finishing, where getResources and the view
        // lookups would not apply.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }

        if (rootView == null) {
            return;
        }

        if (account != null) {
            // The stored type is used as an ordinal into AuthType. The bounds check rejects
            // out-of-range values instead of throwing; for example, type 2 picks the third
            // constant.
            int type = ((MailAccount) account).getType();

            AuthType[] values = AuthType.values();
            if (values != null && type >= 0 && type < values.length) {
                AuthType authType = AuthType.values()[type];
                Resources resources = activity.getResources();
                String loginTypeShortLabel = resources.getString(LoginTypeLabels.getLoginTypeShortLabel(authType));
                // Kept in a field because hidePasswordFields later makes it non-clickable.
                // onCreateView therefore calls showAuthType before hidePasswordFields.
                authTypeView = (TextView) rootView.findViewById(R.id.authType);
                if (authTypeView != null && loginTypeShortLabel != null) {
                    authTypeView.setText(loginTypeShortLabel);
                }
            }
        }

    }

    /**
     * Save password and update the account verification and activation status.
     *
     * @return True if a password was entered.
     */
    private boolean savePassword() {
        // An empty field returns false without any work. Both callers ignore the return value.
        if (passwordInput.getText() != null && passwordInput.getText().length() > 0) {
            // The keyboard is hidden and focus cleared after a 100 ms delay, posted on the input
            // view.
            passwordInput.postDelayed(
                    new Runnable() {
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                            passwordInput.clearFocus();
                        }
                    }, 100);
            loadingView.setVisibility(View.VISIBLE);

            // Only accounts that are not enabled go through the refresh binding. For an enabled
            // account the method just shows the loading view and returns true.
            if (account != null && !((MailAccount) account).isEnabled()) {
                Activity activity = getActivity();
                if (activity instanceof ConnectableActivity && !activity.isFinishing() && isAdded()) {
                    // The typed password becomes the account's client id before the binding runs.
                    // If the attempt fails, the default branch of onResult restores the earlier
                    // value. This local shadows the field of the same name.
                    PlainText passwordEncoder = new PlainText(passwordInput.getText().toString());
                    ((MailAccount) account).setClientId(passwordEncoder.getDisplayText());

                    ConnectableActivity a = (ConnectableActivity) activity;
                    // The messenger must be set on TaskManager before the wrapper is fetched. Case
                    // 26 of onResult also reads this messenger back from TaskManager.
                    TaskManager.getInstance().setMessenger(a.getServiceMessenger());

                    activeRequest = TaskManager.getInstance().getMessengerWrapper();
                    activeRequest.addCallback(this);
                    // The outcome is delivered to onResult through the callback added on the line
                    // above.
                    activeRequest.refreshBinding(account, false);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called only from the password-rules callback once rules have arrived, so passwordRules is
     * set before any click.
     */
    private void showChangePasswordButton() {
        if (rootView == null) {
            return;
        }

        View loginChangePasswordButton = rootView.findViewById(R.id.uem_login_change_password);
        if (loginChangePasswordButton != null) {
            loginChangePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled on click to block repeat taps. onResume enables it again for
                    // verified accounts when the user returns.
                    v.setEnabled(false);
                    Activity activity = getActivity();
                    if (activity instanceof UpdateAccountActivity && !activity.isFinishing() && isAdded()) {
                        ((UpdateAccountActivity) activity).showChangePassword(passwordRules);
                    }
                }
            });
            loginChangePasswordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Test the connection
     */
    private void testConnection() {
        Activity activity = getActivity();
        // Requires a ConnectableActivity that is not finishing; otherwise the test is skipped
        // silently.
        if (!(activity instanceof ConnectableActivity) || activity.isFinishing() || !isAdded()) {
            return;
        }
        // A missing or disabled account needs a typed password. Without one an error dialog is
        // shown, and dismissing it puts focus and the keyboard back on the field.
        boolean isDisabled = ((account == null) || !((MailAccount) account).isEnabled());
        if (isDisabled) {
            if (passwordInput.getText() == null || passwordInput.getText().length() == 0) {
                showError(getResources().getString(R.string.error_no_password));
                return;
            } else {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                passwordInput.clearFocus();
            }
        }
        loadingView.setVisibility(View.VISIBLE);

        TaskCallback<Void, Void> testTaskCallback = new TaskCallback<Void, Void>() {
            @Override
            public void onTaskInProgress(Void progress) {
            }

            @Override
            public void onTaskFinished(int result, Void taskResult) {
                // Result 0 counts as success. onTestConnectionResult still checks specific codes
                // first.
                boolean success = result == 0;
                onTestConnectionResult(success, result);
            }
        };
        connectionTester = new ConnectionCheckTask(activity);
        TaskManager.getInstance().submitTask(connectionTester, testTaskCallback);
    }

    /**
     * Set up the button listeners for updating account.
     */
    private void setupListeners() {

        // Nothing is wired if the view is gone. This method relies on passwordInput and
        // loadingView already being set by onCreateView.
        if (rootView == null) {
            return;
        }
        Button deleteAccount = rootView.findViewById(R.id.uem_login_delete_account);
        deleteAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both buttons stay disabled while the delete runs. AccountTaskCallback enables
                // them again only for results 4 and 8.
                rootView.findViewById(R.id.uem_login_delete_account).setEnabled(false);
                rootView.findViewById(R.id.uem_login_test_connection).setEnabled(false);

                Activity activity = getActivity();
                if (activity instanceof ConnectableActivity && !activity.isFinishing() && isAdded()) {
                    loadingView.setVisibility(View.VISIBLE);

                    UpdateAccountActivity a = (UpdateAccountActivity) activity;
                    // Marks the activity as deleting. onDestroyView sets this back to false if the
                    // delete task is still held.
                    a.setDeletingAccount(true);

                    accountCallback = new AccountTaskCallback();
                    deleteAccountTask = new DeleteAccountTask(activity, ((ConnectableActivity) activity).getServiceMessenger(), account);
                    // The id is kept so that onDestroyView can cancel the delete.
                    deleteTaskId = TaskManager.getInstance().submitTask(deleteAccountTask, accountCallback);
                }
            }
        });

        Button testConn = rootView.findViewById(R.id.uem_login_test_connection);
        testConn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                testConnection();
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Triggers a save on the IME "next" action or on an Enter key-down. Returning true
                // consumes the event.
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    savePassword();
                    return true;
                }
                return false;
            }
        });
    }

    private void hidePasswordFields() {
        if (rootView == null) {
            return;
        }

        // Only enabled accounts lose the password section. Disabled accounts keep it so that a
        // password can be typed.
        boolean isEnabled = (account != null && ((MailAccount) account).isEnabled());
        if (!isEnabled) {
            return;
        }

        if (authTypeView != null) {
            authTypeView.setClickable(false);
        }
        View passText = rootView.findViewById(R.id.uem_pass_text);
        View passTextEdit = rootView.findViewById(R.id.uem_login_password);
        View passTextView = rootView.findViewById(R.id.uem_section_title_password_separator);
        View typeSection = rootView.findViewById(R.id.uem_section_title_auth_type);

        if (passText != null) {
            passText.setVisibility(View.GONE);
        }
        if (passTextEdit != null) {
            passTextEdit.setVisibility(View.GONE);
        }
        if (passTextView != null) {
            passTextView.setVisibility(View.GONE);
        }
        // With the password views gone, the auth-type section is re-anchored below the email
        // separator so it does not sit under hidden views.
        if (typeSection != null) {
            ((RelativeLayout.LayoutParams) typeSection.getLayoutParams()).removeRule(RelativeLayout.BELOW);
            ((RelativeLayout.LayoutParams) typeSection.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.uem_section_title_email_separator);
        }
    }

    public void onTestConnectionResult(boolean success, int result) {
        // Returns before any UI work if the view was destroyed while the test ran.
        if (!viewDestroyed) {
            loadingView.setVisibility(View.GONE);
        } else {
            return;
        }

        // Codes 9 and 34 show the timeout message, 1 shows no connection and 10 shows the general
        // error. Any other code falls to the success flag: 0 gives the success text and, for
        // example, 5 gives the failure text. None of these dialogs refocuses the keyboard.
        if (result == 9) {
            showDialog(getResources().getString(R.string.error_connection_timeout), false);
        } else if (result == 34) {
            showDialog(getResources().getString(R.string.error_connection_timeout), false);
        } else {
            if (result == 1) {
                showDialog(getResources().getString(R.string.error_no_connection), false);
            } else if (result == 10) {
                showDialog(getResources().getString(R.string.error_connection_general), false);
            } else {
                showDialog(success ? getResources().getString(R.string.test_connection_successful)
                        : getResources().getString(R.string.test_connection_failed), false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu item is kept so that the text watcher can restyle it as the password changes.
        inflater.inflate(R.menu.activity_updateaccount_toolbar, menu);
        saveMenuItem = menu.findItem(R.id.action_save_account);
        Button deleteAccount = rootView.findViewById(R.id.uem_login_delete_account);
        // On this platform the delete button is made INVISIBLE, which hides it but keeps its space
        // in the layout.
        if (AppConstants.platform == DevicePlatform.EGood) {
            deleteAccount.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained fragment instance survives configuration changes, so its fields, including
        // pending task ids, persist while the view is rebuilt.
        setRetainInstance(true);
        rootView = inflater.inflate(R.layout.edit_account, container, false);
        viewDestroyed = false;
        setHasOptionsMenu(true);
        String email;
        boolean isVerified = false;

        Bundle args = getArguments();
        // The class loader is set so that unparcelling can build the Entity subclass. The
        // parcelable is stored under Entity's class name.
        args.setClassLoader(Entity.class.getClassLoader());
        String password = null;
        account = (Entity) args.getParcelable(Entity.class.getName());
        // Token-session arguments are replaced by the registry's current account, so the rest of
        // the code always works with the registry object.
        if (account != null && (account instanceof TokenSession)) {
            account = AuthRegistry.getInstance().getAccount();
        }

        if (account != null) {
            // The stored client id prefills the password field. The same wrapper later restores
            // that value in onResult after a failed save.
            passwordEncoder = new PlainText(((MailAccount) account).getClientId(), true);
            password = passwordEncoder.getText();

            email = account.getKey();
            isVerified = ((MailAccount) account).isVerified();
        } else {
            email = null;
        }

        if (password != null) {
            ((EditText) rootView.findViewById(R.id.uem_login_password)).setText(password);
        }

        // Auth-type discovery runs only for verified accounts, and not when the caller flagged the
        // credential as invalid.
        if (isVerified && !args.getBoolean("BUNDLE_IS_INVALID_CREDENTIAL", false)) {
            TaskCallback<Void, ArrayList<AuthType>> authTypesCallback = new TaskCallback<Void, ArrayList<AuthType>>() {
                @Override
                public void onTaskInProgress(Void progress) {
                }

                @Override
                public void onTaskFinished(int result, ArrayList<AuthType> authTypes) {
                    // Skipped if the task was cancelled or the view is gone.
                    if ((authTypesTaskId != null) && rootView != null) {
                        if (result == 0) {
                            if (account != null) {
                                // The registry's auth list is updated only on result 0 and only
                                // for an account with a non-empty key.
                                if ((account.getKey() != null) && (account.getKey().length() > 0)) {
                                    // Set full auth list
                                    AuthRegistry.getInstance().setAuthTypes(authTypes);
                                }
                            }
                        }
                        // Password rules are fetched whenever the returned list contains
                        // ELOCAL_PASSWORD, whatever the result code.
                        if ((authTypes != null) && authTypes.contains(AuthType.ELOCAL_PASSWORD)) {
                            fetchPasswordRules();
                        }
                    }

                    authTypesTaskId = null;
                }
            };
            // The account is passed as a CredentialSession, so it must also implement that type.
            DiscoverServerGridTask getAuthTypesTask = new DiscoverServerGridTask(getActivity(), (CredentialSession) account);
            authTypesTaskId = TaskManager.getInstance().submitTask(getAuthTypesTask, authTypesCallback);
        }

        passwordInput = (EditText) rootView.findViewById(R.id.uem_login_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save-button styling follows the text only for missing or disabled accounts. For
                // enabled accounts the styling from onPrepareOptionsMenu is left as it is.
                if (account == null || !((MailAccount) account).isEnabled()) {
                    if (s != null && s.length() > 0) {
                        MenuItemStyler.applyMenuItemState(getResources(), saveMenuItem, true);
                    } else {
                        MenuItemStyler.applyMenuItemState(getResources(), saveMenuItem, false);
                    }
                }
            }
        });

        loadingView = rootView.findViewById(R.id.uem_login_loading);

        // Order matters here: listeners need passwordInput and loadingView, and hidePasswordFields
        // needs the authTypeView that showAuthType looked up.
        setupListeners();
        showAuthType();
        hidePasswordFields();

        if (email != null) {
            ((TextView) rootView.findViewById(R.id.uem_login_email)).setText(email);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets a connection-test result that arrives later return without touching views.
        viewDestroyed = true;
        // Each pending task is cancelled and its id nulled, so a callback that still runs fails
        // its id check.
        if (authTypesTaskId != null) {
            TaskManager.getInstance().cancelTask(authTypesTaskId);
            authTypesTaskId = null;
        }
        if (passwordRulesTaskId != null) {
            TaskManager.getInstance().cancelTask(passwordRulesTaskId);
            passwordRulesTaskId = null;
        }
        // A pending delete clears the activity's deleting flag before it is cancelled.
        if (deleteAccountTask != null) {
            UpdateAccountActivity a = (UpdateAccountActivity) getActivity();
            a.setDeletingAccount(false);
            TaskManager.getInstance().cancelTask(deleteTaskId);
            deleteAccountTask = null;
            accountCallback = null;
        }
        if (activeRequest != null) {
            // Releases the binding so that this fragment no longer receives onResult.
            activeRequest.releaseBinding();
            activeRequest = null;
        }

        if (loginTaskId != null) {
            TaskManager.getInstance().cancelTask(loginTaskId);
            connectionTester = null;
        }

        // Callbacks that test rootView for null skip their view updates after this point.
        rootView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The save action runs savePassword, which does nothing when the field is empty.
        if (item.getItemId() == R.id.action_save_account) {
            savePassword();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }

        // Save is styled as available only when the account is not enabled, matching the visible
        // password section.
        boolean isEnabled = (account != null && ((MailAccount) account).isEnabled());
        Resources resources = getResources();
        MenuItem saveItem = menu.findItem(R.id.action_save_account);
        MenuItemStyler.applyMenuItemState(resources, saveItem, !isEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (account == null) {
            return;
        }
        // Re-enables the change-password button that its click listener disabled, for example
        // after returning from the change-password screen.
        if (((MailAccount) account).isVerified()) {
            if (rootView != null) {
                View loginChangePasswordButton = rootView.findViewById(R.id.uem_login_change_password);
                if (loginChangePasswordButton != null) {
                    loginChangePasswordButton.setEnabled(true);
                }
            }
        }

        Activity a = getActivity();
        if (a instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) a;
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Sets the action-bar title only when the host is an AppCompatActivity with a
                // support action bar.
                actionBar.setTitle(getResources().getString(R.string.uem_login_header_update));
            }
        }
    }

    /**
     * Error dialogs return focus and the keyboard to the password field when dismissed.
     */
    public void showError(String message) {
        showDialog(message, true);
    }

    public void showDialog(String message, final boolean showKeyboard) {
        Activity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog);
            builder.setMessage(message);

            // The single OK button just cancels the dialog, which also triggers the dismiss
            // listener.
            builder.setNegativeButton(getResources().getString(R.string.uem_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );

            // On dismiss the password field takes focus and the soft keyboard is forced open,
            // unless the activity is finishing.
            if (showKeyboard) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        passwordInput.requestFocus();
                        Activity a = getActivity();
                        if (a != null && !a.isFinishing()) {
                            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInputFromWindow(passwordInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                        }
                    }
                });
            }

            AlertDialog dialog = builder.create();
            // The dialog is built but not shown while the activity is finishing.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }

    @Override
    public void onResult(int resultCode, Entity result) {
        // Cleared first, so that onDestroyView does not release a binding that has already
        // reported.
        activeRequest = null;
        Activity activity = getActivity();
        // Results for a missing account, or arriving while detached or finishing, are dropped and
        // the loading view is left as it is.
        if (account == null || !(activity instanceof ConnectableActivity) || activity.isFinishing() || !isAdded()) {
            return;
        }

        loadingView.setVisibility(View.GONE);
        Intent resultIntent;

        switch (resultCode) {
            // Success saves the session in the registry, returns result 1214 with a reload bundle
            // and a renewed flag, sends a local broadcast and closes the activity.
            case 0:
                AuthRegistry authRegistry = AuthRegistry.getInstance();
                authRegistry.putSession(account);

                resultIntent = new Intent();
                resultIntent.putExtra(ResultKeys.reloadAppKey, new Bundle());
                resultIntent.putExtra("BUNDLE_PD_RENEWED", true);
                activity.setResult(1214, resultIntent);

                // Notify local broadcast receivers.
                Intent authSuccess = new Intent("actionLocalMessage");
                authSuccess.putExtra("localMessageUsingBroadcastReceiver", "actionRegister");
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(authSuccess);

                activity.finish();
                break;
            case 10:
                showError(getResources().getString(R.string.error_connection_general));
                break;
            // Codes 1, 34 and 9 all show the no-connection message here, while
            // onTestConnectionResult shows the timeout text for 9 and 34.
            case 1:
            case 34:
                showError(getResources().getString(R.string.error_no_connection));
                break;
            case 12:
                showError(getResources().getString(R.string.error_no_password));
                break;
            case 23:
                showError(getResources().getString(R.string.error_update_app));
                break;
            case 9:
                showError(getResources().getString(R.string.error_no_connection));
                break;
            // Offers a button that opens the web mail URL for this account in a viewer, next to an
            // OK button that only dismisses the dialog.
            case 27:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog);
                builder.setMessage(getResources().getString(R.string.error_password_expired));

                builder.setPositiveButton(getResources().getText(R.string.uem_visit_portal),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String webmailUrl = DeviceInfo.getInstance().getWebmailUrl(account);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webmailUrl));
                                startActivity(intent);
                            }
                        });

                builder.setNegativeButton(getResources().getText(R.string.uem_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                if (!activity.isFinishing() && isAdded()) {
                    dialog.show();
                }
                break;
            // The user is only informed; dismissing the dialog, including through back or cancel,
            // starts deleting the account.
            case 26:
                builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
                builder.setMessage(getResources().getString(R.string.error_new_auth));

                builder.setNegativeButton(getResources().getText(R.string.uem_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                };
                dialog.setOnCancelListener(cancelListener);

                UpdateAccountActivity a = (UpdateAccountActivity) activity;
                // The activity is marked as deleting before the dialog is shown.
                a.setDeletingAccount(true);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing() || !isAdded()) {
                            return;
                        }

                        loadingView.setVisibility(View.VISIBLE);

                        AccountTaskCallback accountCallback = new AccountTaskCallback();
                        // Uses the messenger held by TaskManager, which savePassword set to the
                        // activity's service messenger.
                        DeleteAccountTask deleteAccountTask = new DeleteAccountTask(activity, TaskManager.getInstance().getMessenger(), account);
                        TaskManager.getInstance().submitTask(deleteAccountTask, accountCallback);
                    }
                });
                if (!activity.isFinishing() && isAdded()) {
                    dialog.show();
                }
                break;
            // Returns result 1102 with a reload bundle and closes the activity.
            case 4:
                resultIntent = new Intent();
                resultIntent.putExtra(ResultKeys.reloadAppKey, new Bundle());
                activity.setResult(1102, resultIntent);
                activity.finish();
                break;
            // Any other code puts back the client id captured at view creation, replacing the
            // password typed in savePassword, and reports a failed test.
            default:
                ((MailAccount) account).setClientId(passwordEncoder.getDisplayText());
                showError(getResources().getString(R.string.test_connection_failed));
                break;
        }
    }

    /**
     * Callback for deleting an account.
     */
    class AccountTaskCallback implements TaskCallback<Void, Entity> {
        @Override
        public void onTaskInProgress(Void progress) {
        }

        @Override
        public void onTaskFinished(int result, Entity taskResult) {

            // Shared by the delete button and by the new-authentication path in onResult. It drops
            // results that arrive once the activity is finishing or the fragment is detached.
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || !isAdded()) {
                return;
            }

            final AuthRegistry authRegistry = AuthRegistry.getInstance();

            // For 4 or 8 the delete did not go through, so the buttons are enabled again. Result 4
            // also closes with result 1102, but only if the view still exists.
            if ((4 == result) || (8 == result)) {
                // Hide the loading view and enable the buttons again
                if (rootView != null) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    rootView.findViewById(R.id.uem_login_delete_account).setEnabled(true);
                    rootView.findViewById(R.id.uem_login_test_connection).setEnabled(true);
                    if (4 == result) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(ResultKeys.reloadAppKey, new Bundle());
                        activity.setResult(1102, resultIntent);
                        activity.finish();
                    }
                }
            } else {
                // Remove account from account list
                authRegistry.removeAccount(taskResult);

                // Full reset on deleted account
                TaskCallback<Void, Void> fullResetCallback = new TaskCallback<Void, Void>() {
                    // After the account is removed from the registry, a full reset runs for the
                    // registry's current account.
                    @Override
                    public void onTaskInProgress(Void progress) {
                    }

                    @Override
                    public void onTaskFinished(int result, Void taskResult) {
                        // The registry is reset before the activity check, so it happens even when
                        // no UI is left to update.
                        authRegistry.reset();

                        Activity activity = getActivity();
                        if (!(activity instanceof ConnectableActivity) || activity.isFinishing() || !isAdded()) {
                            return;
                        }

                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(ResultKeys.reloadAppKey, new Bundle());
                        resultIntent.putExtra("BUNDLE_IS_ACCOUNT_DELETED", true);
                        // Returns 1101 with a reload bundle and an account-deleted flag, then
                        // closes the activity.
                        activity.setResult(1101, resultIntent);
                        activity.finish();
                    }
                };

                Messenger messenger = ((ConnectableActivity) activity).getServiceMessenger();
                FullResetTask fullResetTask = new FullResetTask(activity, messenger, authRegistry.getAccount());
                TaskManager.getInstance().submitTask(fullResetTask, fullResetCallback);

            }
        }
    }
}
