/*
 * Runs the app's start-up sequence: it binds the account service, asks for the contacts
 * permission, brings local storage up to date, starts authentication and then routes to setup, an
 * error dialog or the main screen. Control moves from onCreate to bindAccountService, then
 * onAccountServiceBound, then handleUemStatus (directly or after onRequestPermissionsResult), then
 * proceedToAuth and AuthManager.init, whose answer arrives in onAuthServiceLoaded as a result code
 * from 0 to 4. Any step that must act while the activity is paused is stored in launchStep and
 * replayed by runLaunchStep from onResume. syncWithContacts carries the permission answer into the
 * account settings written by the routing methods.
 */
package com.ixreto.msa.v3.application.presentation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.android.uem2.application.utils.AppPreferences;
import com.ixreto.android.uem2.application.utils.DataBaseConverterTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthProvider;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.api.request.BaseRequest;
import com.ixreto.device.DevicePlatform;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.keyboard.PermissionHelper;
import com.ixreto.keyboard.RequestParams;
import com.ixreto.keyboard.RestrictionsHelper;
import com.ixreto.account.task.ContactSyncTask;
import com.ixreto.account.task.DatabaseCorruptionCleanupTask;
import com.ixreto.account.task.DeleteAccountTask;
import com.ixreto.account.task.FullResetTask;
import com.ixreto.account.task.SettingsSaveTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.cleanup.task.DeleteIxreToStorageTask;
import com.ixreto.msa.gui.views.BaseActivity;
import com.ixreto.msa.v3.application.gui.view.setup.SetupActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;
import com.ixreto.msa.v3.service.AccountService;
import com.ixreto.msa.v3.service.AccountServiceConnection;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;
import com.ixreto.secure.text.BuildFlags;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.ArrayList;

/**
 * Serves as both the service-connection listener and the AuthManager callback, so results from
 * both arrive as calls on this activity.
 */
public class LauncherActivity
        extends BaseActivity
        implements AccountServiceConnection.AccountServiceListener, AuthManager.Callback {
    private final String logTag = LogManager.stripPackage(LauncherActivity.class.getName());
    private Logger logger = LogManager.getLogger();
    /**
     * Request code for the permission dialog; onRequestPermissionsResult ignores any other code.
     */
    private final int permissionRequestCode = 11;
    /**
     * True between onResume and onPause; methods that start activities or show dialogs check it
     * and otherwise defer through launchStep.
     */
    private boolean isResumed;
    /**
     * Set on the first database error, so a later error in the same activity shows the I/O message
     * and continues as result 0 instead of running the cleanup again.
     */
    private boolean databaseErrorShown;
    private AccountServiceConnection accountServiceConnection;
    /**
     * Messenger from the bound AccountService; also handed to TaskManager and to
     * DataBaseConverterTask.
     */
    private Messenger accountMessenger;
    /**
     * Non-null only while a storage update submitted by handleUemStatus is running; onDestroy uses
     * it to decide whether to cancel pendingTaskId.
     */
    private DataBaseConverterTask uemUpdateTask;
    private TaskCallback<Void, Void> uemUpdateCallback;
    /**
     * Id returned by TaskManager.submitTask for uemUpdateTask, used only to cancel it.
     */
    private String pendingTaskId;
    /**
     * Whether READ_CONTACTS was granted; written to the account settings as
     * sync_with_local_contacts "1" or "0".
     */
    private boolean syncWithContacts = false;
    /**
     * Deferred action to replay in onResume; NONE_LAUNCHER means nothing is pending.
     */
    private LaunchStep launchStep = LaunchStep.NONE_LAUNCHER;
    private LinearLayout loadingContainer;
    /**
     * SharedPreferences file and key for the flag written before a deliberate restart and read in
     * onCreate.
     */
    private final String restartPrefsName = "RESTART_LAUNCHER";
    private final String restartFlagKey = "IS_GOOD_LAUNCHER_RESTART";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash-report custom keys are set on every platform except EAndroidQA.
        if (AppConstants.platform != DevicePlatform.EAndroidQA) {
            FirebaseCrashlytics.getInstance().setCustomKey("Jenkins Version:", "7");
            FirebaseCrashlytics.getInstance().setCustomKey("Env location:", "PROD");
        }

        BaseRequest.initAppVersion(getApplicationContext());

        setContentView(R.layout.activity_launcher);
        loadingContainer = findViewById(R.id.launcher_loading_container);
        loadingContainer.setVisibility(View.VISIBLE);
        DeviceInfo.getInstance().detectTabletLayout(this, R.id.launcher_root_container);

        // Only the side effect of this call matters; the returned instance is not kept.
        TaskManager.getInstance();

        // On Good, the service is only bound here when the launcher was restarted on purpose;
        // the restart flag is cleared again before binding.
        boolean isRestartNeeded = false;
        SharedPreferences prefs = this.getSharedPreferences(restartPrefsName, Context.MODE_PRIVATE);
        if (prefs != null)
            isRestartNeeded = prefs.getBoolean(restartFlagKey, false);
        // Any platform other than EGood binds every time. On EGood the flag is true only when
        // handleUemStatus wrote it before restartToLauncher. isResumed is still false here, so
        // bindAccountService only records BIND_SERVICE_FROM_LAUNCHER and the real bind happens in
        // onResume.
        if (AppConstants.platform != DevicePlatform.EGood ||
                (AppConstants.platform == DevicePlatform.EGood && isRestartNeeded)) {
            if (prefs != null)
                prefs.edit().putBoolean(restartFlagKey, false).commit();

            bindAccountService();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here so results arriving while paused are stored in launchStep instead of acting
        // on a hidden activity.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        // Replays whatever was deferred while paused, including the first service bind requested
        // from onCreate.
        runLaunchStep();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels by the id stored when the update was submitted and drops the task and callback
        // references.
        if (uemUpdateTask != null) {
            TaskManager.getInstance().cancelTask(pendingTaskId);
            uemUpdateTask = null;
            uemUpdateCallback = null;
        }

        accountMessenger = null;

        // Unbinds only if a connection was created, since on EGood without the restart flag
        // onCreate does not bind.
        if (accountServiceConnection != null) {
            unbindService(accountServiceConnection);
            accountServiceConnection = null;
        }

        // Detaches this activity from the AuthManager singleton, which received it as both
        // arguments of init.
        AuthManager.getInstance().clearActivity();
        AuthManager.getInstance().clearListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionRequestCode == requestCode) {
            boolean granted = PermissionHelper.isPermissionGranted(
                    Manifest.permission.READ_CONTACTS, permissions, grantResults);
            if (granted) {
                syncWithContacts = true;
            } else {
                syncWithContacts = false;
            }

            // Start-up continues whichever way the user answered; a denial only turns contact sync
            // off.
            handleUemStatus();
        }
    }

    /**
     * Returns true when any of the five storage-migration flags is still unset. Each check runs
     * only while result is false, so it acts as a plain OR. Example: caching enabled but
     * encryption not yet using the keystore gives true at the second check, and the last three
     * checks are skipped.
     */
    private boolean needsUemUpdate(AppPreferences prefs) {
        boolean result = false;
        if (!prefs.isCachingEnabled()) {
            result = true;
        }

        if (!result && !prefs.isEncryptionUsesKeystore()) {
            result = true;
        }

        if (!result && !prefs.isImagesIndividuallyEncrypted()) {
            result = true;
        }

        if (!result && !prefs.isDatabaseConverted()) {
            result = true;
        }

        if (!result && !prefs.isRootProofFileEncryption()) {
            result = true;
        }

        return result;
    }

    /**
     * On EGood, a false isBbDynamicsStorage value sends handleUemStatus to the storage-deletion
     * path.
     */
    private boolean isUemDisabled(AppPreferences prefs) {
        return !prefs.isBbDynamicsStorage();
    }

    /**
     * Receives the result of the DataBaseConverterTask submitted in handleUemStatus; status 0
     * means success.
     */
    class UemUpdateCallback
            implements TaskCallback<Void, Void> {

        @Override
        public void onTaskInProgress(Void aVoid) {

        }

        @Override
        public void onTaskFinished(int status, Void result) {
            // The task is over, so onDestroy must not try to cancel it.
            uemUpdateTask = null;
            uemUpdateCallback = null;

            if (status != 0) {
                // If the activity is finishing, a failed update shows nothing and start-up goes no
                // further here.
                if (!isFinishing()) {
                    MessageAlertDialog.showMessageWithListeners(LauncherActivity.this,
                            LauncherActivity.this.getResources().getString(R.string.uem_applying_updates_error),
                            LauncherActivity.this.getResources().getString(R.string.uem_error),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting the error marks every migration step as done, so
                                    // needsUemUpdate returns false on the next start and the
                                    // update is not retried. Start-up then continues as result 0,
                                    // the initial-setup path.
                                    AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());
                                    prefs.setDatabaseConverted();
                                    prefs.setImagesIndividuallyEncrypted();
                                    prefs.setEncryptionUsesKeystore();
                                    prefs.setCachingEnabled();
                                    prefs.setRootProofFileEncryption();

                                    onAuthServiceLoaded(null, 0);
                                }
                            }, null);
                }
            } else {
                proceedToAuth();
            }
        }
    }

    /**
     * Brings local storage up to date before authentication. EGood branches on
     * isBbDynamicsStorage, and other platforms branch on needsUemUpdate. Each branch ends in
     * proceedToAuth, except the full-reset branch, which restarts the launcher.
     */
    private void handleUemStatus() {
        AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());

        if (AppConstants.platform == DevicePlatform.EGood) {
            if (isUemDisabled(prefs)) {
                TaskCallback<Void, Boolean> taskCallback = new TaskCallback<Void, Boolean>() {

                    @Override
                    public void onTaskInProgress(Void aVoid) {

                    }

                    @Override
                    public void onTaskFinished(int result, Boolean needsEncrytionReset) {
                        // A null result is treated like false and continues to authentication.
                        if (needsEncrytionReset != null && needsEncrytionReset) {
                            TaskCallback<Void, Void> callback = new TaskCallback<Void, Void>() {

                                @Override
                                public void onTaskInProgress(Void aVoid) {

                                }

                                @Override
                                public void onTaskFinished(int statusCode, Void result) {
                                    // The flag is committed before restarting so the new
                                    // launcher's onCreate binds the service; finishAffinity then
                                    // closes this task's activities.
                                    SharedPreferences prefs = getSharedPreferences(restartPrefsName, Context.MODE_PRIVATE);
                                    prefs.edit().putBoolean(restartFlagKey, true).commit();
                                    restartToLauncher();

                                    finishAffinity();
                                }
                            };
                            // The trailing true appears only on this path; the other FullResetTask
                            // calls use the three-argument constructor.
                            FullResetTask fullResetTask = new FullResetTask(LauncherActivity.this,
                                    TaskManager.getInstance().getMessenger(),
                                    AuthRegistry.getInstance().getAccount(), true);
                            TaskManager.getInstance().submitTask(fullResetTask, callback);
                        } else {
                            proceedToAuth();
                        }
                    }
                };

                DeleteIxreToStorageTask deleteIxreToStorageTask = new DeleteIxreToStorageTask(LauncherActivity.this, prefs);
                TaskManager.getInstance().submitTask(deleteIxreToStorageTask, taskCallback);
            } else {
                proceedToAuth();
            }
        } else {
            // accountMessenger is already set here, because both callers are reached only after
            // onAccountServiceBound.
            if (needsUemUpdate(prefs)) {
                uemUpdateCallback = new UemUpdateCallback();

                uemUpdateTask = new DataBaseConverterTask(this, accountMessenger, prefs);
                // The returned id is kept so onDestroy can cancel the conversion.
                pendingTaskId = TaskManager.getInstance().submitTask(uemUpdateTask, uemUpdateCallback);

            } else {
                proceedToAuth();
            }
        }
    }

    /**
     * Last preparation before AuthManager.init, whose result is delivered to onAuthServiceLoaded.
     */
    private void proceedToAuth() {
        if (AppConstants.platform == DevicePlatform.EGood) {
            //check if resetting of DB is needed
            SharedPreferences prefs = this.getSharedPreferences("RESET_DATABASE", Context.MODE_PRIVATE);
            // The flag is cleared right after the reset task is submitted, not when it finishes.
            // The task's callback resets AuthRegistry and calls init itself, so the return skips
            // the init at the end of this method.
            if (prefs.getBoolean("IS_RESETTING_DB_NEEDED", false)) {
                logger.error("Deletion of DB failed in previous remote wipe from GOOD, so deleting now", logTag);
                TaskCallback<Void, Void> callback = new TaskCallback<Void, Void>() {

                    @Override
                    public void onTaskInProgress(Void aVoid) {

                    }

                    @Override
                    public void onTaskFinished(int statusCode, Void result) {
                        AuthRegistry.getInstance().reset();
                        AuthManager.getInstance().init(LauncherActivity.this, LauncherActivity.this);
                    }
                };

                FullResetTask fullResetTask = new FullResetTask(
                        LauncherActivity.this,
                        TaskManager.getInstance().getMessenger(),
                        AuthRegistry.getInstance().getAccount());
                TaskManager.getInstance().submitTask(fullResetTask, callback);
                prefs.edit().putBoolean("IS_RESETTING_DB_NEEDED", false).commit();
                return;
            }
        } else {  //not EGood
            //If it is a MDM device, set the app to be run in Managed mode
            String value = RestrictionsHelper.getRestriction(LauncherActivity.this, "is_managed");
            // Any non-empty is_managed restriction counts as managed; this method only ever writes
            // true.
            boolean isManagedDevice = value != null && !value.isEmpty();
            if (isManagedDevice) {
                logger.debug("AppConfig: This is a Managed Device", logTag);
                SharedPreferences prefs = this.getSharedPreferences("PREFERENCE_APP_TYPE",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    prefs.edit().putBoolean("KEY_IS_MANAGED_DEVICE", isManagedDevice).commit();
                }
            }
        }

        AuthManager.getInstance().init(LauncherActivity.this, LauncherActivity.this);
    }

    /**
     * Handles result 2. The first error submits DatabaseCorruptionCleanupTask without a callback
     * and offers to mark the migration as done and retry authentication. Any later error shows the
     * I/O message and continues as result 0.
     */
    private void showDatabaseError() {
        launchStep = LaunchStep.NONE_LAUNCHER;

        if (!databaseErrorShown) {
            TaskManager.getInstance().submitTask(new DatabaseCorruptionCleanupTask(LauncherActivity.this), null);

            // Set before the finishing check, so even a first error that was never shown sends the
            // next error to the second branch.
            databaseErrorShown = true;
            if (!isFinishing()) {
                MessageAlertDialog.showMessageWithListeners(LauncherActivity.this,
                        LauncherActivity.this.getResources().getString(R.string.uem_applying_updates_error_database),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());
                                prefs.setDatabaseConverted();
                                prefs.setImagesIndividuallyEncrypted();
                                prefs.setEncryptionUsesKeystore();
                                prefs.setCachingEnabled();
                                prefs.setRootProofFileEncryption();

                                // Unlike the update-failure dialog, this retries authentication
                                // rather than going straight to initial setup.
                                AuthManager.getInstance().init(LauncherActivity.this, LauncherActivity.this);
                            }
                        }, null);
            }
        } else if (!isFinishing()) {
            MessageAlertDialog.showTitledMessage(LauncherActivity.this
                    , LauncherActivity.this.getResources().getString(R.string.error_login_io_title),
                    LauncherActivity.this.getResources().getString(R.string.error_login_io_message));

            onAuthServiceLoaded(null, 0);
        }
    }

    /**
     * Handles result 0: starts setup at its INITIAL step and stores the contact-sync choice.
     */
    private void openInitialSetup() {
        launchStep = LaunchStep.NONE_LAUNCHER;

        AppPreferences.setFirstAccountAdded(this, true);

        SetupActivity.setCurrentState(SetupActivity.SetupStep.INITIAL);
        startActivity(new Intent(this, SetupActivity.class));
        // finish() only schedules the close, so the settings work below still runs in this call.
        finish();
        overridePendingTransition(0, R.anim.splash_fade_out);

        // Make sure the contacts sync config is in place.
        AuthRegistry authRegistry = AuthRegistry.getInstance();
        // Settings under the key "ALL" are shared. An entry is created if none exists, so the sync
        // value always has a place to go.
        AccountSettings accountSettings = authRegistry.getAccountSettings().get("ALL");
        if (accountSettings == null) {
            accountSettings = new AccountSettings(null);
            authRegistry.getAccountSettings().put("ALL", accountSettings);
        }

        // 1=True, 0=False
        if (syncWithContacts) {
            accountSettings.putString("sync_with_local_contacts", "1");
        } else {
            accountSettings.putString("sync_with_local_contacts", "0");
            // When contact sync is off, a ContactSyncTask is also submitted; neither task here is
            // given a callback.
            ContactSyncTask contactSyncTask = new ContactSyncTask(this);
            TaskManager.getInstance().submitTask(contactSyncTask, null);
        }
        SettingsSaveTask settingsSaveTask = new SettingsSaveTask(getApplicationContext(), accountSettings, null);
        TaskManager.getInstance().submitTask(settingsSaveTask, null);
    }

    /**
     * Opens setup at SSO_DISCOVER; used after discoverGoodAccount has registered the managed
     * session.
     */
    private void openSsoDiscover() {
        launchStep = LaunchStep.NONE_LAUNCHER;

        SetupActivity.setCurrentState(SetupActivity.SetupStep.SSO_DISCOVER);
        startActivity(new Intent(this, SetupActivity.class));
        finish();
    }

    /**
     * Handles result 1 and does nothing unless provider is an AuthRegistry; runLaunchStep passes
     * AuthRegistry.getInstance(). The checks run in order: missing per-account settings or a
     * disallowed end-user scope go to CAPS, an empty PIN outside EGood goes to PINLOCK, and
     * otherwise MainActivity opens.
     */
    private void routeAfterCapsLoaded(AuthProvider provider) {
        if (provider instanceof AuthRegistry) {
            String currentKey = null;
            AuthRegistry authRegistry = (AuthRegistry) provider;

            AccountSettings accountSettings = authRegistry.getAccountSettings().get("ALL");
            if (accountSettings == null) {
                accountSettings = new AccountSettings(null);
                authRegistry.getAccountSettings().put("ALL", accountSettings);
            }
            if (accountSettings != null) {

                // Contacts sync configuration comes from the end user's answer to the
                // Android permission request.
                if (syncWithContacts) {
                    accountSettings.putString("sync_with_local_contacts", "1");
                } else {
                    accountSettings.putString("sync_with_local_contacts", "0");
                    ContactSyncTask contactSyncTask = new ContactSyncTask(this);
                    TaskManager.getInstance().submitTask(contactSyncTask, null);
                }
            }

            MailAccount currentAccount = (MailAccount) AuthRegistry.getInstance().getAccount();
            // With no current account, nothing is started and the activity stays as it is.
            if (currentAccount != null) {
                // Per-account settings are keyed by the lower-cased account key; for example, a
                // key "Abc" is looked up as "abc".
                currentKey = currentAccount.getKey().toLowerCase();
                AccountSettings currentSettings = AuthRegistry.getInstance().getAccountSettings().get(currentKey);
                if (currentSettings == null || !AuthRegistry.getInstance().isAllowed(ManagedAppConfig.getInstance(this).getEndUserScope())) {
                    SetupActivity.setCurrentState(SetupActivity.SetupStep.CAPS);
                    startActivity(new Intent(this, SetupActivity.class));
                    finish();
                    return;
                }

                // The PIN is read from the shared "ALL" settings, not from the per-account
                // settings.
                if (accountSettings != null && org.apache.commons.lang.StringUtils.isEmpty(accountSettings.getString("pin_lock_code")) && AppConstants.platform != DevicePlatform.EGood) {
                    SetupActivity.setCurrentState(SetupActivity.SetupStep.PINLOCK);
                    startActivity(new Intent(this, SetupActivity.class));
                    finish();
                    return;
                }

                // Launch MainActivity
                RequestParams.getInstance().populate(LauncherActivity.this);
                Intent intent = new Intent(this, MainActivity.class);
                // If a MainActivity is already in the task, the activities above it are cleared
                // instead of stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Handles the authentication result code. 0 opens initial setup, 1 routes to CAPS, PIN or the
     * main screen, 2 shows the database error, 3 shows the multiple-accounts dialog, and 4 starts
     * managed-account discovery. While paused, each code records its LaunchStep for onResume
     * instead. Any other code is ignored.
     */
    @Override
    public void onAuthServiceLoaded(AuthProvider provider, int result) {
        switch (result) {
            case 0:
                if (isResumed) {
                    openInitialSetup();
                } else {
                    launchStep = LaunchStep.ADD_ACCOUNT_FROM_LAUNCHER;
                }
                break;
            case 1:
                if (isResumed) {
                    routeAfterCapsLoaded(provider);
                    // Cleared here because routeAfterCapsLoaded does not reset launchStep itself.
                    launchStep = LaunchStep.NONE_LAUNCHER;
                } else {
                    launchStep = LaunchStep.LOAD_CAPS_FROM_LAUNCHER;
                }
                break;
            case 2:
                if (isResumed) {
                    showDatabaseError();
                } else {
                    launchStep = LaunchStep.DATABASE_ERROR_FROM_LAUNCHER;
                }
                break;
            case 3:
                if (isResumed) {
                    showMultipleAccountDialog();
                } else {
                    launchStep = LaunchStep.MULTIPLE_ACCOUNT_FOUND;
                }
                break;
            case 4:
                if (isResumed) {
                    discoverGoodAccount();
                } else {
                    launchStep = LaunchStep.DISCOVER_GOOD_FROM_LAUNCHER;
                }
        }
    }

    /**
     * Handles result 3. The dialog cannot be dismissed except through its button. That click
     * deletes every account found, then runs a full reset and a restart.
     */
    private void showMultipleAccountDialog() {
        launchStep = LaunchStep.NONE_LAUNCHER;
        final ArrayList<MailAccount> accounts = AuthRegistry.getInstance().getMailAccounts();
        String message = getResources().getString(R.string.error_multiple_accounts_message);
        String title = getResources().getString(R.string.error_multiple_accounts_title);
        if (!isFinishing()) {
            AlertDialog dialog = MessageAlertDialog.showMessageWithListeners(this,
                    message,
                    title,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // count numbers the accounts from 1, so position equals
                            // accounts.size() only for the task submitted last. For example, with
                            // three accounts the reset starts in the callback of the third
                            // deletion. An empty list submits nothing.
                            int count = 0;
                            for (MailAccount account : accounts) {
                                count++;
                                DeleteAccountTask accountDeleteTask =
                                        new DeleteAccountTask(LauncherActivity.this,
                                                TaskManager.getInstance().getMessenger(), account);
                                final int position = count;
                                TaskManager.getInstance().submitTask(accountDeleteTask,
                                        new TaskCallback<Void, Entity>() {
                                            @Override
                                            public void onTaskInProgress(Void result) {
                                            }

                                            @Override
                                            public void onTaskFinished(int statusCode, Entity result) {
                                                // Each finished deletion removes the entity it
                                                // returns from the registry.
                                                AuthRegistry.getInstance().removeAccount(result);
                                                if (position == accounts.size()) {
                                                    FullResetTask fullResetTask = new FullResetTask(LauncherActivity.this,
                                                            TaskManager.getInstance().getMessenger(), null);
                                                    TaskManager.getInstance().submitTask(fullResetTask,
                                                            new TaskCallback<Void, Void>() {

                                                                @Override
                                                                public void onTaskInProgress(Void aVoid) {

                                                                }

                                                                @Override
                                                                public void onTaskFinished(int statusCode, Void result) {
                                                                    // The registry is reset before restarting. No
                                                                    // restart flag is written on this path.
                                                                    AuthRegistry.getInstance().reset();
                                                                    restartToLauncher();
                                                                    finishAffinity();
                                                                }
                                                            });
                                                }
                                            }
                                        });
                            }
                        }
                    }, null);
            if (dialog != null) {
                dialog.setCancelable(false);
            }
        }
    }

    /**
     * Registers the Good account address with AuthRegistry, stores the contacts sync setting
     * and continues with SSO discovery in the SetupActivity.
     */
    private void discoverGoodAccount() {
        // Cleared first, so a missing or empty address leaves nothing pending and shows nothing.
        launchStep = LaunchStep.NONE_LAUNCHER;

        String accountAddress = getManagedAccountAddress();
        if (accountAddress != null && !accountAddress.isEmpty()) {
            AuthRegistry authRegistry = AuthRegistry.getInstance();
            AccountSettings accountSettings = authRegistry.getAccountSettings().get("ALL");
            if (accountSettings == null) {
                accountSettings = new AccountSettings(null);
                authRegistry.getAccountSettings().put("ALL", accountSettings);
            }

            if (syncWithContacts) {
                accountSettings.putString("sync_with_local_contacts", "1");
            } else {
                accountSettings.putString("sync_with_local_contacts", "0");
                TaskManager.getInstance().submitTask(new ContactSyncTask(this), null);
            }
            SettingsSaveTask settingsSaveTask = new SettingsSaveTask(getApplicationContext(), accountSettings, null);
            TaskManager.getInstance().submitTask(settingsSaveTask, null);

            // The trimmed address becomes the session's account and the device id its password.
            CredentialSession account = new MailAccount(accountAddress.trim());
            account.setPassword(com.ixreto.core.common.util.DeviceInfo.getInstance().getDeviceId(this));
            authRegistry.putSession(account);

            // Reached from onAuthServiceLoaded or from runLaunchStep; if the activity is not
            // resumed, the SSO step is deferred again.
            if (isResumed) {
                openSsoDiscover();
            } else {
                launchStep = LaunchStep.SETUP_ACTIVITY_FOR_GOOD_DISCOVERY;
            }
        }
    }

    /**
     * The address of the managed (Good) account, as the managed configuration gives it.
     */
    private String getManagedAccountAddress() {
        return RestrictionsHelper.getRestriction(this, "account_address");
    }

    @Override
    public void onAccountServiceBound(Messenger messenger) {
        // Stored for DataBaseConverterTask and shared with TaskManager, whose getMessenger
        // supplies the reset and delete tasks.
        accountMessenger = messenger;
        TaskManager.getInstance().setMessenger(accountMessenger);

        // Show to the user the question related to required permissions
        // Check the contact permission
        if (PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS, this)) {
            syncWithContacts = true;
            handleUemStatus();
        } else {
            String[] permissionArray;
            if (BuildFlags.isQaBuild) {
                permissionArray = new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            } else {
                permissionArray = new String[]{
                        Manifest.permission.READ_CONTACTS
                };
            }

            ActivityCompat.requestPermissions(this, permissionArray, permissionRequestCode);
        }
    }

    /**
     * Binds AccountService when resumed, and otherwise defers to onResume through
     * BIND_SERVICE_FROM_LAUNCHER. The bound messenger arrives in onAccountServiceBound through
     * AccountServiceConnection.
     */
    public void bindAccountService() {
        // Runs on every call, including the deferred one from onResume.
        LogManager.init(getApplicationContext());
        if (isResumed) {
            logger.debug("Creating service connection now", logTag);
            Intent intent = new Intent(this, AccountService.class);
            accountServiceConnection = new AccountServiceConnection(this);

            //check if resetting of reg time is needed for GOOD
            if (AppConstants.platform == DevicePlatform.EGood) {
                SharedPreferences prefs = this.getSharedPreferences("RESET_DATABASE", Context.MODE_PRIVATE);
                if (prefs != null) {
                    if (prefs.getBoolean("IS_RESETTING_REGISTRATION_TIME_NEEDED", false)) {
                        // The command is passed as the ServiceCommand ordinal under the command
                        // bundle key. The flag is cleared at once, so the command goes out only
                        // with this bind.
                        intent.putExtra(BundleKey.EBundleKeyCommand.toString(), ServiceCommand.EResetAllRegistrationTime.ordinal());
                        prefs.edit().putBoolean("IS_RESETTING_REGISTRATION_TIME_NEEDED", false).commit();
                    }
                }
            }
            // BIND_AUTO_CREATE starts the service if it is not already running.
            bindService(intent, accountServiceConnection, Context.BIND_AUTO_CREATE);
            launchStep = LaunchStep.NONE_LAUNCHER;
        } else {
            logger.debug("Activity is not visible. Creating service connection after Activity visible", logTag);
            launchStep = LaunchStep.BIND_SERVICE_FROM_LAUNCHER;
        }
    }

    /**
     * Actions deferred while the activity was not resumed; runLaunchStep maps each constant to one
     * method.
     */
    public enum LaunchStep {
        NONE_LAUNCHER,
        BIND_SERVICE_FROM_LAUNCHER,
        LOAD_CAPS_FROM_LAUNCHER,
        ADD_ACCOUNT_FROM_LAUNCHER,
        DISCOVER_GOOD_FROM_LAUNCHER,
        MULTIPLE_ACCOUNT_FOUND,
        DATABASE_ERROR_FROM_LAUNCHER,
        SETUP_ACTIVITY_FOR_GOOD_DISCOVERY,
    }

    /**
     * Runs on every onResume. Each target except routeAfterCapsLoaded sets launchStep back to
     * NONE_LAUNCHER before acting.
     */
    private void runLaunchStep() {
        logger.debug("Launch step: " + launchStep, logTag);
        switch (launchStep) {
            case NONE_LAUNCHER:
                //Nothing to do here
                break;
            case BIND_SERVICE_FROM_LAUNCHER:
                bindAccountService();
                break;
            case LOAD_CAPS_FROM_LAUNCHER:
                routeAfterCapsLoaded(AuthRegistry.getInstance());
                break;
            case ADD_ACCOUNT_FROM_LAUNCHER:
                openInitialSetup();
                break;
            case DISCOVER_GOOD_FROM_LAUNCHER:
                discoverGoodAccount();
                break;
            case MULTIPLE_ACCOUNT_FOUND:
                showMultipleAccountDialog();
                break;
            case DATABASE_ERROR_FROM_LAUNCHER:
                showDatabaseError();
                break;
            case SETUP_ACTIVITY_FOR_GOOD_DISCOVERY:
                openSsoDiscover();
                break;
        }
    }
}
