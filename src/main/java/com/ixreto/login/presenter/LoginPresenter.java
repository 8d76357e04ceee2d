/*
 * Drives each login step by submitting a background task to the TaskManager and routing its result
 * through an inner handler to the LoginEvents listener. showUsername starts the flow: it registers
 * a new MailAccount in the AuthRegistry, applies debug config overrides in QA builds, then
 * discovers auth types. The other steps read that registered account or take a session. Each task
 * handle is kept in a field so reset can cancel outstanding work, and each step is skipped while
 * the activity is missing or finishing. Steps that need the service messenger require the activity
 * to be a ConnectableActivity.
 */
package com.ixreto.login.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Messenger;
import android.util.Log;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.SAMLPathsResponse;
import com.ixreto.data.cache.ApiConfig;
import com.ixreto.sso.login.AuthNavigator;
import com.ixreto.sso.login.LoginEvents;
import com.ixreto.account.task.SettingsSaveTask;
import com.ixreto.auth.task.AuthenticationChallengeTask;
import com.ixreto.auth.task.DiscoverSAMLAuthenticationPathsTask;
import com.ixreto.auth.task.DiscoverServerGridTask;
import com.ixreto.auth.task.LoginUserAccountTask;
import com.ixreto.auth.task.SAMLLoginUserAccountTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.FileHelper;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.secure.text.BuildFlags;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;

import java.util.ArrayList;
import java.util.Map;

public class LoginPresenter implements AuthNavigator {

    /**
     * Activity Component
     */
    private Activity activity;

    /**
     * View component
     */
    private LoginEvents listener;

    /**
     * ID of background running task
     */
    private String fetchAccountTask;
    /**
     * Handle fields are overwritten on each submit, so reset cancels only the latest task held in
     * each field.
     */
    private String fetchPathsTask;
    private String fetchDetailTask;
    private String fetchSamlTask;
    private String fetchFoldersTask;
    private String fetchMessagesTask;
    private String checkServerTask;


    // ================================
    // =========== CONSTRUCTOR ========
    // ================================

    /**
     * @param listener - listener for result notification
     * @param activity - activity component
     */
    public LoginPresenter(LoginEvents listener, Context activity) {
        this.listener = listener;
        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) activity;
    }

    // ================================
    // ====== LOGIN PRESENTER IMPL ====
    // ================================

    @Override
    public void reset() {
        // Cancels each task this presenter still holds a handle for.
        if (fetchPathsTask != null)
            TaskManager.getInstance().cancelTask(fetchPathsTask);

        if (fetchSamlTask != null)
            TaskManager.getInstance().cancelTask(fetchSamlTask);

        if (fetchFoldersTask != null)
            TaskManager.getInstance().cancelTask(fetchFoldersTask);

        if (fetchMessagesTask != null)
            TaskManager.getInstance().cancelTask(fetchMessagesTask);

        if (fetchAccountTask != null)
            TaskManager.getInstance().cancelTask(fetchAccountTask);

        if (checkServerTask != null)
            TaskManager.getInstance().cancelTask(checkServerTask);

        if (fetchDetailTask != null)
            TaskManager.getInstance().cancelTask(fetchDetailTask);
    }

    @Override
    public void showPaths(CredentialSession session) {
        if (activity != null && !activity.isFinishing()) {
            Messenger mainService = ((ConnectableActivity) activity).getServiceMessenger();
            // The login result arrives in AccountResultHandler as an entity and challenge pair.
            fetchFoldersTask = TaskManager.getInstance().submitTask(new LoginUserAccountTask(activity, mainService, session), new AccountResultHandler());
        }
    }

    @Override
    public void showAccounts(AccountSettings session) {
        if (activity != null && !activity.isFinishing())
            fetchAccountTask = TaskManager.getInstance().submitTask(new SettingsSaveTask(activity, session, null), new AuthResultHandler());
    }

    @Override
    public void showPassword(String username) {
        if (activity != null && !activity.isFinishing()) {
            // Keeps only the digits of the trimmed name, so " ab 12-34" becomes "1234"; a name
            // with no digits, such as "alice", is passed unchanged. The username must not be null.
            String accountNumber = username.trim().replaceAll("[^0-9]", "");
            if (accountNumber.length() <= 0)
                accountNumber = username;

            Messenger mainService = ((ConnectableActivity) activity).getServiceMessenger();
            // Uses whatever account the registry currently holds, such as the one showUsername
            // registered; the result comes back through CheckResultHandler.
            checkServerTask = TaskManager.getInstance().submitTask(new AuthenticationChallengeTask(activity, mainService, AuthRegistry.getInstance().getAccount(), accountNumber), new CheckResultHandler());
        }
    }

    @Override
    public void showPathFor(CredentialSession session, String code) {
        if (activity != null && !activity.isFinishing()) {
            Messenger mainService = ((ConnectableActivity) activity).getServiceMessenger();
            // SAML login with the given code; its results share AccountResultHandler with
            // showPaths.
            fetchMessagesTask = TaskManager.getInstance().submitTask(new SAMLLoginUserAccountTask(activity, mainService, session, code), new AccountResultHandler());
        }
    }

    @Override
    public void showPathSelection(CredentialSession session) {
        // Runs the same discovery as the last step of showUsername, but for the given session,
        // without registering it or applying QA overrides.
        if (activity != null && !activity.isFinishing())
            fetchPathsTask = TaskManager.getInstance().submitTask(new DiscoverServerGridTask(activity, session), new MessagesResultHandler());
    }

    @Override
    public void showProgress() {
        if (activity != null && !activity.isFinishing()) {
            // Discovers SAML authentication paths for the registry's current account.
            fetchSamlTask = TaskManager.getInstance().submitTask(new DiscoverSAMLAuthenticationPathsTask(activity, AuthRegistry.getInstance().getAccount()), new SamlResultHandler());
        }
    }

    @Override
    public void showUsername(String userAddress) {
        if (activity != null && !activity.isFinishing()) {
            CredentialSession session = new MailAccount(userAddress);
            // The device id serves as the password of the new account.
            session.setPassword(DeviceInfo.getInstance().getDeviceId(activity));
            // The account is registered before discovery so later steps reading the registry
            // account see it.
            AuthRegistry.getInstance().setAccount(session);

            // QA builds only: apply overrides from the debug config file
            if (BuildFlags.isQaBuild) {
                // Applied even without a config file, so an earlier override of the grid stays in
                // effect.
                session.setServerHost(ApiConfig.getServerGrid());
                Map<String, String> configMap = FileHelper.readKeyValueFile("/storage/emulated/0/com.ixreto/", "debug_config.txt", "=");

                // A null or empty map skips all overrides below.
                if (configMap != null && !configMap.isEmpty()) {
                    // Resetting first means the host and register interval fall back to defaults
                    // unless this file sets them again.
                    ApiConfig.reset();

                    if (configMap.containsKey("transfer_protocol"))
                        ApiConfig.setTransferProtocol(configMap.get("transfer_protocol") + "://");
                    if (configMap.containsKey("server_grid")) {
                        String serverHost = configMap.get("server_grid");
                        session.setServerHost(serverHost);
                        ApiConfig.setServerGrid(serverHost);
                    }
                    // Interval values must be plain integers; Long.parseLong throws
                    // NumberFormatException otherwise.
                    if (configMap.containsKey("register_interval"))
                        ApiConfig.setRegisterInterval(Long.parseLong(configMap.get("register_interval")));
                    if (configMap.containsKey("exchange_folder_interval"))
                        ApiConfig.setExchangeFolderInterval(Long.parseLong(configMap.get("exchange_folder_interval")));

                    // The file is deleted after use, so its overrides are read once and then live
                    // only in ApiConfig's static fields.
                    Log.d("db", FileHelper.deleteFile("/storage/emulated/0/com.ixreto/", "debug_config.txt") ? "file deleted with success!" : "something went wrong..");
                }
            }
            // Auth types found here are stored and forwarded by MessagesResultHandler.
            fetchPathsTask = TaskManager.getInstance().submitTask(new DiscoverServerGridTask(activity, session), new MessagesResultHandler());
        }
    }

    /**
     * Handles the result of the settings save task
     */
    private class AuthResultHandler implements TaskCallback<Void, Void> {

        @Override
        public void onTaskFinished(int status, Void result) {
            // Ignored once the activity is gone or finishing.
            if (activity != null && !activity.isFinishing()) {
                CredentialSession session = AuthRegistry.getInstance().getAccount();
                if (status != 0) {
                    AuthRegistry.getInstance().removeAccount(session);
                } else {
                    if (listener != null)
                        listener.onFailure(status);
                }
            }
        }

        @Override
        public void onTaskInProgress(Void pro) {
        }
    }

    /**
     * Handles login results carrying an entity and a challenge
     */
    private class AccountResultHandler implements TaskCallback<Void, Pair<Entity, Challenge>> {

        @Override
        public void onTaskFinished(int status, Pair<Entity, Challenge> result) {
            if (listener != null) {
                // A null result is reported as a null entity and challenge alongside the status.
                if (result != null)
                    listener.onVerificationResult(status, result.first, result.second);
                else
                    listener.onVerificationResult(status, null, null);
            }
        }

        @Override
        public void onTaskInProgress(Void pro) {
        }
    }

    /**
     * Stores and forwards the discovered auth types
     */
    private class MessagesResultHandler implements TaskCallback<Void, ArrayList<AuthType>> {
        @Override
        public void onTaskFinished(int status, ArrayList<AuthType> result) {
            if (listener != null) {
                // Auth types are saved to the registry only when a listener is present, and before
                // that listener is notified.
                AuthRegistry.getInstance().setAuthTypes(result);
                listener.onAccounts(status, result);
            }
        }

        @Override
        public void onTaskInProgress(Void pro) {
        }
    }

    /**
     * Handles the authentication challenge result
     */
    private class CheckResultHandler implements TaskCallback<Void, Entity> {
        @Override
        public void onTaskFinished(int status, Entity result) {
            if (listener != null) {
                // Challenge-check results never carry a challenge, so the third argument is always
                // null.
                if (result != null)
                    listener.onVerificationResult(status, result, null);
                else
                    listener.onVerificationResult(status, null, null);
            }
        }

        @Override
        public void onTaskInProgress(Void pro) {
        }
    }

    /**
     * Forwards the SAML paths result
     */
    private class SamlResultHandler implements TaskCallback<Void, SAMLPathsResponse> {
        @Override
        public void onTaskFinished(int status, SAMLPathsResponse result) {
            if (listener != null) {
                listener.onSamlResponse(status, result);
            }
        }

        @Override
        public void onTaskInProgress(Void pro) {
        }
    }

    public static boolean isNotBlank(String str) {
        // Whitespace-only text counts as blank; the argument must not be null.
        return !str.trim().isEmpty();
    }

    public static boolean isNotBlankOrEmpty(String str) {
        // Same check as isNotBlank.
        return !str.trim().isEmpty();
    }
}
