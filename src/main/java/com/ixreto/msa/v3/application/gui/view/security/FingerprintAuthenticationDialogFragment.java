/*
 * Shows a fingerprint prompt dialog and hands the platform FingerprintManager, the keyguard
 * manager, the icon and status views and the caller's listener to a FingerprintAuthCallback, which
 * onResume starts and onPause stops. setAuthCallback has to run before the view is built, because
 * onCreateView passes the current authCallback into the controller. newInstanceWithMessage
 * supplies an optional title, message and a flag for a second button through the arguments.
 * Closing the dialog by any route reaches onDismiss, which notifies the DismissListener.
 */
package com.ixreto.msa.v3.application.gui.view.security;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.ixreto.R;
import com.ixreto.security.KeystoreManager;

public class FingerprintAuthenticationDialogFragment extends DialogFragment {

	/**
	 * Interface used to get call backs when Fingerprint dialog is dismissed.
	 */
	public interface DismissListener {
		void onDismissed();
	}

	private TextView descriptionView;
	private Button secondButton;
	private Button cancelButton;


	private KeyguardManager keyguardManager;
	private FingerprintManager fingerprintManager;
	/**
	 * Rebuilt in every onCreateView. onResume and onPause skip it while it is still null.
	 */
	private FingerprintAuthCallback fingerprintController;

	private FingerprintAuthCallback.FingerprintListener authCallback;
	private DismissListener dismissListener;

	public static FingerprintAuthenticationDialogFragment newInstance() {
		return new FingerprintAuthenticationDialogFragment();
	}


	public static FingerprintAuthenticationDialogFragment newInstanceWithMessage(String title, String message, boolean useOtherAuthData) {
		FingerprintAuthenticationDialogFragment dialogFragment = new FingerprintAuthenticationDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("dialog_title", title);
		bundle.putString("dialog_message", message);
		bundle.putBoolean("dialog_use_pin", useOtherAuthData);
		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained, so the fields and the controller outlive configuration changes. Not
		// cancelable, so back presses and outside taps leave it open and only the buttons or
		// callers close it.
		setRetainInstance(true);
		setCancelable(false);
		// Style 0 is STYLE_NORMAL, which keeps the title bar that onCreateView fills in.
		setStyle(0, android.R.style.Theme_Material_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if(bundle != null) {
			// When arguments exist but lack "dialog_title", the title is set to null instead of
			// the default sign-in text.
			getDialog().setTitle(bundle.getString("dialog_title"));
		} else {
			getDialog().setTitle(getString(R.string.fingerprint_sign_in));
		}

		View v = inflater.inflate(R.layout.dialog_fingerprint, container, false);
		descriptionView = (TextView) v.findViewById(R.id.fingerprint_description);

		secondButton = (Button) v.findViewById(R.id.second_dialog_button);
		cancelButton = (Button) v.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		if(bundle != null) {
			descriptionView.setText(bundle.getString("dialog_message"));
			// The second button appears only when "dialog_use_pin" is true. Without arguments it
			// is always hidden.
			secondButton.setVisibility(bundle.getBoolean("dialog_use_pin") ? View.VISIBLE : View.GONE);
		} else {
			secondButton.setVisibility(View.GONE);
		}
		// Both buttons only dismiss, which leads to onDismiss and the DismissListener.
		secondButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
		fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);

		// These checks only log. The controller is created whatever they find.
		if(!keyguardManager.isKeyguardSecure()) {
			Log.d("db", "Secure lock screen hasn't set up.\n" + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
		}
		if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
			Log.d("db", "Go to 'Settings -> Security -> Fingerprint' and register at least one" + " fingerprint");
		}

		// getSystemService can return null for the fingerprint service when the device lacks the
		// feature, so the controller may receive a null manager.
		if(fingerprintManager != null && !fingerprintManager.hasEnrolledFingerprints()) {
			Log.d("db", "Go to 'Settings -> Security -> Fingerprint' and register at least one" + " fingerprint");
		}

		ImageView icon = v.findViewById(R.id.fingerprint_icon);
		TextView errorTextView = v.findViewById(R.id.fingerprint_status);

		// Each view build creates a new KeystoreManager and captures authCallback as it is at this
		// moment.
		fingerprintController = new FingerprintAuthCallback(fingerprintManager, getActivity(), icon, errorTextView, authCallback, new KeystoreManager(), keyguardManager);
		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(dismissListener != null) {
			dismissListener.onDismissed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(fingerprintController != null) {
			fingerprintController.stopListening();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(fingerprintController != null) {
			// The controller is passed in as its own callback argument. Listening starts again on
			// every resume, matching the stop in onPause.
			fingerprintController.startListening(fingerprintController);
		}
	}

	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public void setAuthCallback(FingerprintAuthCallback.FingerprintListener authCallback) {
		this.authCallback = authCallback;
	}

}
