/*
 * Guards activities with a PIN lock dialog shown on resume, decided from account settings, client
 * type and whether the app was in the background. inBackground is set from
 * ActivityLifecycleTracker on each resume and stop, seeded from the intent for MainActivity and
 * restored from saved state. The static resumeCheckEnabled is shared by all instances and lets the
 * first qualifying resume show the lock once. After that, onResumeFragments defers to
 * isPinlockRequired, which compares the time since the lock was last shown with a per-account
 * minute count. Configuration changes are fanned out to registered listeners.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ixreto.AppConstants;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.device.DevicePlatform;
import com.ixreto.keyboard.DateTimeHelper;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.msa.gui.views.BaseActivity;
import com.ixreto.msa.v3.application.gui.view.security.PinlockFragment;
import com.ixreto.msa.v3.application.gui.view.setup.SetupActivity;
import com.ixreto.msa.v3.application.lifecycle.ActivityLifecycleTracker;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/*
 * <p>
 * Base activity that guards its content with the pin lock.
 * </p>
 *
 */
public class SecureActivity extends BaseActivity implements PinlockFragment.DismissListener {

    // Whether the pin lock check on the first resume is still pending
    private static boolean resumeCheckEnabled = true;

    public interface ConfigurationListener {
        void onConfigurationChanged(Configuration currentConfiguration);
    }

    // We will keep track of the pinlock dialog
    private PinlockFragment pinlockFragment;

    /**
     * Log tag.
     */
    private final String logTag = LogManager.stripPackage(getClass().getName());

    private Logger appLogger = LogManager.getLogger();

    // We need to maintain the in background values
    protected boolean inBackground = false;
    // We need a key for this state.
    private String pinlockStateKey = "NEEDPINLOCK";

    // Listeners notified on configuration changes
    private volatile Set<ConfigurationListener> configurationListeners = Collections.synchronizedSet(new HashSet<ConfigurationListener>());

    @Override
    public void onPinlockDismissed(DialogFragment dialog) {
        appLogger.debug("Pinlock: dismiss", logTag);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locks the set for the whole loop, because a synchronized set guards only single calls,
        // not iteration.
        synchronized (configurationListeners) {
            try {
                for (ConfigurationListener configurationListener : configurationListeners) {
                    configurationListener.onConfigurationChanged(newConfig);
                }
            } catch (ConcurrentModificationException e) {
                // The listener set changed while iterating; skip this pass.
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityLifecycleTracker.register(getApplication());
        super.onCreate(savedInstanceState);
        if (null == savedInstanceState) {
            if (this instanceof MainActivity) {
                // On a fresh MainActivity start, the intent extra seeds inBackground and defaults
                // to true when absent. The resume checks then treat the launch as a return from
                // the background.
                inBackground = getIntent().getBooleanExtra("BUNDLE_IS_INVALID_CREDENTIAL", true);
            }
        } else {
            // The saved flag is always true, because onSaveInstanceState writes true. The activity
            // then restarts to the launcher when the ALL settings are missing and finishes
            // otherwise.
            inBackground = savedInstanceState.getBoolean(pinlockStateKey);
            if ((AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL") == null) {
                //if settings don't exist, restart
                restartToLauncher();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard on every pause.
        hideKeyboard();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (this instanceof SetupActivity) {
            // A SetupActivity never counts as returning from the background.
            inBackground = false;
        }
        boolean isLoggedIn = (AuthRegistry.getInstance() != null && AuthRegistry.getInstance().getAccount() != null);
        if (!isLoggedIn) {
            // Nothing in this class sets the flag back to true, so once it is spent while logged
            // out, the one-time path is gone for the rest of the process.
            resumeCheckEnabled = false;
        } else if (resumeCheckEnabled && (ManagedAppConfig.getInstance(this).getClientType() == DevicePlatform.EAndroidPro
                || ManagedAppConfig.getInstance(this).getClientType() == DevicePlatform.EBlackBerry10Pro)) {
            // Pro clients: the first logged-in resume shows the lock whenever the session's
            // pinlockMinuteCoundown is nonzero, whatever inBackground is. Settings are looked up
            // by the lower-cased session key, and when they are missing an AccountSettings(null)
            // is read instead.
            resumeCheckEnabled = false;
            Entity activeEntity = AuthRegistry.getInstance().getSession();
            AccountSettings accountSettings = null;
            if ((activeEntity != null) && (activeEntity.getKey() != null) && (activeEntity.getKey().length() > 0)) {
                accountSettings = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get(activeEntity.getKey().toLowerCase());
            }
            if (accountSettings == null) {
                accountSettings = new AccountSettings(null);
            }
            int pinlockMinuteCoundown = accountSettings.getInt("pinlockMinuteCoundown");
            if (pinlockMinuteCoundown != 0) {
                showPinlock();
            }
        } else if (inBackground && resumeCheckEnabled) {
            // Other clients show the lock on the first resume only when returning from the
            // background. Later resumes go through isPinlockRequired.
            showPinlock();
            resumeCheckEnabled = false;
        } else if (inBackground && isPinlockRequired()) {
            showPinlock();
        }
        // Recomputed after the checks, so the next resume tests the state seen now.
        if (ActivityLifecycleTracker.isInForeground()) {
            inBackground = false;
            appLogger.debug("Lifecycle: Application in Foreground", logTag);
        } else {
            inBackground = true;
            appLogger.debug("Lifecycle: Application in Background", logTag);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //We will always want to change the pin lock state.
        outState.putBoolean(pinlockStateKey, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ActivityLifecycleTracker.isInForeground()) {
            inBackground = false;
            appLogger.debug("Lifecycle: Application in Foreground", logTag);
        } else {
            inBackground = true;
            appLogger.debug("Lifecycle: Application in Background", logTag);
        }
    }

    /**
     * Adds a config change listener.
     *
     * @param listener Listener.
     */
    public void addConfigurationListener(ConfigurationListener listener) {
        synchronized (configurationListeners) {
            configurationListeners.add(listener);
        }
    }

    /**
     * @return whether the pin lock must be shown.
     */
    protected boolean isPinlockRequired() {
        // Returns false when the ALL settings are missing. An empty or missing pin_lock_code makes
        // the lock required. Otherwise, for a session whose settings exist, a zero count becomes
        // 15 on EAndroid, EAndroidQA and EBlackBerry10 and stays off elsewhere. A count of -1
        // requires the lock with no time check. Any other count requires it when not in the
        // background, and in the background only once the count's minutes have passed since
        // lastTimePinLockScreenWasShown.
        boolean isRequired = false;
        AuthRegistry authRegistry = AuthRegistry.getInstance();

        AccountSettings accountSettings = (AccountSettings) authRegistry.getAccountSettings().get("ALL");
        if (accountSettings != null) {
            // Pin lock is required while the pin code is empty.
            String pinlockCode = accountSettings.getString("pin_lock_code");
            isRequired = ((pinlockCode == null) || (pinlockCode.length() <= 0));
            if (!isRequired) {
                Entity activeEntity = authRegistry.getSession();
                if ((activeEntity != null) && (activeEntity.getKey() != null) && (activeEntity.getKey().length() > 0)) {
                    AccountSettings entitySettings = (AccountSettings) authRegistry.getAccountSettings().get(activeEntity.getKey().toLowerCase());
                    if (entitySettings != null) {
                        int pinlockMinuteCoundown = entitySettings.getInt("pinlockMinuteCoundown");
                        if (pinlockMinuteCoundown == 0) {
                            switch (ManagedAppConfig.getInstance(this).getClientType()) {
                                case EAndroid:
                                case EAndroidQA:
                                case EBlackBerry10:
                                    pinlockMinuteCoundown = 15;
                                    isRequired = true;
                                    break;
                            }
                        } else {
                            isRequired = true;
                        }
                        if (isRequired && -1 != pinlockMinuteCoundown) {
                            isRequired = !inBackground;
                            if (!isRequired) {
                                String pinLockShown = accountSettings.getString("lastTimePinLockScreenWasShown");
                                long pinLockDate = 0;
                                if (!"NEVER".equals(pinLockShown)) {
                                    pinLockDate = DateTimeHelper.parseDate(pinLockShown);
                                }
                                // For example, a count of 15 with the lock last shown at time T
                                // requires the lock once now exceeds T plus 900000 ms. NEVER
                                // leaves the base at 0, so any current clock time requires it.
                                isRequired = (DateTime.now(DateTimeZone.UTC).getMillis() > (pinLockDate + (60000L * pinlockMinuteCoundown)));
                            }
                        }
                    }
                }
            }
        }
        return isRequired;
    }

    protected boolean isPinlockShowing() {
        // True only while the tracked fragment's dialog exists and is visible.
        return ((pinlockFragment != null) && (pinlockFragment.getDialog() != null) && pinlockFragment.getDialog().isShowing());
    }

    /**
     * Removes a config change listener.
     *
     * @param listener Listener.
     */
    public void removeConfigurationListener(ConfigurationListener listener) {
        synchronized (configurationListeners) {
            configurationListeners.remove(listener);
        }
    }

    /**
     * Shows pinlock.
     */
    protected void showPinlock() {
        appLogger.debug("Pinlock: show", logTag);
        // Nothing is shown on the EGood platform or while the activity is finishing.
        if ((AppConstants.platform == DevicePlatform.EGood) || this.isFinishing()) {
            return;
        }
        // Reuses a dialog already in the fragment manager, for example one restored after
        // recreation, and reattaches this activity as its dismiss listener instead of showing a
        // second one.
        pinlockFragment = (PinlockFragment) SecureActivity.this.getSupportFragmentManager().findFragmentByTag("tag_pinlock_fragment");
        if (pinlockFragment != null) {
            pinlockFragment.setDismissListener(this);
            return;
        } else {
            pinlockFragment = PinlockFragment.newInstance(new Bundle());
            pinlockFragment.show(SecureActivity.this.getSupportFragmentManager(), "tag_pinlock_fragment");
            pinlockFragment.setDismissListener(this);
        }
    }
}
