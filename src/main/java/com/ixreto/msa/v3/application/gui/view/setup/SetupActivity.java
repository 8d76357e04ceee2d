/*
 * Drives account setup as a state machine. goToState records each step in a static field and then
 * shows the matching fragment in setup_container, opens the authentication activity, shows the
 * pinlock or opens the main activity. Listener callbacks from the setup fragments (discovery,
 * saved settings, failure, retry, logout) move the flow between steps. Once settings are saved, a
 * profile retrieval task goes to TaskManager, and LoginTaskCallback then advances to PINLOCK or
 * WELCOME, no sooner than one second after the settings screen appeared. A step that cannot be
 * committed while state is saved is replayed from onResumeFragments through the returningFromAuth
 * flag.
 */
package com.ixreto.msa.v3.application.gui.view.setup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.activities.AuthenticationActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.msa.v3.service.AccountService;
import com.ixreto.msa.v3.service.AccountServiceConnection;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.device.DevicePlatform;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.dialogs.RetrieveSingleAccountProfileTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;

import java.util.Map;

public class SetupActivity extends ConnectableActivity
        implements AccountServiceConnection.AccountServiceListener,
        AccountSettingFragment.AccountSettingListener,
        ErrorSetupFragment.ErrorSetupListener,
        GoodSSODiscoverFragment.GoodSSODiscoverListener {

    private final String logTag = LogManager.stripPackage(SetupActivity.class.getName());
    private Logger logger = LogManager.getLogger();

    /**
     * goToState handles every step except NONE, which falls to the default branch and shows
     * nothing.
     */
    public enum SetupStep {
        NONE,
        INITIAL,
        AUTHENTICATION,
        CAPS,
        PINLOCK,
        WELCOME,
        HOME,
        ERROR_CAPS_DENIED,
        ERROR_CONFIG_FAILED,
        SSO_DISCOVER,
        ERROR_GOOD,
    }

    /**
     * elapsed is only updated by stop, so any query made between start and stop sees zero.
     */
    class MinimumDelayTimer {

        private long minDuration;
        private long startedAt;
        private long stoppedAt;
        private long elapsed;


        public MinimumDelayTimer(long duration) {
            minDuration = duration;
        }

        public long remainingTime() {
            // Clamped at zero: with minDuration 1000 and elapsed 400 this returns 600, and with
            // elapsed 1500 it returns 0.
            return (minDuration < elapsed) ? 0 : (minDuration - elapsed);
        }

        public long getElapsed() {
            return elapsed;
        }

        public boolean isMinDurationElapsed() {
            return getElapsed() >= minDuration;
        }

        public void start() {
            startedAt = System.currentTimeMillis();
            stoppedAt = 0;
            elapsed = 0;
        }

        public void stop() {
            stoppedAt = System.currentTimeMillis();
            // If stop runs without a prior start, startedAt is 0, so elapsed becomes the whole
            // current time and the minimum counts as passed.
            elapsed = Math.abs(stoppedAt - startedAt);;
        }
    }


    /**
     * Receives the result of the task submitted in onSaved; progress reports are ignored.
     */
    class LoginTaskCallback implements TaskCallback<Void, Map<String, MessageInfo>> {

        @Override
        public void onTaskFinished(int statusCode, Map<String, MessageInfo> result) {
            // Clearing both references tells onStop that no task is left to cancel.
            ssoTask = null;
            ssoCallback = null;

            if (null != minDelayTimer) {
                minDelayTimer.stop();
            }

            // Once the activity is finishing, the result is dropped without a step change.
            if (!isFinishing()) {
                if (statusCode == 0) {

                    AuthRegistry auth = AuthRegistry.getInstance();
                    // Servers are stored only for a non-empty map; WelcomeFragment reads them back
                    // to find the user's name.
                    if (auth != null && result != null && !result.isEmpty())
                        auth.setServers(result);

                    // Without a timer the step advances at once. Example: the settings screen is
                    // shown at t=0 and the result arrives at t=300 ms, so elapsed is 300 and the
                    // step is posted 700 ms later.
                    if (minDelayTimer == null || minDelayTimer.isMinDurationElapsed()) {
                        // The EGood platform goes straight to WELCOME; other platforms show
                        // PINLOCK first, and its dismissal leads to WELCOME.
                        if (AppConstants.platform == DevicePlatform.EGood)
                            goToState(SetupStep.WELCOME);
                        else
                            goToState(SetupStep.PINLOCK);
                    } else {
                        // Defer this for later
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppConstants.platform == DevicePlatform.EGood)
                                    goToState(SetupStep.WELCOME);
                                else
                                    goToState(SetupStep.PINLOCK);
                            }
                        }, minDelayTimer.remainingTime());
                    }
                } else {
                    // Any non-zero status shows the configuration-failed screen, and onRetry turns
                    // that back into CAPS.
                    goToState(SetupStep.ERROR_CONFIG_FAILED);
                }
            }
        }

        @Override
        public void onTaskInProgress(Void commitProgress) {
        }
    }


    /**
     * Static, so the step outlives the activity instance. onCreate enters it on a fresh start, and
     * onDestroy resets it to NONE.
     */
    private static SetupStep currentState = SetupStep.NONE;

    private GoodSSODiscoverFragment ssoDiscoverFragment;

    private AccountServiceConnection accountServiceConnection;
    private MinimumDelayTimer minDelayTimer;
    /**
     * Non-null only while a profile retrieval is pending; ssoTaskId identifies that task for
     * cancellation in onStop.
     */
    private RetrieveSingleAccountProfileTask ssoTask = null;
    private TaskCallback<Void, Map<String, MessageInfo>> ssoCallback = null;
    private String ssoTaskId = null;
    /**
     * Set when a step must be applied on the next onResumeFragments: after a successful return
     * from authentication, or when PINLOCK arrived while state was saved.
     */
    private boolean returningFromAuth = false;

    public static void setCurrentState(SetupStep state) {
        currentState = state;
    }

    @Override
    public void onPinlockDismissed(DialogFragment dialog) {
        super.onPinlockDismissed(dialog);
        goToState(SetupStep.WELCOME);
    }

    @Override
    public void onDiscoveryResult(int errorCode, Entity entity) {
        if(errorCode == 0){
            goToState(SetupStep.CAPS);
        } else {
            logger.error("SSO Login failed: " + errorCode, logTag);
            goToState(SetupStep.ERROR_GOOD);

        }
    }

    @Override
    public void onRetry() {
        // The retry target depends on the error screen showing: settings errors restart at CAPS,
        // and ERROR_GOOD restarts discovery. Any other step ignores the retry.
        if (currentState.equals(SetupStep.ERROR_CAPS_DENIED) || currentState.equals(SetupStep.ERROR_CONFIG_FAILED)) {
            goToState(SetupStep.CAPS);
        } else if (currentState.equals(SetupStep.ERROR_GOOD)) {
            goToState(SetupStep.SSO_DISCOVER);
        }
    }

    /**
     * Replaces the fragment in setup_container with the one named by the tag, and an unknown tag
     * does nothing. commitAllowingStateLoss lets these commits run after onSaveInstanceState
     * without throwing.
     */
    public void showFragment(String fragmentType) {
        Fragment fragment;

        if (fragmentType.equals("tag_initial_setup_fragment")) {
            fragment = new InitialSetupFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setup_container, fragment)
                    .commitAllowingStateLoss();
        } else if (fragmentType.equals("tag_account_setting_fragment")) {
            fragment = new AccountSettingFragment();
            ((AccountSettingFragment)fragment).setListener(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setup_container, fragment)
                    .commitAllowingStateLoss();

            // LoginTaskCallback measures the one-second minimum from this start.
            if (minDelayTimer != null) {
                minDelayTimer.start();
            }
        } else if (fragmentType.equals("tag_error_setup_fragment")) {
            fragment = new ErrorSetupFragment();
            Bundle args = new Bundle();

            // ERROR_CAPS_DENIED gets only a title, and ERROR_GOOD also sets NoLogoutNeeded. Any
            // other step passes an empty bundle.
            if (currentState.equals(SetupStep.ERROR_CAPS_DENIED)) {
                args.putString("genericTitle", getResources().getString(R.string.error_not_setup_yet));
            } else if (currentState.equals(SetupStep.ERROR_CONFIG_FAILED)) {
                args.putString("genericTitle", getResources().getString(R.string.error_ops_an_issue));
                args.putString("genericMessage", getResources().getString(R.string.error_tap_retry));
            } else if (currentState.equals(SetupStep.ERROR_GOOD)) {
                args.putString("genericTitle", getResources().getString(R.string.error_ops_an_issue));
                args.putString("genericMessage", getResources().getString(R.string.error_tap_retry));
                args.putBoolean("NoLogoutNeeded", true);

            }

            fragment.setArguments(args);
            ((ErrorSetupFragment)fragment).setListener(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setup_container, fragment)
                    .commitAllowingStateLoss();
        } else if (fragmentType.equals("tag_welcome_fragment")) {
            fragment = new WelcomeFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setup_container, fragment)
                    .commitAllowingStateLoss();
            // init home activity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToState(SetupStep.HOME);
                }
            }, 1000); // display welcome message for one second
        } else if (fragmentType.equals("tag_goodssodiscover_fragment")) {
            ssoDiscoverFragment = new GoodSSODiscoverFragment();
            ssoDiscoverFragment.setListener(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.setup_container, ssoDiscoverFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The step is stored before acting on it, so showFragment and onRetry read the new step; for
     * example, ERROR_GOOD is stored first so the error fragment gets NoLogoutNeeded.
     */
    public void goToState(SetupStep state) {
        setCurrentState(state);

        switch (state) {
            case INITIAL:
                showFragment("tag_initial_setup_fragment");
                break;
            case AUTHENTICATION: {
                Intent intent = new Intent(this, AuthenticationActivity.class);
                intent.putExtra("service_messenger", getServiceMessenger());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The result comes back to onActivityResult under request code 2001.
                startActivityForResult(intent, 2001);
                break;
            }
            case CAPS:
                showFragment("tag_account_setting_fragment");
                break;
            case PINLOCK: {
                // After onSaveInstanceState neither the removal nor the pinlock dialog may be
                // committed; onResumeFragments applies the step when the activity is back.
                if (getSupportFragmentManager().isStateSaved()) {
                    returningFromAuth = true;
                    break;
                }
                // Empties the container before the pinlock is shown. A plain commit is used
                // because the isStateSaved check above has already returned early.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.setup_container);
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(fragment)
                            .commit();
                }
                showPinlock();
                break;
            }
            case WELCOME:
                showFragment("tag_welcome_fragment");
                break;
            case HOME: {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("BUNDLE_IS_INVALID_CREDENTIAL", false);
                // Clearing the task keeps Back from returning to setup; finish then runs
                // onDestroy, which resets the step to NONE.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            }
            case SSO_DISCOVER:
                showFragment("tag_goodssodiscover_fragment");
                break;
            case ERROR_GOOD:
            case ERROR_CAPS_DENIED:
            case ERROR_CONFIG_FAILED: {
                showFragment("tag_error_setup_fragment");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDiscoveryFailed(int errorCode) {
        // Go to display error screen.
        logger.error("Error in GOOD SSO: " + errorCode, logTag);
        goToState(SetupStep.ERROR_GOOD);
    }

    @Override
    public void onLogout() {
        reauthenticate(this);
    }

    @Override
    public void onNoGoodSso() {
        // With no SSO found, setup falls back to the authentication activity.
        goToState(SetupStep.AUTHENTICATION);
    }

    @Override
    public void onSaved() {
        if (!isFinishing()) {
            // The result arrives in LoginTaskCallback, and the returned id lets onStop cancel the
            // task.
            ssoTask = new RetrieveSingleAccountProfileTask(this,
                    AuthRegistry.getInstance().getSession());
            ssoCallback = new LoginTaskCallback();
            ssoTaskId = TaskManager.getInstance().submitTask(ssoTask, ssoCallback);
        }
    }

    @Override
    public void onFailed(int errorCode) {
        // Stopping the timer here ends the measurement even though no step is deferred on this
        // path.
        if (minDelayTimer != null) {
            minDelayTimer.stop();
        }

        // Code 28 selects the caps-denied screen and every other code the configuration-failed
        // one; both retry to CAPS.
        if (errorCode == 28) {
            goToState(SetupStep.ERROR_CAPS_DENIED);
        } else {
            goToState(SetupStep.ERROR_CONFIG_FAILED);

        }
    }

    @Override
    public void onGoodSsoFound() {
        onAfterLayout();
    }



    @Override
    public void onAccountServiceBound(Messenger serviceMessenger) {
        this.serviceMessenger = serviceMessenger;
        // Also hands the messenger to TaskManager, the same singleton onSaved submits the profile
        // task to.
        TaskManager.getInstance().setMessenger(this.serviceMessenger);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2001:
                // returning from AuthenticationActivity
                if (resultCode == 1001) {
                    // Stores CAPS without showing it; onResumeFragments applies it once the
                    // activity resumes. On EGood any other result closes setup, and elsewhere it
                    // changes nothing.
                    returningFromAuth = true;
                    setCurrentState(SetupStep.CAPS);
                } else if (AppConstants.platform == DevicePlatform.EGood) {
                    finish();
                }
                break;
            case 1003:
                // For request 1003, only result 1214 clears the credential error and retries from
                // the current error step.
                if (1214 == resultCode) {
                    clearCredentialError();
                    onRetry();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // A fresh start binds the account service and enters the stored step. On recreation from
        // saved state neither happens, the restored fragments remain and minDelayTimer stays null.
        if (null == savedInstanceState) {
            accountServiceConnection = new AccountServiceConnection(this);
            bindService(new Intent(this, AccountService.class),
                    accountServiceConnection, Context.BIND_AUTO_CREATE);

            goToState(currentState);

            minDelayTimer = new MinimumDelayTimer(1000L);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The next fresh SetupActivity shows nothing unless setCurrentState is called before it
        // starts.
        setCurrentState(SetupStep.NONE);
        serviceMessenger = null;

        // Unbinds only when this instance bound the service in onCreate.
        if (null != accountServiceConnection) {
            unbindService(accountServiceConnection);
            accountServiceConnection = null;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Replays the stored step, such as the CAPS set in onActivityResult or a PINLOCK that was
        // held back.
        if (returningFromAuth)
            goToState(currentState);

        // The flag is cleared on every resume, so the stored state is applied only once after
        // returning from authentication or from the background.
        returningFromAuth = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels a pending profile retrieval by its id; clearing the references keeps a later
        // stop from cancelling again.
        if (null != ssoTask) {
            TaskManager.getInstance().cancelTask(ssoTaskId);
            ssoTask = null;
            ssoCallback = null;
        }
    }
    @Override
    public void lockPortrait() {
        // Portrait is forced only on devices that are not tablets.
        if (!DeviceInfo.getInstance().isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
