/*
 * Runs a PIN lock screen: it checks entered PINs against the PIN stored in the shared account
 * settings, counts failed attempts in those settings, walks a new user through enter-then-confirm
 * enrollment, and switches to biometric mode when asked. Results reach the screen only through the
 * PinEvents callbacks. Each settings change is written back by submitting a SettingsSaveTask to
 * the TaskManager, and only while the activity is not finishing. enrollPin must run before
 * confirmPin, because confirmPin compares against the PIN that enrollPin kept.
 */
package com.ixreto.pinlock.presenter;

import android.app.Activity;
import android.content.Context;

import com.ixreto.R;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.application.utils.AppPreferences;
import com.ixreto.secure.text.EncryptedText;
import com.ixreto.secure.text.PlainText;
import com.ixreto.secure.text.ProtectedText;
import com.ixreto.pin.view.PinEvents;
import com.ixreto.pin.view.PinFlow;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.task.SettingsSaveTask;
import com.ixreto.account.async.TaskManager;
import com.ixreto.keyboard.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PinLockPresenter implements PinFlow {

	private PinEvents view;
	private Activity activity;
	private AccountSettings session;

	private int attemptsLeft;
	private static int maxAttempts = 5;
	private PinState state = PinState.PIN;
	private String pendingPin;

	public enum PinState {
		NO_ENROLLED_PIN, 
		CONFIRM_PIN, 
		/**
		 * Passed to the view by confirmPin; the state field never holds it.
		 */
		PIN_MISMATCH,
		PIN,
		FINGERPRINT
	}

	/**
	 * The constructor
	 * @param view view receiving the PIN flow events
	 * @param ctx the hosting activity
	 */
	public PinLockPresenter(PinEvents view, Context ctx) {
		this.view = view;
		// The context must be an Activity; any other Context throws ClassCastException on this
		// cast.
		this.activity = (Activity) ctx;
		
		// Load the stored PIN settings
		this.session = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL");
		// Without settings the count stays 0, so the first wrong PIN finishes the flow.
		if (this.session != null) {
			this.attemptsLeft = this.session.getInt("pin_lock_attempts");
		}
	}
	
	/**
	 * Render remaining attempts
	 * @param err whether the status is shown as an error
	 */
	private void showAttemptsRemaining(boolean err){
		// Example: with 2 tries left, a wrong PIN drops the count to 1 and shows the last-attempt
		// status and message; the next failure reaches 0 and finishes.
		if(this.attemptsLeft <= 0){
			this.view.onFinished();
		}
		else if(this.attemptsLeft != 5){
			if (this.attemptsLeft > 1) {
				this.view.onPinStatus(Integer.toString(this.attemptsLeft) + " "	+ activity.getResources().getString(R.string.uem_pinlock_attempt_left), err);
			} else {
				this.view.onPinStatus(activity.getResources().getString(R.string.uem_pinlock_last_attempt), err);
				this.view.onMessage(activity.getResources().getString(R.string.uem_pinlock_last_attempt_msg));
			}
		}
	}

	/**
	 * Verify the PIN
	 * @param pinIn the entered PIN
	 */
	private boolean checkPin(String pinIn) {
		boolean matches = false;
		String pin = this.session != null ? this.session.getString("pin_lock_code") : null;
		
		if (this.activity != null && !this.activity.isFinishing()) {
			// The keystore flag picks the wrapper, and confirmPin stores with the same choice so
			// both sides compare alike; a missing activity or stored PIN gives no match.
			if(AppPreferences.getInstance(activity).isEncryptionUsesKeystore()) {

				PlainText plain = new PlainText(pinIn);
				matches = plain.getDisplayText().equals(pin);
				
			} else {
				EncryptedText et = new EncryptedText(pinIn);
				matches = et.getDisplayText().equals(pin);

			}
		}
		
		return matches;
	}

	//Bellow are the implemented methods from PinFlow interface
	
	/**
	 * Get the PIN flow state
	 * @return pin state
	 */
	@Override
	public PinState getState() {
		return this.state;
	}
	
	/**
	 * Restart the PIN flow
	 */
	@Override
	public void restart() {
		this.view.onFinished();
	}
	
	/**
	 * Verify the PIN passed
	 * @param pin the entered PIN
	 */
	@Override
	public void verifyPin(String pin) {
		if (checkPin(pin)) {
			if (session != null) {
				maxAttempts = this.attemptsLeft;
				
				// Success restores the stored count to 5 and records the unlock time as a
				// formatted UTC timestamp.
				this.session.putInt("pin_lock_attempts", 5);
				this.session.putString("lastTimePinLockScreenWasShown",
								DateTimeHelper.formatDate(new DateTime(DateTimeZone.UTC).getMillis()));
				if (this.activity != null && !this.activity.isFinishing()) {
					SettingsSaveTask task = new SettingsSaveTask(this.activity.getApplicationContext(), session, null);
					TaskManager.getInstance().submitTask(task, null);
				}
			}
			// Unlocks even when there are no settings or the activity is finishing.
			this.view.onUnlocked();
		} else {
			// The count drops before rendering so the status shows the new value.
			decrementAttempts();
			showAttemptsRemaining(true);
		}
	}
	
	/**
	 * Start enrolling a PIN
	 * @param pin the entered PIN
	 */
	@Override
	public void enrollPin(String pin) {
		// Save the PIN code entered, move to the confirm state
		this.pendingPin = pin;
		this.state = PinState.CONFIRM_PIN;
		this.view.onStateChanged(this.state);
	}
	
	@Override
	public void confirmPin(String pin) {
		// A missing or empty first entry is a mismatch even if both entries are empty.
		if (this.pendingPin == null || this.pendingPin.isEmpty() || !this.pendingPin.equals(pin)) {
			// pins do not match
			this.state = PinState.NO_ENROLLED_PIN;
			// Clearing it makes the user start enrollment over from the first entry.
			this.pendingPin = null;
			this.view.onStateChanged(PinState.PIN_MISMATCH);
		} else {
			// pins match, correct pin entered, then unlock
			this.state = PinState.PIN;
			
			if (this.activity != null && !this.activity.isFinishing()) {
				ProtectedText newpin = AppPreferences.getInstance(activity).isEncryptionUsesKeystore()
						? new PlainText(this.pendingPin)
						: new EncryptedText(this.pendingPin);
				
				// Save PIN
				if (this.session != null) {
					this.session.putString("pin_lock_code", newpin.getDisplayText());
					this.session.putString("lastTimePinLockScreenWasShown",
							DateTimeHelper.formatDate(new DateTime(DateTimeZone.UTC).getMillis()));
					this.session.putInt("pin_lock_attempts", 5);
					// Save account
					SettingsSaveTask task = new SettingsSaveTask(this.activity.getApplicationContext(), this.session, null);
					TaskManager.getInstance().submitTask(task, null);
				}
				// While the activity is gone or finishing, nothing is saved and the view stays
				// locked.
				this.view.onUnlocked();
			}
		}
	}

	@Override
	public void setBiometricEnabled(boolean enabled) {

		if (enabled) {
			this.state = PinState.FINGERPRINT;
		} else {
			// StringUtils.isEmpty is true for null or empty, so with no stored PIN the flow
			// returns to enrollment; missing settings take the else branch.
			if (this.session != null && org.apache.commons.lang.StringUtils.isEmpty(this.session.getString("pin_lock_code"))) {
				// NO_ENROLLED_PIN advances to CONFIRM_PIN only if a first entry is pending;
				// CONFIRM_PIN stays; any other state restarts enrollment.
				switch (this.state) {
					case NO_ENROLLED_PIN:
						// enroll
						if (this.pendingPin != null && !this.pendingPin.isEmpty()) {
							this.state = PinState.CONFIRM_PIN;
						}
						break;
					case CONFIRM_PIN:
						break;
					default:
						// reset
						this.state = PinState.NO_ENROLLED_PIN;
						break;
				}
			} else {
				showAttemptsRemaining( false );
			}
		}
		this.view.onStateChanged(this.state);
	}

	public void decrementAttempts() {
		if (this.session != null) {
			// Pre-decrement stores the new value, e.g. 4 becomes 3 in both the field and the
			// settings; without settings neither changes.
			this.session.putInt("pin_lock_attempts", --attemptsLeft);

			if (activity != null && !activity.isFinishing()) {
				SettingsSaveTask task = new SettingsSaveTask(this.activity.getApplicationContext(), this.session, null);
				TaskManager.getInstance().submitTask(task, null);
			}
		}
	}
}
