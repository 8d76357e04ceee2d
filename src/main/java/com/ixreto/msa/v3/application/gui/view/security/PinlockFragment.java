/*
 * Runs the full-screen passcode lock as a retained, non-cancelable dialog. A PinPresenter drives
 * the keypad view and calls back into this fragment through the PinView methods to set the keypad
 * state, show messages, unlock or finish. After a correct PIN, unlock may offer a one-time
 * fingerprint opt-in dialog. When fingerprint use is enabled, onResume shows the fingerprint
 * dialog, and a success there updates the settings and closes the lock. Closing goes through
 * dismissIfShowing, which waits for onResume when the fragment is not resumed, and onDismiss then
 * informs the DismissListener. A root check runs once on a background executor and may show a
 * warning.
 */
package com.ixreto.msa.v3.application.gui.view.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreto.R;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.task.SettingsSaveTask;
import com.ixreto.pinlock.presenter.PinLockPresenter.PinState;
import com.ixreto.pin.view.PinInput;
import com.ixreto.pin.view.PinPresenter;
import com.ixreto.pin.view.PinView;
import com.ixreto.security.RootChecker;
import com.ixreto.security.RootDetector;
import com.ixreto.account.AccountSettings;
import com.ixreto.keyboard.DateTimeHelper;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.activities.SearchActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SecureActivity;
import com.ixreto.msa.v3.application.presentation.views.dialogs.ConfirmDialogFragment;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The fragment that is used for the full screen passcode that is presented to user.
 */
public class PinlockFragment extends DialogFragment implements PinView, FingerprintAuthCallback.FingerprintListener, FingerprintAuthenticationDialogFragment.DismissListener {

	/**
	 * Called after the lock dialog is dismissed, with this fragment as the argument.
	 */
	public interface DismissListener {
		void onPinlockDismissed(DialogFragment dialog);
	}

	private PinInput presenter;
	private PinlockKeypadView keypadView;

	private MessageAlertDialog errorDialog;
	private FingerprintAuthenticationDialogFragment fingerprintFragment;
	/**
	 * Only unlock sets this, when it first offers the fingerprint opt-in. It makes a fingerprint
	 * success store use_fingerprint as "1", and it makes closing or resetting the fingerprint
	 * dialog also close the lock.
	 */
	private boolean useFingerprint = false;
	private View rootView;

	private AccountSettings preferences;

	private DismissListener dismissListener;
	/**
	 * True if a dismiss is pending mainly due to need to complete onResume()
	 */
	private boolean dismissPending;
	/**
	 * Activity hosting the dialog.
	 */
	private Activity hostActivity;

	//Just for running check for root in background
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Performs the root check and both shows and tracks acceptance of the root warning.
	 */
	private final RootChecker keyguardChecker = new RootDetector();
	/**
	 * Holds the result of isRooted(), computed on the executor thread started in onCreate and
	 * stored on the main thread. If it arrives after onViewCreated, the warning is shown then.
	 */
	private boolean keyguardSecure;

	/**
	 * Runs on the executor thread. isRooted is called there and the result is posted to the main
	 * looper, so the field and the UI are only touched on the main thread. The warning is shown
	 * from here only if the view already exists; otherwise onViewCreated shows it from the stored
	 * flag, so the warning appears whichever of the two runs first.
	 */
	private void refreshKeyguardState() {
		final boolean rooted = keyguardChecker.isRooted();
		new Handler(Looper.getMainLooper()).post(() -> {
			keyguardSecure = rooted;
			View view = getView();
			if(view != null && rooted && !keyguardChecker.hasAcceptedRootWarning(view.getContext())) {
				keyguardChecker.showRootWarning((dialog, which) -> dialog.dismiss(), view.getContext());
			}
		});
	}

	public static PinlockFragment newInstance(Bundle arguments) {
		PinlockFragment fragment = new PinlockFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void showMessage(String message) {
		//Only show the message right away while the pin lock dialog is visible.
		boolean dialogShowing = getDialog() != null && getDialog().isShowing();

		// The returned alert is stored in errorDialog even when the lock is not visible. show is
		// called here only while the lock dialog is showing and the fragment is attached to a live
		// activity, and onPause later closes and clears it.
		errorDialog = MessageAlertDialog.showMessage(getActivity(), message);

		if(dialogShowing) {
			Activity activity = getActivity();
			if(activity != null && !activity.isFinishing() && isAdded()) {
				if(errorDialog != null) {
					errorDialog.show();
				}
			}
		}
	}

	@Override
	public void setPinState(PinState pinState) {
		// The three enrolment states set a six-digit keypad and hide the reset option, and
		// PIN_MISMATCH also shakes the keypad and shows the mismatch text. PIN and FINGERPRINT
		// size the keypad from the stored code and allow reset.
		switch(pinState) {
			case NO_ENROLLED_PIN:
				if(keypadView != null) {
					keypadView.setTitle(getResources().getString(R.string.uem_pinlock_create_passcode));
					keypadView.setMessage("");
					keypadView.setEnableResetPasscode(false);
					keypadView.setPinNDigits(6);
				}
				break;
			case CONFIRM_PIN:
				if(keypadView != null) {
					keypadView.setTitle(getResources().getString(R.string.uem_pinlock_re_enter));
					keypadView.setMessage("");
					keypadView.setEnableResetPasscode(false);
					keypadView.setPinNDigits(6);
				}
				break;
			case PIN_MISMATCH:
				if(keypadView != null) {
					keypadView.setTitle(getResources().getString(R.string.uem_pinlock_create_passcode));
					keypadView.setMessage(getResources().getString(R.string.uem_pinlock_not_match));
					keypadView.shakeKeypad();
					keypadView.setEnableResetPasscode(false);
					keypadView.setPinNDigits(6);
				}
				break;
			case PIN:
			case FINGERPRINT:
				if(keypadView != null) {

					if(preferences != null) {
						// The stored code must be non-null here because its length sets the keypad
						// size. For example, a stored 4-digit code gives a 4-digit keypad.
						String pin = preferences.getString("pin_lock_code");
						keypadView.setPinNDigits(pin.length());
					}

					keypadView.setEnableResetPasscode(true);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void showConfirmDialog(ConfirmDialogFragment.ConfirmListener confirmListener) {
		Activity activity = getActivity();
		// In these cases the method returns without showing anything and without calling the
		// listener.
		if(activity == null || activity.isFinishing() || !isAdded()) {
			return;
		}

		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
				getResources().getString(R.string.uem_pinlock_reset_confirmation_title),
				getResources().getString(R.string.uem_pinlock_reset_confirmation_body));

		dialog.setListener(confirmListener);
		dialog.show(getFragmentManager(), "tag");
	}

	@Override
	public void showPinStatus(String message, boolean wipe) {
		// wipe only adds a shake. keypadView is used without a null check, so this is valid only
		// after onCreateView.
		if(wipe) {
			keypadView.shakeKeypad();
		}
		keypadView.setMessage(message);
	}

	@Override
	public void onFingerprintSuccess() {
		// Does its settings work only when onCreateView loaded preferences. After an opt-in it
		// stores use_fingerprint "1". It then resets pin_lock_attempts to 5 and records the
		// current UTC time in lastTimePinLockScreenWasShown, saving each change through a
		// SettingsSaveTask while the activity is alive.
		Activity activity = getActivity();
		if(preferences != null) {

			if(useFingerprint && preferences != null) {
				preferences.putString("use_fingerprint", "1");
				if(activity != null && !activity.isFinishing()) {
					SettingsSaveTask task = new SettingsSaveTask(activity.getApplicationContext(), preferences, null);
					TaskManager.getInstance().submitTask(task, null);
				}
			}

			if(preferences != null) {
				preferences.putInt("pin_lock_attempts", 5);
				preferences.putString("lastTimePinLockScreenWasShown", DateTimeHelper.formatDate(new DateTime(DateTimeZone.UTC).getMillis()));
				if(activity != null && !activity.isFinishing()) {
					SettingsSaveTask task = new SettingsSaveTask(activity.getApplicationContext(), preferences, null);
					TaskManager.getInstance().submitTask(task, null);
				}
			}
		}

		// Only the reference is cleared; any alert that is open is not dismissed here.
		errorDialog = null;

		if(fingerprintFragment != null) {
			// The listener is cleared before closing, so closing the fingerprint dialog does not
			// call back into onDismissed.
			fingerprintFragment.setDismissListener(null);
			// dismissAllowingStateLoss lets this run even after the host has saved its state.
			fingerprintFragment.dismissAllowingStateLoss();
		}

		dismissIfShowing();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if(context instanceof Activity) {
			// onDismiss reads this field instead of getActivity(), which returns null once the
			// fragment is detached.
			hostActivity = (Activity)context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the fragment is retained, onCreate runs once per instance, so the presenter and
		// the root check are not recreated on rotation.
		setRetainInstance(true);
		setCancelable(false);
		setStyle(0, R.style.MDialogFullscreen);
		// getActivity() is already set here for the presenter, because onAttach runs before
		// onCreate.
		initPresenter();

		executor.execute(this::refreshKeyguardState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The "ALL" entry must be an AccountSettings or the cast throws. It is reloaded each time
		// the view is rebuilt.
		preferences = (AccountSettings)AuthRegistry.getInstance().getAccountSettings().get("ALL");

		rootView = inflater.inflate(R.layout.pinlock, container, false);
		keypadView = (PinlockKeypadView)rootView.findViewById(R.id.pinlockKeypadContainer);
		keypadView.setPresenter(presenter);
		presenter.onPause();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		//Keep the retained dialog from being dismissed when its view is destroyed.
		if(getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
		// shutdown lets an already queued root check finish but rejects new tasks. Since onCreate
		// does not run again for this retained instance, the root check is never resubmitted.
		executor.shutdown();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// On phones, a SecureActivity host is locked back to portrait after the lock closes.
		// Tablets are left as they are.
		if(hostActivity instanceof SecureActivity) {
			if(!DeviceInfo.getInstance().isTablet()) {
				((SecureActivity)hostActivity).lockPortrait();
			}
		}

		if(dismissListener != null) {
			dismissListener.onPinlockDismissed(this);
		}
	}

	@Override
	public void onPause() {
		// Any alert from showMessage is closed and dropped, so none is kept across a pause.
		if(errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		errorDialog = null;

		//Hide the soft keyboard shortly after the dialog is shown.
		getView().postDelayed(new Runnable() {
			public void run() {
				// The delayed task checks the host again because it runs 100 ms later, when the
				// fragment may already be detached.
				Activity activity = getActivity();
				if(activity == null || activity.isFinishing() || !isAdded()) {
					return;
				}

				View view = activity.getCurrentFocus();
				if(view != null) {
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}
			}
		}, 100);

		Activity activity = getActivity();
		if(activity != null && !activity.isFinishing() && isAdded()) {
			// Fingerprint is offered only when the device supports it and both use_fingerprint and
			// asked_to_use_fingerprint equal "1". Because the constant comes first in equals, a
			// missing value counts as off.
			boolean enableFingerprint = DeviceInfo.getInstance().hasFingerprintSupport(activity) && preferences != null && "1".equals(preferences.getString("use_fingerprint")) && "1".equals(preferences.getString("asked_to_use_fingerprint"));

			presenter.enableBiometric(enableFingerprint);

			if(enableFingerprint) {
				// An existing fingerprint dialog is found by tag and reused, so repeated resumes
				// do not stack a second one. The callbacks are attached again on every resume so
				// the found or new dialog reports to this fragment.
				fingerprintFragment = (FingerprintAuthenticationDialogFragment)getFragmentManager().findFragmentByTag("tag_fingerprint_fragment");
				if(fingerprintFragment == null) {
					fingerprintFragment = FingerprintAuthenticationDialogFragment.newInstance();
					fingerprintFragment.show(getFragmentManager(), "tag_fingerprint_fragment");
				}

				fingerprintFragment.setAuthCallback(this);
				fingerprintFragment.setDismissListener(this);
			}
		}

		// A dismiss requested while the fragment was not resumed is carried out here, after the
		// rest of the resume setup.
		if(dismissPending) {
			dismissPending = false;
			dismissIfShowing();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		final Dialog dialog = getDialog();
		if(dialog != null) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			Activity activity = getActivity();
			if(activity != null && !DeviceInfo.getInstance().isTablet()) {
				if(activity instanceof SearchActivity) {
					// On phones the activity is locked to portrait, except a SearchActivity on API
					// level O, which keeps its orientation.
					if(android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Handles the case where the root check finished before the view existed.
		if(keyguardSecure && !keyguardChecker.hasAcceptedRootWarning(view.getContext())) {
			keyguardChecker.showRootWarning((dialog, which) -> dialog.dismiss(), view.getContext());
		}
	}

	@Override
	public void onFingerprintReset() {
		// A reset closes the lock only after an opt-in in this session. The fingerprint dialog is
		// closed either way without notifying onDismissed.
		if(useFingerprint) {
			dismissIfShowing();
		}
		if(fingerprintFragment != null) {
			fingerprintFragment.setDismissListener(null);
			fingerprintFragment.dismissAllowingStateLoss();
		}
	}

	public void initPresenter() {
		// Each call creates a new PinPresenter with this fragment as its view, replacing any
		// previous one.
		presenter = new PinPresenter(this, getActivity());
		presenter.onResume();
	}

	@Override
	public void finish() {
		// Disables the keypad and broadcasts "actionRemoteWipe" within the app, but does not close
		// the dialog itself. keypadView must exist.
		keypadView.disableKeypad();
		broadcastLocalMessage("actionRemoteWipe");
	}

	public void dismissIfShowing() {
		// hostActivity is refreshed first, so onDismiss sees the current activity. Nothing happens
		// if the dialog is missing or hidden, so a call after the lock has closed does nothing.
		hostActivity = getActivity();

		if(getDialog() == null || !getDialog().isShowing()) {
			return;
		}
		// dismiss() runs only when the fragment is resumed; otherwise the flag makes onResume
		// finish the job.
		if(isResumed()) {
			dismiss();
		} else {
			//remember for dismiss in onResume
			dismissPending = true;
		}
	}

	@Override
	public void unlock() {
		// Called after a correct PIN. Without an activity, fingerprint hardware or settings, the
		// lock simply closes. Otherwise the first unlock saves asked_to_use_fingerprint "1", sets
		// useFingerprint and shows the opt-in dialog, keeping the lock open until that dialog
		// succeeds, resets or is dismissed. Later unlocks close at once.
		Activity activity1 = getActivity();
		if(activity1 == null || !DeviceInfo.getInstance().hasFingerprintSupport(activity1) || preferences == null) {
			dismissIfShowing();
		} else {
			if(!"1".equals(preferences.getString("asked_to_use_fingerprint"))) {
				preferences.putString("asked_to_use_fingerprint", "1");
				SettingsSaveTask task = new SettingsSaveTask(getActivity().getApplicationContext(), preferences, null);
				TaskManager.getInstance().submitTask(task, null);
				useFingerprint = true;
				fingerprintFragment = (FingerprintAuthenticationDialogFragment)getFragmentManager().findFragmentByTag("tag_fingerprint_fragment");
				if(fingerprintFragment == null) {
					fingerprintFragment = FingerprintAuthenticationDialogFragment.newInstanceWithMessage(getResources().getString(R.string.fingerprint_use_in_future) + "?",
							getResources().getString(R.string.fingerprint_use_in_future_description), false);
					fingerprintFragment.show(getFragmentManager(), "tag_fingerprint_fragment");
				}
				fingerprintFragment.setAuthCallback(this);
				fingerprintFragment.setDismissListener(this);
			} else {
				dismissIfShowing();
			}
		}
	}


	/**
	 * Called when the fingerprint dialog is dismissed.
	 */
	@Override
	public void onDismissed() {
		// During an opt-in, closing the fingerprint dialog also closes the lock. Otherwise the
		// lock stays open and the presenter turns biometrics off, leaving PIN entry.
		if(useFingerprint) {
			dismissIfShowing();
		} else {
			if(presenter != null) {
				presenter.enableBiometric(false);
			}
		}
	}

	public void broadcastLocalMessage(String msg) {
		Activity activity = getActivity();
		if(activity == null || activity.isFinishing() || !isAdded()) {
			return;
		}

		// Sent through LocalBroadcastManager, so only receivers in this app registered for
		// "actionLocalMessage" get it. The text travels in the
		// "localMessageUsingBroadcastReceiver" extra.
		Intent intent = new Intent("actionLocalMessage");
		intent.putExtra("localMessageUsingBroadcastReceiver", msg);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}


	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

}
