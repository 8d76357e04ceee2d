/*
 * Two-step sign-in screen: a username step, then a password step with an account-type selector.
 * showUsernameStep and showPasswordStep switch the visible views and record the step in LoginFlow,
 * whose global step decides what the Next button does. FieldTextWatcher keeps Next enabled only
 * while the current field holds acceptable text, and the keyboard's Next or Enter key taps the
 * button. On the username step a valid address goes to listener.onUsername; on the password step
 * the session from AuthRegistry receives the chosen account type and the decoded field value, and
 * then goes to onSamlPathSelected. The step methods are public so the host can drive them, and
 * they do nothing while the fragment is detached.
 */
package com.ixreto.msa.v3.application.gui.view.setup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.android.uem2.application.utils.EmailValidator;
import com.ixreto.device.DevicePlatform;
import com.ixreto.util.codec.IdentityCodec;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.sso.login.CredentialsInput;
import com.ixreto.sso.login.LoginFlow;
import com.ixreto.login.presenter.LoginPresenter;
import com.ixreto.account.type.AccountTypeAdapter;
import com.ixreto.msa.gui.views.BaseActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.AuthenticationActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.MEditTextPlus;
import com.ixreto.msa.v3.application.presentation.views.custom.RightIconTextWatcher;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;

public class AuthenticationFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private Button nextButton;
    private CredentialsInput listener;
    private MEditTextPlus usernameField;
	private ImageView logo;
    private MEditTextPlus passwordField;
    private LinearLayout accountTypeContainer;
    private AccountTypeAdapter accountTypeSelector;
    /**
     * Plain field visible only on the username step; its text is moved into passwordField when the
     * password step opens.
     */
    private EditText dummyPasswordField;

    private View usernameSeparator;
    private View passwordSeparator;
    private View logoSeparator;
    private View accountTypeSeparator;

    private LinearLayout accountTypeLayout;

    public void setListener(CredentialsInput listener) {
        this.listener = listener;
    }

    public void showPasswordStep() {

		// The step methods touch view fields set in onCreateView, so they return early unless the
		// fragment is attached.
		if ( !isAdded() ) {
			return;
		}

        LoginFlow.setCurrentStep(LoginFlow.AuthStep.PASSWORD);

        logoSeparator.setVisibility(View.GONE);
        usernameSeparator.setVisibility(View.VISIBLE);
        passwordSeparator.setVisibility(View.VISIBLE);
        accountTypeSeparator.setVisibility(View.VISIBLE);

		logo.setVisibility(View.GONE);

        usernameField.setEnabled(false);
        // Moves typed text into the real password field with the cursor at its end, and clears the
        // dummy so the text does not come back on a return to the username step.
        String password = dummyPasswordField.getText().toString().trim();
        if (password == null || password.isEmpty()) {
            passwordField.setText("");
        } else {
            passwordField.setText(password);
            passwordField.getEditText().setSelection(passwordField.getText().length());
            dummyPasswordField.setText("");
        }

        dummyPasswordField.setVisibility(View.GONE);
        passwordField.setVisibility(View.VISIBLE);
        accountTypeContainer.setVisibility(View.VISIBLE);
        passwordField.showKeyboard();




        // Set explicitly so the button matches the password field at the moment of switching,
        // independent of the watcher.
        String pass = passwordField.getText().toString();
        if (!pass.isEmpty() && LoginPresenter.isNotBlankOrEmpty(pass)) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }

        // The selector is rebuilt from AuthRegistry's auth types on every call; clearing first
        // stops repeated calls from stacking duplicate rows.
        accountTypeLayout.removeAllViews();
        accountTypeSelector = new AccountTypeAdapter(getActivity(), AuthRegistry.getInstance().getAuthTypes());
        accountTypeSelector.populate(accountTypeLayout);
    }

    public void showUsernameStep() {
		// Skip UI updates while the fragment is not attached
		if ( !isAdded() ) {
			return;
		}

        LoginFlow.setCurrentStep(LoginFlow.AuthStep.USERNAME);

		usernameSeparator.setVisibility(View.VISIBLE);
		dummyPasswordField.setVisibility(View.VISIBLE);

		logo.setVisibility(View.VISIBLE);
		logoSeparator.setVisibility(View.VISIBLE);

		passwordSeparator.setVisibility(View.GONE);
		accountTypeSeparator.setVisibility(View.GONE);
        usernameField.setEnabled(true);
        usernameField.showKeyboard();
        // The password is cleared on each return to the username step, so going back and forth
        // never keeps an old password.
        passwordField.setText("");
        passwordField.setVisibility(View.GONE);
		accountTypeContainer.setVisibility(View.GONE);

        // Same rule the watcher uses for the username: non-empty after trimming.
        if (!TextUtils.isEmpty(usernameField.getText().toString().trim())) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }

		// On the EGood platform the username comes from the host BaseActivity's screen id and the
		// field is locked; a null or empty screen id leaves the field editable.
		if ( AppConstants.platform == DevicePlatform.EGood ) {
			FragmentActivity activity = getActivity();

			if ( activity == null ) {
				return;
			}

			String screenId = ((BaseActivity)activity).getScreenId();

			if ( screenId == null || screenId.isEmpty() || usernameField == null ) {
				return;
			}

			usernameField.setText(screenId);
			usernameField.setEnabled(false);
			usernameField.hideKeyboard(activity);
		}
    }

    /**
     * Always resets to the username step first. With an EGood screen id the field stays disabled
     * but then shows the given email instead; a null email leaves the field unchanged.
     */
    public void setUsername(String email) {
        showUsernameStep();
		if ( email != null ) {
			usernameField.setText(email);
			usernameField.getEditText().setSelection(email.length());
		}
    }

    public void setUsernameEnabled(boolean enabled) {
        usernameField.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == nextButton.getId()) {
            // The meaning of a click follows LoginFlow's global step, that is, whichever step
            // method ran last.
            if ((listener != null) && (LoginFlow.getCurrentStep().equals(LoginFlow.AuthStep.USERNAME))) {
                String email = usernameField.getText().toString().trim();
                // An invalid address only shows an error and keeps the user on the username step.
                if (EmailValidator.isValidEmail(email)) {
                    listener.onUsername(email);
                } else {
                    MessageAlertDialog.showResMessage(getActivity(), R.string.error_invalid_email);
                }
            } else if ((listener != null) && (LoginFlow.getCurrentStep().equals(LoginFlow.AuthStep.PASSWORD))) {
                CredentialSession session = AuthRegistry.getInstance().getAccount();
                // The selector exists only after showPasswordStep has run; without it, or without
                // a session, the click does nothing. The session from the registry is cast to
                // MailAccount and stores the selected type's ordinal.
                if ((session != null) && (accountTypeSelector != null)) {
                    ((MailAccount) session).setType(accountTypeSelector.getSelectedType().ordinal());
                    // The password field text is passed through IdentityCodec.decode and stored as
                    // the session's client id.
                    session.setClientId(IdentityCodec.decode(passwordField.getText().toString()));
                    listener.onSamlPathSelected(session);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so fields such as the selector survive while the
        // views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_authentication, container, false);

		logo                    = (ImageView) v.findViewById(R.id.authentication_logo);
        dummyPasswordField      = (EditText) v.findViewById(R.id.authentication_dummy_password_ET);
        usernameField           = (MEditTextPlus) v.findViewById(R.id.authentication_username_ETP);
        passwordField           = (MEditTextPlus) v.findViewById(R.id.authentication_password_ETP);
        accountTypeContainer    = (LinearLayout) v.findViewById(R.id.authentication_account_type_container);
        accountTypeLayout       = (LinearLayout) v.findViewById(R.id.authentication_account_type);

        nextButton              = (Button) v.findViewById(R.id.authentication_next_BT);
        logoSeparator           = v.findViewById(R.id.authentication_logo_separator_bottom);
		usernameSeparator       = v.findViewById(R.id.authentication_username_separator_bottom);
        passwordSeparator       = v.findViewById(R.id.authentication_password_separator_bottom);
        accountTypeSeparator    = v.findViewById(R.id.authentication_account_type_separator_bottom);

        nextButton.setOnClickListener(this);

        usernameField.addTextWatcher(new FieldTextWatcher(usernameField));
        passwordField.addTextWatcher(new FieldTextWatcher(passwordField));
        usernameField.setEditorActionListener(this);
        passwordField.setEditorActionListener(this);


		// The host must be an AuthenticationActivity, or this cast throws.
		AuthenticationActivity activity = (AuthenticationActivity) getActivity();
        if ((activity != null) && activity.isAlive()) {

            activity.setToolbarTitle(getResources().getString(R.string.uem_login_header_new));

        }
        // Only a fresh creation starts at the username step; when saved state exists, this method
        // does not choose a step.
        if (savedInstanceState == null) {
	        showUsernameStep();
        }

	    return v;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        // Next or Enter behaves like tapping an enabled Next button; otherwise the event is left
        // to the editor.
        if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                (((event != null) && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
            if ((nextButton != null) && (nextButton.isEnabled())) {
                nextButton.performClick();
                handled = true;
            }
        }

        return handled;
    }


	/**
	 * Lets the parent class handle the edit first, then picks the enable rule by field id. Both
	 * watchers drive the same button, so the field edited last decides its state.
	 */
	private class FieldTextWatcher extends RightIconTextWatcher {
		private FieldTextWatcher(MEditTextPlus editText) {
			super(editText);
			// Stores the field in the inherited editText, which afterTextChanged reads to tell the
			// two fields apart.
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);

			switch ( editText.getId() ) {
				case R.id.authentication_username_ETP:
					// Username rule: any text that is non-empty once trimmed enables Next.
					if (!TextUtils.isEmpty(s.toString().trim())) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }

					break;

				case R.id.authentication_password_ETP:
					// Password rule: LoginPresenter.isNotBlankOrEmpty on the untrimmed text.
					if (LoginPresenter.isNotBlankOrEmpty(s.toString())) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }

					break;
			}
		}
	}
}
