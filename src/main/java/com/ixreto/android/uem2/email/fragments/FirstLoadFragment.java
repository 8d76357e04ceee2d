/*
 * Start-up screen that gets the app ready and then sends the user either to the first-load screen
 * or to MainActivity. onCreate binds AccountService, and onResume settles the contacts permission.
 * checkApplicationState runs once, only after both the service is bound and the permission
 * question is answered, in whichever order those two events arrive. If any of five preference
 * flags is off, it first runs a DataBaseConverterTask, and that task's listener then starts
 * AuthManager; otherwise it starts AuthManager at once. The event codes sent back to
 * onAuthServiceLoaded then choose the route: continue with the existing session, show the
 * first-load screen, clean up after a load failure, or delete the stored accounts and initialise
 * again.
 */
package com.ixreto.android.uem2.email.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.android.uem2.application.utils.AppPreferences;
import com.ixreto.android.uem2.application.utils.DataBaseConverterTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.task.ContactSyncTask;
import com.ixreto.account.task.DatabaseCorruptionCleanupTask;
import com.ixreto.account.task.DeleteAccountTask;
import com.ixreto.account.task.SettingsSaveTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthProvider;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.device.DevicePlatform;
import com.ixreto.api.request.BaseRequest;
import com.ixreto.keyboard.PermissionHelper;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.logging.LogManager;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.service.AccountService;
import com.ixreto.msa.v3.service.AccountServiceConnection;

/**
 * Acts as the AccountServiceListener and the AuthManager.Callback. The bound service and the auth
 * results drive every transition out of this screen.
 */
public class FirstLoadFragment extends Activity implements
        AccountServiceConnection.AccountServiceListener, AuthManager.Callback {

    /**
     * Request code that onActivityResult listens for; a cancelled result for it goes straight to
     * MainActivity.
     */
    private static final int REQUEST_ACTION_LOAD_CAPS = 0x01;

    /**
     * Toggled on each resume while READ_CONTACTS is missing, so a permission request is made only
     * on resumes where this is true. onCreate sets it true, which makes the first resume ask.
     */
    private boolean iIsRequirePermissionCheckReadContacts;
    private final String s_CLASS = LogManager.stripPackage(FirstLoadFragment.class
            .getName());
    private Messenger iServiceMessenger;
    /**
     * Set after the first corruption cleanup is submitted, so a second load failure shows the
     * generic login error instead of cleaning up again.
     */
    private boolean iIsDatabaseNew;
    private TaskCallback<Void, Void> iDatabaseConverterListener;
    private DataBaseConverterTask iDatabaseConverter;
    /**
     * Tag returned by TaskManager.submitTask for the converter, kept so onDestroy can cancel that
     * exact task.
     */
    private String iTag_DatabaseConverterListener;
    private AccountServiceConnection iServiceConnection;
    private String PERMISSION_READ_CONTACTS = Manifest.permission.READ_CONTACTS;
    private final int PERMISSION_READ_CONTACTS_REQUEST_CODE = 11;
    private boolean isDeviceContactAccessGranted = false;
    /**
     * Guards checkApplicationState so it runs once, whichever of the service binding or the
     * permission result comes last.
     */
    private boolean iIsApplicationStateChecked = false;
    /**
     * Means the permission question is settled, not that it was granted:
     * onRequestPermissionsResult sets it true even after a denial.
     */
    private boolean iIsNecessaryPermissionGranted = false;
    /**
     * Set in onAuthServiceLoaded's sibling onAccountServiceBound; checkApplicationState needs
     * iServiceMessenger, so it must not run before this is true.
     */
    private boolean iIsAccountServiceBound = false;

    /**
     * Marks the check as done first, then either starts the data conversion or goes straight to
     * AuthManager.init. In both cases the result arrives later through a callback.
     */
    private void checkApplicationState() {
        iIsApplicationStateChecked = true;
        AppPreferences preferences = AppPreferences
                .getInstance(this.getApplicationContext());
        // convert the stored data first if it is not up to date
        if (this.isNeedDatabaseConversion(preferences)) {
            // The updating text view may be absent from the layout, so every write to it is
            // null-checked.
            TextView progressText = findViewById(R.id.uem_logo_updating_text);
            if (progressText != null) {
                progressText.setText(getResources().getString(
                        R.string.uem_applying_updates));
            }
            // The converter gets the service messenger, which is why this path waits for the
            // service binding.
            iDatabaseConverterListener = new ListenerDatabaseConverterTask();
            iDatabaseConverter = new DataBaseConverterTask(FirstLoadFragment.this,
                    iServiceMessenger, preferences);
            // On success the listener calls AuthManager.init itself, so this branch must not call
            // it as well.
            iTag_DatabaseConverterListener = TaskManager.getInstance().submitTask(
                    iDatabaseConverter, iDatabaseConverterListener);
        } else {
            // Nothing needs converting, so the label shows plain loading and authentication starts
            // right away.
            TextView progressText = findViewById(R.id.uem_logo_updating_text);
            if (progressText != null) {
                progressText.setText(getResources().getString(
                        R.string.global_loading_dot));
            }
            // Start auth service
            AuthManager.getInstance().init(FirstLoadFragment.this, FirstLoadFragment.this);
        }
    }

    /**
     * Called on every resume. With the permission already held it marks access granted and may
     * start the app; without it, it asks or waits depending on the toggle.
     */
    private void checkDeviceContactPermission() {
        if (PermissionHelper.hasPermission(PERMISSION_READ_CONTACTS, this)) {
            isDeviceContactAccessGranted = true;
            iIsNecessaryPermissionGranted = true;
            // Starts only if the service is already bound; otherwise onAccountServiceBound starts
            // it later.
            if (!iIsApplicationStateChecked && iIsAccountServiceBound) {
                checkApplicationState();
            }
        } else {
            // Example: first resume, flag true, so the request is sent and the flag goes false.
            // The resume that follows the permission dialog finds the flag false and only sets it
            // back to true.
            if (iIsRequirePermissionCheckReadContacts) {
                ActivityCompat.requestPermissions(
                        FirstLoadFragment.this,
                        new String[]{PERMISSION_READ_CONTACTS}, PERMISSION_READ_CONTACTS_REQUEST_CODE);
                iIsRequirePermissionCheckReadContacts = false;
            } else {
                // No request on this resume. iIsNecessaryPermissionGranted stays false, so the
                // start still waits for a permission result.
                iIsRequirePermissionCheckReadContacts = true;
            }
        }
    }

    /**
     * Records that a first account was added, then opens MainActivity as the only task.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(FirstLoadFragment.this, MainActivity.class);
        AppPreferences.setFirstAccountAdded(this, true);
        // CLEAR_TASK together with the new Intent empties the back stack, so Back cannot return to
        // this start screen; finish() closes it as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Does not navigate on its own: it only wires the first-load button so that a tap goes to
     * MainActivity. If the button is not in the layout, nothing happens.
     */
    private void goToUsernameScreen() {
        Button buStartSession = findViewById(R.id.uem_first_load_new_account);
        if (buStartSession != null) {
            buStartSession.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToMainActivity();
                }
            });
        }
    }

    /**
     * True when any of five stored flags is false. The checks short-circuit: once one flag is
     * found false, the rest are not read.
     */
    private boolean isNeedDatabaseConversion(AppPreferences preferences) {
        // Example: caching on, keystore on, images encrypted, database not yet converted. The
        // fourth check makes needConversion true, and the root-proof flag is never read.
        boolean needConversion = !(preferences.isCachingEnabled());
        if (!needConversion) {
            needConversion = !(preferences.isEncryptionUsesKeystore());
        }
        if (!needConversion) {
            needConversion = !(preferences.isImagesIndividuallyEncrypted());
        }
        if (!needConversion) {
            needConversion = !(preferences.isDatabaseConverted());
        }
        if (!needConversion) {
            needConversion = !(preferences.isRootProofFileEncryption());
        }
        return needConversion;
    }

    /**
     * Two routes. With no account it shows the first-load screen and records device settings; with
     * an account it records the contact-sync choice and opens MainActivity.
     */
    private void startApplication() {
        AuthRegistry registry = AuthRegistry.getInstance();
        // A null account means no user has signed in yet, so the first-load layout is used.
        if (registry.getAccount() == null) {
            // Instantiate initial state of application
            this.setContentView(R.layout.first_load);
            AccountSettings settings = (AccountSettings) registry.getAccountSettings().get(
                    "ALL");

            // Only the tablet variant of the layout contains main_ll_tablet, so its presence marks
            // a tablet. Tablets may rotate freely; other devices are locked to portrait.
            if (findViewById(R.id.main_ll_tablet) != null) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (settings == null) {
                    settings = new AccountSettings(null);
                    registry.getAccountSettings().put(
                            "ALL", settings);
                }
                if (settings != null) {
                    settings.putString("isTablet", "1");
                    SettingsSaveTask task = new SettingsSaveTask(this.getApplicationContext(), settings, null);
                    TaskManager.getInstance().submitTask(task,
                            null);
                }
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // From Android 6.0 (API 23) READ_CONTACTS is a runtime permission, so the stored
            // "sync_with_local_contacts" follows the permission outcome.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (settings == null) {
                    settings = new AccountSettings(null);
                    registry.getAccountSettings().put(
                            "ALL", settings);
                }
                if (isDeviceContactAccessGranted) {
                    settings.putString("sync_with_local_contacts",
                            "1");
                } else {
                    settings.putString("sync_with_local_contacts",
                            "0");
                    // With access missing, the setting is stored as "0" and a ContactSyncTask is
                    // still queued.
                    TaskManager.getInstance().submitTask(new ContactSyncTask(FirstLoadFragment.this), null);
                }
                SettingsSaveTask task = new SettingsSaveTask(this.getApplicationContext(), settings, null);
                TaskManager.getInstance().submitTask(task,
                        null);
            }
            // The button is wired only after setContentView above has inflated first_load.
            goToUsernameScreen();
        } else {
            // The existing-account route writes the sync flag into the shared "ALL" settings,
            // creating them if absent, and submits no SettingsSaveTask here.
            AccountSettings settings = (AccountSettings) registry.getAccountSettings().get(
                    "ALL");
            if (settings == null) {
                settings = new AccountSettings(null);
                registry.getAccountSettings().put(
                        "ALL", settings);
            }
            if (isDeviceContactAccessGranted) {
                settings.putString("sync_with_local_contacts",
                        "1");
            } else {
                settings.putString("sync_with_local_contacts",
                        "0");
                TaskManager.getInstance().submitTask(new ContactSyncTask(FirstLoadFragment.this), null);
            }
            goToMainActivity();
        }
    }

    /**
     * Create and show the dialog
     *
     * @param title   dialog title, left out when null or empty
     * @param message dialog message
     */
    public void createDialog(String title, String message) {
        // Builds a one-button dialog in the app's dialog style; OK only cancels it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
                R.style.dialog);

        if (title != null && title.length() > 0) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton(this.getResources().getString(R.string.uem_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int argument) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = dialogBuilder.create();
        // Showing a dialog on an activity that is finishing would attach it to a closing window,
        // so it is skipped then.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /*--------------------------------------------------------------------------
     * class : AccountServiceListener
     *-------------------------------------------------------------------------*/
    @Override
    public void onAccountServiceBound(Messenger serviceMessenger) {
        // Keeps the messenger for the converter task and hands it to TaskManager, so tasks
        // submitted later can reach the service.
        iServiceMessenger = serviceMessenger;
        iIsAccountServiceBound = true;
        TaskManager.getInstance().setMessenger(iServiceMessenger);
        // Completes the ordering handshake: if the permission result came before the binding, the
        // deferred start happens here.
        if (iIsNecessaryPermissionGranted && !iIsApplicationStateChecked) {
            checkApplicationState();
        }
    }

    /*--------------------------------------------------------------------------
     * class : Activity
     *-------------------------------------------------------------------------*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_ACTION_LOAD_CAPS is handled here; every other request code goes to the
        // superclass.
        switch (requestCode) {
            case REQUEST_ACTION_LOAD_CAPS: {
                // RESULT_OK does nothing, RESULT_CANCELED goes to MainActivity, and any other
                // result code is ignored.
                switch (resultCode) {
                    case RESULT_OK:
                        break;
                    case RESULT_CANCELED:
                        goToMainActivity();
                        break;
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Routes by the event code from AuthManager: 1 means a session was loaded, 0 means there is no
     * session, 2 means loading failed, and 3 means the accounts must be removed. Any other code
     * does nothing.
     */
    @Override
    public void onAuthServiceLoaded(AuthProvider provider, int events) {
        switch (events) {
            // session loaded
            case 1: {
                // Only an AuthRegistry provider carries the account settings; any other provider
                // type leaves this screen as it is.
                if (provider instanceof AuthRegistry) {
                    AuthRegistry registry = (AuthRegistry) provider;
                    AccountSettings settings = (AccountSettings) registry.getAccountSettings().get(
                            "ALL");
                    if (settings == null) {
                        settings = new AccountSettings(null);
                        registry.getAccountSettings().put(
                                "ALL", settings);
                    }
                    if (isDeviceContactAccessGranted) {
                        settings.putString("sync_with_local_contacts",
                                "1");
                    } else {
                        settings.putString("sync_with_local_contacts",
                                "0");
                        TaskManager.getInstance().submitTask(new ContactSyncTask(FirstLoadFragment.this), null);
                    }
                    goToMainActivity();
                }
                break;
            }
            // no session yet: show the first-load screen
            case 0: {
                // Same steps as the no-account route of startApplication, but this one reads the
                // registry singleton instead of the provider.
                this.setContentView(R.layout.first_load);
                AuthRegistry registry = AuthRegistry.getInstance();
                AccountSettings settings = (AccountSettings) registry.getAccountSettings().get(
                        "ALL");

                // The tablet check runs after setContentView, because findViewById searches the
                // layout just set.
                if (findViewById(R.id.main_ll_tablet) != null) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if (settings == null) {
                        settings = new AccountSettings(null);
                        registry.getAccountSettings().put(
                                "ALL", settings);
                    }
                    if (settings != null) {
                        settings.putString("isTablet", "1");
                        SettingsSaveTask task = new SettingsSaveTask(this.getApplicationContext(), settings, null);
                        TaskManager.getInstance().submitTask(task,
                                null);
                    }
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                // On API 23+ the "ALL" settings always exist after this block, because they are
                // created here if the tablet branch did not create them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (settings == null) {
                        settings = new AccountSettings(null);
                        registry.getAccountSettings().put(
                                "ALL", settings);
                    }
                    if (isDeviceContactAccessGranted) {
                        settings.putString("sync_with_local_contacts",
                                "1");
                    } else {
                        settings.putString("sync_with_local_contacts",
                                "0");
                        TaskManager.getInstance().submitTask(new ContactSyncTask(FirstLoadFragment.this), null);
                    }
                    SettingsSaveTask task = new SettingsSaveTask(this.getApplicationContext(), settings, null);
                    TaskManager.getInstance().submitTask(task,
                            null);
                }
                goToUsernameScreen();
                break;
            }
            // loading failed: clear the database once, then report the error
            case 2: {
                // The first failure clears the database and offers to continue; a repeat failure
                // in the same activity instance only reports the error.
                if (!iIsDatabaseNew) {
                    TaskManager.getInstance().submitTask(
                            new DatabaseCorruptionCleanupTask(
                                    FirstLoadFragment.this), null);
                    // flag that the database has been cleared
                    iIsDatabaseNew = true;
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                            FirstLoadFragment.this, R.style.dialog);
                    dialogBuilder
                            .setMessage(getString(R.string.uem_applying_updates_error));
                    dialogBuilder
                            .setTitle(getString(R.string.uem_error));
                    // Cannot be dismissed without OK, so the recovery steps in the click handler
                    // always run before the user goes on.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(getString(R.string.uem_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.cancel();
                                    // Setting all five flags makes isNeedDatabaseConversion return
                                    // false, so the next start skips conversion over the cleared
                                    // data.
                                    AppPreferences appPrefs = AppPreferences.getInstance(FirstLoadFragment.this
                                            .getApplicationContext());
                                    appPrefs.setDatabaseConverted();
                                    appPrefs.setImagesIndividuallyEncrypted();
                                    appPrefs.setEncryptionUsesKeystore();
                                    appPrefs.setCachingEnabled();
                                    appPrefs.setRootProofFileEncryption();
                                    // Authentication starts again on the cleaned data, and this
                                    // callback receives a fresh event code.
                                    AuthManager.getInstance().init(FirstLoadFragment.this,
                                            FirstLoadFragment.this);
                                }
                            });


                    AlertDialog alert = dialogBuilder.create();
                    if (!isFinishing()) {
                        alert.show();
                    }
                } else {
                    // The second failure in a row only shows the I/O error and starts nothing
                    // else.
                    createDialog(getResources()
                                    .getString(R.string.error_login_io_title),
                            getResources().getString(
                                    R.string.error_login_io_message));
                }
                break;
            }
            // remove the stored accounts and start over
            case 3: {
                AuthRegistry registry = AuthRegistry.getInstance();
                // Each account's deletion runs as its own asynchronous task. The account leaves
                // the registry in that task's callback, not in this loop.
                for (MailAccount mailAccount : registry.getMailAccounts()) {
                    TaskManager.getInstance().submitTask(
                            new DeleteAccountTask(FirstLoadFragment.this,
                                    TaskManager.getInstance().getMessenger(),
                                    mailAccount), new TaskCallback<Void, Entity>() {

                                @Override
                                public void onTaskInProgress(Void progress) {
                                }

                                @Override
                                public void onTaskFinished(int status, Entity data) {
                                    // Removes the account using the Entity that the delete task
                                    // returns, whatever the reported status is.
                                    AuthRegistry.getInstance().removeAccount(data);
                                }
                            });
                }
                // The current account and session are cleared at once, without waiting for the
                // delete tasks to finish.
                registry.setAccount(null);
                registry.setSession(null);
                // Starting authentication again with no account should then deliver the no-session
                // event.
                AuthManager.getInstance().init(FirstLoadFragment.this, FirstLoadFragment.this);
                break;
            }

        }
    }

        /*--------------------------------------------------------------------------
         * class : Activity
         *-------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the app version, sets crash-report keys except on the QA platform, shows the
        // security-update layout, initialises logging, clears queued tasks and binds the account
        // service.
        super.onCreate(savedInstanceState);

        BaseRequest.initAppVersion(this.getApplicationContext());
        if (AppConstants.platform != DevicePlatform.EAndroidQA) {
            FirebaseCrashlytics.getInstance().setCustomKey("Jenkins Version:", "7");
            FirebaseCrashlytics.getInstance().setCustomKey("Env location:", "PROD");
        }


        // The security-update layout holds the updating text that checkApplicationState writes to;
        // first_load replaces it later.
        this.setContentView(R.layout.security_update);

        LogManager.init(this.getApplicationContext());

        // Drops any tasks still queued in the TaskManager singleton before this screen submits its
        // own.
        TaskManager.getInstance().cancelAll();
        // start the account service
        Intent intent = new Intent(FirstLoadFragment.this, AccountService.class);
        // BIND_AUTO_CREATE creates the service if needed, and the connection reports back through
        // onAccountServiceBound.
        iServiceConnection = new AccountServiceConnection(FirstLoadFragment.this);
        bindService(intent, iServiceConnection, Context.BIND_AUTO_CREATE);
        // Set last, so the first onResume after creation sends the permission request.
        iIsRequirePermissionCheckReadContacts = true;
    }

    @Override
    protected void onDestroy() {
        // Cancels the converter only while it is still running; its listener nulls the field when
        // it finishes.
        super.onDestroy();
        if (iDatabaseConverter != null) {
            TaskManager.getInstance().cancelTask(iTag_DatabaseConverterListener);
            iDatabaseConverter = null;
            iDatabaseConverterListener = null;
        }
        iServiceMessenger = null;
        // The connection is nulled after unbinding, so a second pass through here cannot unbind
        // twice.
        if (iServiceConnection != null) {
            unbindService(iServiceConnection);
            iServiceConnection = null;
        }
    }

    /**
     * State 0 starts the app only when no account exists, state 7 always starts it, and every
     * other value is treated as a load failure.
     */
    public void onMinimalApplicationStateLoaded(int state) {
        if (state == 0) {
            AuthRegistry registry = AuthRegistry.getInstance();
            if (registry.getAccount() == null) {
                // Instantiate initial state of application
                startApplication();
            }
        } else if (7 == state) {
            // State 7 calls startApplication with no account check, so either of its routes may be
            // taken.
            startApplication();
        } else {
            // Same first-failure cleanup and dialog as in onAuthServiceLoaded, except that OK here
            // resets the flags but does not start AuthManager.
            if (!iIsDatabaseNew) {
                TaskManager.getInstance().submitTask(
                        new DatabaseCorruptionCleanupTask(
                                FirstLoadFragment.this), null);
                // flag that the database has been cleared
                iIsDatabaseNew = true;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        FirstLoadFragment.this, R.style.dialog);
                dialogBuilder
                        .setMessage(getString(R.string.uem_applying_updates_error));
                dialogBuilder.setTitle(getString(R.string.uem_error));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(getString(R.string.uem_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.cancel();
                                // Marks every conversion step as done, so the cleared database is
                                // not converted on the next start.
                                AppPreferences appPrefs = AppPreferences.getInstance(FirstLoadFragment.this
                                        .getApplicationContext());
                                appPrefs.setDatabaseConverted();
                                appPrefs.setImagesIndividuallyEncrypted();
                                appPrefs.setEncryptionUsesKeystore();
                                appPrefs.setCachingEnabled();
                                appPrefs.setRootProofFileEncryption();
                            }
                        });

                AlertDialog alert = dialogBuilder.create();
                if (!isFinishing()) {
                    alert.show();
                }
            } else {
                // On a repeated failure the app still starts after the error dialog is shown.
                createDialog(getResources().getString(R.string.error_login_io_title),
                        getResources().getString(R.string.error_login_io_message));
                startApplication();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the contacts request code is handled; results for other codes are ignored.
        switch (requestCode) {
            case PERMISSION_READ_CONTACTS_REQUEST_CODE:
                // A denial also turns off the request toggle; the resume that follows flips it
                // back on without asking.
                if (PermissionHelper.allGranted(grantResults)) {
                    isDeviceContactAccessGranted = true;
                } else {
                    iIsRequirePermissionCheckReadContacts = false;
                    isDeviceContactAccessGranted = false;
                }
                // Set for both outcomes, because a denial only turns contact sync off and does not
                // stop the start-up.
                iIsNecessaryPermissionGranted = true;
                // Starts now if the service is already bound; otherwise onAccountServiceBound
                // starts it.
                if (!iIsApplicationStateChecked && iIsAccountServiceBound) {
                    checkApplicationState();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground, including the return from the system permission
        // dialog.
        super.onResume();
        checkDeviceContactPermission();
    }

    /**
     * Receives the converter result and continues to authentication, either directly or after the
     * user confirms the error.
     */
    class ListenerDatabaseConverterTask implements TaskCallback<Void, Void> {

        @Override
        public void onTaskInProgress(Void progress) {
        }

        @Override
        public void onTaskFinished(int status, Void data) {
            // Clearing these fields tells onDestroy that no conversion is left to cancel.
            iDatabaseConverter = null;
            iDatabaseConverterListener = null;
            // Any non-zero status counts as a failure; only 0 continues straight on.
            if (status != 0) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        FirstLoadFragment.this, R.style.dialog);
                dialogBuilder.setMessage(FirstLoadFragment.this
                        .getString(R.string.uem_applying_updates_error));
                dialogBuilder.setTitle(FirstLoadFragment.this.getString(R.string.uem_error));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(FirstLoadFragment.this.getString(R.string.uem_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                // Accepting the error marks every conversion step done, so the
                                // next launch skips the conversion that failed, and authentication
                                // starts anyway.
                                dialog.cancel();
                                AppPreferences appPrefs = AppPreferences.getInstance(FirstLoadFragment.this
                                        .getApplicationContext());
                                appPrefs.setDatabaseConverted();
                                appPrefs.setImagesIndividuallyEncrypted();
                                appPrefs.setEncryptionUsesKeystore();
                                appPrefs.setCachingEnabled();
                                appPrefs.setRootProofFileEncryption();
                                AuthManager.getInstance().init(FirstLoadFragment.this,
                                        FirstLoadFragment.this);
                            }
                        });

                AlertDialog alert = dialogBuilder.create();
                if (!isFinishing()) {
                    alert.show();
                }
            } else {
                // Success changes the label back to plain loading before authentication starts.
                TextView progressText = findViewById(R.id.uem_logo_updating_text);
                if (progressText != null) {
                    progressText.setText(getResources().getString(
                            R.string.global_loading_dot));
                }
                // Start auth service
                AuthManager.getInstance().init(FirstLoadFragment.this, FirstLoadFragment.this);
            }

        }
    }

}
