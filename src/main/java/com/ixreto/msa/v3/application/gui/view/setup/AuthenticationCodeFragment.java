/*
 * Shows the verification-code step of sign-in and passes the entered code to a CredentialsInput
 * listener. onCreateView reads an Entity and a Challenge from the arguments and fills in the
 * expiry info and the delivery-specific help text. CodeTextWatcher enables Next only while the
 * field holds non-blank text, and the keyboard's Next or Enter key taps that button. A click
 * submits only while LoginFlow's current step is VERIFICATION_CODE. An SMS challenge without a
 * target shows an error dialog, and dismissing it pops this fragment and returns to the username
 * step with the account key.
 */
package com.ixreto.msa.v3.application.gui.view.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixreto.R;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.sso.login.CredentialsInput;
import com.ixreto.sso.login.LoginFlow;
import com.ixreto.login.presenter.LoginPresenter;
import com.ixreto.msa.v3.application.presentation.views.activities.AuthenticationActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.MEditTextPlus;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;

public class AuthenticationCodeFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
	private Button                 nextButton;
	private CredentialsInput        listener;
	private MEditTextPlus          codeField;
	private TextView               helpText;
	private Entity                 account;
	private Challenge              challengeParams;
	/**
	 * Set only for TOTP-delivered challenges.
	 */
	private boolean                totpRequired;

	public void setListener(CredentialsInput listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		// This fragment is the click listener for its button, so the id comparison filters out any
		// other view.
		if (view.getId() == nextButton.getId()) {
			if (listener == null) {
				return;
			}

			// The code goes through onPassword, the same callback a password uses; on any other
			// step the click does nothing.
			if (LoginFlow.getCurrentStep().equals(LoginFlow.AuthStep.VERIFICATION_CODE)) {
				// Trimmed so that spaces around a pasted code are not sent as part of it.
				String code = codeField.getText().toString().trim();
				listener.onPassword(code);
				return;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields across configuration changes, so onCreate runs once
		// while onCreateView runs again for each new view.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_authentication_code, container, false);

		codeField = (MEditTextPlus) v.findViewById(R.id.authentication_code_ETP);

		nextButton = (Button) v.findViewById(R.id.authentication_next_BT);
		nextButton.setOnClickListener(this);

        // Both start empty, so if the account, the challenge or the activity is missing, the info
        // and help views are set to empty text.
        String infoText = "";
		String details = "";

		codeField.addTextWatcher(new CodeTextWatcher(codeField));
		codeField.setEditorActionListener(this);

		helpText = (TextView) v.findViewById(R.id.msa_id_help_details);
		// The host must be an AuthenticationActivity; any other activity makes this cast throw.
		AuthenticationActivity activity = (AuthenticationActivity) getActivity();
		if (activity != null && activity.isAlive()) {
			activity.setToolbarTitle(getResources().getString(R.string.msa_verification_title));
		}


		Bundle bundle = getArguments();
		if (bundle != null) {
			// The model class loader has to be set before reading the parcelables, or Entity and
			// Challenge cannot be unparcelled.
			bundle.setClassLoader(Entity.class.getClassLoader());
			account = bundle.getParcelable("account");
			challengeParams = bundle.getParcelable("param");
            if ( (account != null) && (challengeParams != null) && (activity != null) ) {
                switch( challengeParams.getDeliveryType() ) {
                    // Email and unknown delivery build the same text: the challenge target
                    // replaces $EMAIL_ADDRESS$, and a null or empty target falls back to the
                    // account key.
                    case EChallengeDeliveryEmail:
                        infoText = getResources().getString(R.string.msa_verification_expiry_details);
                        String emailAddress = challengeParams.getTarget();
                        if ((emailAddress == null) || (emailAddress.length() <= 0)) {
                            emailAddress = account.getKey();
                        }

                        details = getResources().getString(R.string.msa_verification_explanation_email)
                                .replace("$EMAIL_ADDRESS$", emailAddress);
                        break;
                    case EChallengeDeliveryUnknown:
                        infoText = getResources().getString(R.string.msa_verification_expiry_details);
                        String email = challengeParams.getTarget();
                        if ((email == null) || (email.length() <= 0)) {
                            email = account.getKey();
                        }

                        details = getResources().getString(R.string.msa_verification_explanation_email)
                                .replace("$EMAIL_ADDRESS$", email);
                        break;

                    case EChallengeDeliverySMS:
                        infoText = getResources().getString(R.string.msa_verification_expiry_details);
                        String mobile = challengeParams.getTarget();
                        if ((mobile == null) || mobile.isEmpty()) {
                            // The dialog only schedules the return; the help text is still built
                            // below using the placeholder in place of the number.
                            MessageAlertDialog.showResMessageWithDismissListener(getActivity(),
                                    R.string.msa_general_error_message, R.string.uem_alert,
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            returnWithMessage(account.getKey());
                                        }
                                    });
                            mobile = "????";
                        }

                        details = getResources().getString(R.string.msa_verification_explanation_sms)
                                .replace("$MOBILE_NUMBER$", mobile);
                        break;

					// An empty hint counts as an already registered authenticator; a non-empty
					// hint is treated as a URI and shown as a register button that opens it with
					// ACTION_VIEW.
					case EChallengeDeliveryTOTP:
						totpRequired = true;
						infoText = getResources().getString(R.string.msa_totp_verification_time_info);
						String totpDetails = challengeParams.getHint();
						if (totpDetails == null || totpDetails.isEmpty()) {
							details = getResources().getString(R.string.msa_totp_registered_help);
						} else {
							details = getResources().getString(R.string.msa_totp_non_registered_help);
							final String  hint         = totpDetails;
							final Button   registerOTP = v.findViewById(R.id.msa_id_totp_register);
							registerOTP.setVisibility(View.VISIBLE);
							registerOTP.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(hint));
									// The activity is fetched at click time because the fragment
									// may be detached by then.
									Activity activity = getActivity();
									if (activity != null) {
										activity.startActivity(intent);
									}
								}
							});
						}
						break;
                    default:
                        // Any other delivery type shows the invalid-credentials message and leaves
                        // both texts empty.
                        MessageAlertDialog.showResMessage(getActivity(), R.string.error_invalid_credentials);
                        break;
                }
            }


			((TextView) v.findViewById(R.id.authentication_verification_info)).setText(infoText);

			// Texts and the keyboard are only applied when arguments exist; without a bundle the
			// layout's own contents stay.
			helpText.setText(details);
			codeField.showKeyboard();
		}

		return v;
	}

	private void returnWithMessage(String email) {
		Activity activity = getActivity();
		// The dialog can be dismissed after the fragment has left its activity, so these checks
		// stop any fragment transaction on a finishing or detached host.
		if ( (activity == null) || activity.isFinishing() || !isAdded() ) {
			return;
		}

		if (activity instanceof AuthenticationActivity) {
			AuthenticationActivity auth = (AuthenticationActivity) activity;
			// Removes this fragment synchronously, then hands the email to the activity's username
			// step.
			auth.getSupportFragmentManager().popBackStackImmediate();
			auth.showUsernameStep(email);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean handled = false;
		// Covers both the IME Next action and a hardware Enter key-down; returning false lets the
		// editor's default handling run.
		if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
				(((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
			// Going through performClick keeps one submission path and respects the disabled state
			// set by the watcher.
			if ((nextButton != null) && (nextButton.isEnabled())) {
				nextButton.performClick();
				handled = true;
			}
		}

		return handled;
	}


	private class CodeTextWatcher implements TextWatcher {
		private View view;

		public CodeTextWatcher(View view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only the code field is watched; on every edit the button follows
			// LoginPresenter.isNotBlank of the whole text.
			switch ( view.getId() ) {
				case R.id.authentication_code_ETP:
					if (LoginPresenter.isNotBlank(s.toString())) {
						nextButton.setEnabled(true);
					} else {
						nextButton.setEnabled(false);
					}

					break;
			}
		}
	}
}
