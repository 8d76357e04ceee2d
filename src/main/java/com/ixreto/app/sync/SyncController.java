/*
 * Keeps an activity's account data refreshed on a schedule. A Timer posts a runnable to the UI
 * thread that asks MainActivity to register, and startSync begins a round with an account settings
 * task. When that task succeeds with a keyed entity, startTasks submits the connection, groups,
 * policy and locale steps through the shared TaskManager, and the groups callback then submits the
 * contacts, fetch, folders, smart folders and saved searches steps. Callbacks that receive data
 * store it in the AuthRegistry singleton, and the fan-out callbacks set their done flag and call
 * checkAllTasksDone, which clears the registration-in-progress flag once all nine flags are set.
 * The active flag is set only by scheduleRefresh and cleared by cancelTasks, and it gates both
 * starting work and keeping results.
 */
package com.ixreto.app.sync;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Messenger;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.android.uem2.application.rest.response.SmartFolderResponse;
import com.ixreto.android.uem2.application.utils.PolicyType;
import com.ixreto.android.uem2.application.utils.DataSource;
import com.ixreto.data.cache.ApiConfig;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.dialogs.CopyDeviceContactListTask;
import com.ixreto.android.uem2.dialogs.RegisterDeviceTask;
import com.ixreto.android.uem2.dialogs.RetrieveAccountContactListTask;
import com.ixreto.android.uem2.dialogs.RetrieveAccountPolicyTask;
import com.ixreto.android.uem2.dialogs.RetrieveAccountProfileListTask;
import com.ixreto.android.uem2.dialogs.RetrieveAccountSettingTask;
import com.ixreto.android.uem2.dialogs.RetrieveArchiveFolderListTask;
import com.ixreto.android.uem2.dialogs.RetrieveDelegateListTask;
import com.ixreto.android.uem2.dialogs.RetrieveSavedSearchListApiCallTask;
import com.ixreto.android.uem2.dialogs.RetrieveSmartTagListApiCallTask;
import com.ixreto.account.task.SettingsSaveTask;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.account.ViewRefs;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.PermissionHelper;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.secure.text.BuildFlags;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.search.criteria.XmlQuery;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds one task, one callback and one id per step. For most steps a non-null task field marks the
 * step as outstanding, and cancelTasks uses that to decide whether to cancel the stored id.
 */
public class SyncController {

    /**
     * Activity.
     */
    private Activity activity;

    /**
     * Active.
     */
    private boolean active;

    /**
     * Refresh timer.
     */
    private Timer refreshTimer;

    /**
     * Refresh runnable.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread after RefreshTimerTask posts it. The activity is checked again
            // here because it may have begun finishing between the timer firing and this post
            // running.
            if (activity instanceof MainActivity && !activity.isFinishing()) {
                ((MainActivity) activity).registerNow();
            }
        }
    };

    /**
     * Sync TaskCallback.
     */
    private TaskCallback<Void, Pair<AccountSettings, Entity>> syncCallback;

    /**
     * Sync Task.
     */
    private RetrieveAccountSettingTask syncTask;

    /**
     * Sync Task ID.
     */
    private String syncTaskId = null;

    /**
     * Fetch TaskCallback.
     */
    private TaskCallback<Void, Void> fetchCallback;

    /**
     * Fetch Task.
     */
    private RetrieveAccountContactListTask fetchTask;

    /**
     * Fetch Task ID.
     */
    private String fetchTaskId = null;

    /**
     * Locale TaskCallback.
     */
    private TaskCallback<Entity, Pair<Entity, Pair<List<ExchangeFoldersResponse>, Long>>> localeCallback;

    /**
     * Locale Task.
     */
    private RetrieveArchiveFolderListTask localeTask;

    /**
     * Locale Task ID.
     */
    private String localeTaskId = null;

    /**
     * Smart folders TaskCallback.
     */
    private TaskCallback<Void, Pair<String, List<SmartFolderResponse>>> smartFoldersCallback;

    /**
     * Smart folders Task.
     */
    private BaseActivityTask<Void, Pair<String, List<SmartFolderResponse>>> smartFoldersTask;

    /**
     * Smart folders Task ID.
     */
    private String smartFoldersTaskId = null;

    /**
     * Saved searches TaskCallback.
     */
    private TaskCallback<Void, Pair<List<SavedSearchResponse>, Map<String, XmlQuery>>> savedSearchesCallback;

    /**
     * Saved searches Task.
     */
    private BaseActivityTask<Void, Pair<List<SavedSearchResponse>, Map<String, XmlQuery>>> savedSearchesTask;

    /**
     * Saved searches Task ID.
     */
    private String savedSearchesTaskId = null;

    /**
     * Directory TaskCallback.
     */
    private TaskCallback<Void, Map<String, MessageInfo>> contactsCallback;

    /**
     * Directory Task.
     */
    private RetrieveAccountProfileListTask contactsTask;

    /**
     * Directory Task ID.
     */
    private String contactsTaskId = null;

    /**
     * Contact folders TaskCallback.
     */
    private TaskCallback<Void, List<MessageInfo>> foldersCallback;

    /**
     * Contact folders Task.
     */
    private CopyDeviceContactListTask foldersTask;

    /**
     * Contact folders Task ID.
     */
    private String foldersTaskId = null;

    /**
     * Policy TaskCallback.
     */
    private TaskCallback<Void, Pair<Entity, ViewRefs>> policyCallback;

    /**
     * Policy Task.
     */
    private RetrieveAccountPolicyTask policyTask;

    /**
     * Policy Task ID.
     */
    private String policyTaskId = null;

    /**
     * Connection TaskCallback.
     */
    private TaskCallback<Void, Entity> connectionCallback;

    /**
     * Connection Task.
     */
    private RegisterDeviceTask connectionTask;

    /**
     * Connection Task ID.
     */
    private String connectionTaskId = null;

    /**
     * Groups TaskCallback.
     */
    private TaskCallback<Void, Collection<Entity>> groupsCallback;

    /**
     * Groups Task.
     */
    private RetrieveDelegateListTask groupsTask;

    /**
     * Groups Task ID.
     */
    private String groupsTaskId = null;

    /**
     * One flag per fan-out step. A step's callback sets its flag, or startTasks and GroupsCallback
     * set it up front for steps that will not be submitted, so checkAllTasksDone can see all nine
     * as true. The settings step has no flag, because its callback ends a failed round on its own.
     */
    private boolean connectionDone = false;
    private boolean policyDone = false;
    private boolean groupsDone = false;
    private boolean localeDone = false;
    private boolean smartFoldersDone = false;
    private boolean savedSearchesDone = false;
    private boolean contactsDone = false;
    private boolean fetchDone = false;
    private boolean foldersDone = false;

    /**
     * Constructor.
     *
     * @param activity Activity.
     */
    public SyncController(Activity activity) {
        // The controller starts inactive, so startSync does nothing until scheduleRefresh has set
        // active.
        this.activity = activity;
    }

    /**
     * Check if all sync tasks are done and reset the flags.
     */
    private void checkAllTasksDone() {
        // Every one of the nine flags must be true before registration is marked finished.
        // Resetting them here readies the next round. Until the last step reports, registration
        // stays marked in progress unless cancelTasks clears it.
        if (policyDone && groupsDone && localeDone && smartFoldersDone && savedSearchesDone && contactsDone && fetchDone && foldersDone && connectionDone) {
            MainActivity.setRegistrationInProgress(false);
            connectionDone = false;
            policyDone = false;
            groupsDone = false;
            localeDone = false;
            smartFoldersDone = false;
            savedSearchesDone = false;
            contactsDone = false;
            fetchDone = false;
            foldersDone = false;
        }
    }

    /**
     * Connection TaskCallback.
     */
    class ConnectionCallback implements TaskCallback<Void, Entity> {
        /**
         * Progress callback.
         *
         * @param progress unused.
         */
        @Override
        public void onTaskInProgress(Void progress) {
            // unused.
        }

        /**
         * Finish callback.
         *
         * @param result  Task result.
         * @param session Session.
         */
        @Override
        public void onTaskFinished(final int result, final Entity session) {
            // The flag is set and the fields are cleared before the activity checks, so the step
            // counts toward completion even when its result is discarded.
            connectionDone = true;
            connectionTask = null;
            connectionCallback = null;
            if (activity.isFinishing() || !active) {
                // nothing
            } else {
                AuthRegistry auth = AuthRegistry.getInstance();
                if (result == 0) {
                    // Only a zero result counts as success. The entity is cast to
                    // CredentialSession, so on success the task must deliver that subtype.
                    auth.putSession((CredentialSession) session);
                }
            }
            checkAllTasksDone();
        }
    }

    /**
     * Groups TaskCallback.
     */
    class GroupsCallback implements TaskCallback<Void, Collection<Entity>> {
        /**
         * Progress callback.
         *
         * @param progress unused.
         */
        @Override
        public void onTaskInProgress(Void progress) {
            // unused.
        }

        /**
         * Finish callback.
         *
         * @param result Task result.
         * @param groups Groups.
         */
        @Override
        public void onTaskFinished(final int result, final Collection<Entity> groups) {
            groupsTask = null;
            groupsCallback = null;
            groupsDone = true;

            // The three dependent steps (contacts, fetch, folders) are marked done here because
            // they are not submitted in this branch.
            if (!(activity instanceof ConnectableActivity) || activity.isFinishing() || !active) {
                contactsDone = true;
                fetchDone = true;
                foldersDone = true;
            } else {
                AuthRegistry auth = AuthRegistry.getInstance();
                if (result == 0) {
                    // Group sessions are merged into the registry only on success. The dependent
                    // tasks below are submitted whatever the result.
                    auth.updateSessions(groups);
                }

                // Retrieve account profile list.
                contactsCallback = new DirectoryCallback();
                // This task needs the service messenger, which is why this branch requires a
                // ConnectableActivity.
                contactsTask = new RetrieveAccountProfileListTask(activity, ((ConnectableActivity) activity).getServiceMessenger());
                contactsTaskId = TaskManager.getInstance().submitTask(contactsTask, contactsCallback);

                // Retrieve account contact list.
                fetchCallback = new FetchCallback();
                fetchTask = new RetrieveAccountContactListTask(activity);
                fetchTaskId = TaskManager.getInstance().submitTask(fetchTask, fetchCallback);

                // On API 23 and above, READ_CONTACTS is a runtime permission. A stored "0" for
                // sync_with_local_contacts is switched to "1" once the permission is held. The
                // change is saved by a task submitted with no callback and no kept id, so
                // cancelTasks has no handle on it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // With no "ALL" entry, the setting is left as it is.
                    AccountSettings allSettings = auth.getAccountSettings().get("ALL");
                    if (allSettings != null) {
                        if ("0".equals(allSettings.getString("sync_with_local_contacts"))) {
                            if (PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS, activity)) {
                                allSettings.putString("sync_with_local_contacts", "1");
                                SettingsSaveTask saveTask = new SettingsSaveTask(activity, allSettings, null);
                                TaskManager.getInstance().submitTask(saveTask, null);
                            }
                        }
                    }
                }

                // Copy device contacts.
                foldersTask = new CopyDeviceContactListTask(activity);
                // ContactsCallback handles this folders step. It sets foldersDone and, on success,
                // hands the returned list to setAccounts.
                foldersCallback = new ContactsCallback();
                foldersTaskId = TaskManager.getInstance().submitTask(foldersTask, foldersCallback);

                // Get smart folders list.
                smartFoldersTask = new RetrieveSmartTagListApiCallTask(activity, true);
                smartFoldersCallback = new SmartFoldersCallback();
                // The id is kept so cancelTasks can cancel this step while it is running.
                smartFoldersTaskId = TaskManager.getInstance().submitTask(smartFoldersTask, smartFoldersCallback);

                // Get saved searches list.
                savedSearchesTask = new RetrieveSavedSearchListApiCallTask(activity);
                savedSearchesCallback = new SavedSearchesCallback();
                savedSearchesTaskId = TaskManager.getInstance().submitTask(savedSearchesTask, savedSearchesCallback);
            }
            // Runs in both branches. When the five tasks above were submitted, the round cannot
            // finish until each of them reports back.
            checkAllTasksDone();
        }
    }

    /**
     * Contacts TaskCallback.
     */
    class ContactsCallback implements TaskCallback<Void, List<MessageInfo>> {
        /**
         * Progress callback.
         *
         * @param progress unused.
         */
        @Override
        public void onTaskInProgress(Void progress) {
            // unused.
        }

        /**
         * Finish callback.
         *
         * @param result   Task result.
         * @param contacts Contacts.
         */
        @Override
        public void onTaskFinished(final int result, final List<MessageInfo> contacts) {
            // The flag is set and the fields are cleared before the activity checks, so a
            // discarded result still completes the step.
            foldersDone = true;
            foldersTask = null;
            foldersCallback = null;
            if (!activity.isFinishing() && active) {
                if (result == 0) {
                    // A zero result replaces the registry's account list with the returned
                    // contacts.
                    AuthRegistry.getInstance().setAccounts(contacts);
                }
            }
            checkAllTasksDone();
        }
    }

    /**
     * Directory TaskCallback.
     */
    class DirectoryCallback implements TaskCallback<Void, Map<String, MessageInfo>> {
        /**
         * Progress callback.
         *
         * @param progress unused.
         */
        @Override
        public void onTaskInProgress(Void progress) {
            // unused.
        }

        /**
         * Finish callback.
         *
         * @param result    Task result.
         * @param directory Directory.
         */
        @Override
        public void onTaskFinished(final int result, final Map<String, MessageInfo> directory) {
            // The step is marked done first, for the same reason as in the other callbacks.
            contactsDone = true;
            contactsTask = null;
            contactsCallback = null;
            if (!activity.isFinishing() && active) {
                if (result == 0) {

                    AuthRegistry auth = AuthRegistry.getInstance();
                    // A null or empty map is ignored, so existing server entries are kept rather
                    // than overwritten with nothing.
                    if (directory != null && !directory.isEmpty()) {
                        auth.setServers(directory);
                    }
                }
            }
            checkAllTasksDone();
        }
    }

    /**
     * Fetch TaskCallback.
     */
    class FetchCallback implements TaskCallback<Void, Void> {
        /**
         * Progress callback.
         *
         * @param progress unused.
         */
        @Override
        public void onTaskInProgress(Void progress) {
            // unused.
        }

        /**
         * Finish callback.
         *
         * @param result Task result.
         * @param arg0   Unused.
         */
        @Override
        public void onTaskFinished(final int result, final Void arg0) {
            // The task delivers no data, so finishing only marks the step done. The result code is
            // not examined.
            fetchDone = true;
            fetchTask = null;

            fetchTask = null;
            checkAllTasksDone();
        }
    }

    /**
     * Policy TaskCallback.
     */
    class PolicyCallback implements TaskCallback<Void, Pair<Entity, ViewRefs>> {
        /**
         * Progress callback.
         *
         * @param progress unused.
         */
        @Override
        public void onTaskInProgress(Void progress) {
            // unused.
        }

        /**
         * Finish callback.
         *
         * @param result    Task result.
         * @param viewSetup ViewSetup.
         */
        @Override
        public void onTaskFinished(final int result, final Pair<Entity, ViewRefs> viewSetup) {
            policyDone = true;
            policyTask = null;
            policyCallback = null;
            // A missing pair or ViewRefs skips storage, but the step still counts as done.
            if (viewSetup == null || viewSetup.second == null) {
                // nothing
            } else {
                if (activity.isFinishing() || !active) {
                    // nothing
                } else {
                    if (result == 0) {
                        // The entity key must be non-empty because its lowercased form becomes the
                        // map key under which the policies are stored.
                        if (viewSetup.first != null && viewSetup.first.getKey() != null && viewSetup.first.getKey().length() > 0) {
                            // The EnumMap is keyed by PolicyType and only non-null refs are added,
                            // so an entry holds zero to three policies. For example, a ViewRefs
                            // with only a header ref yields a one-entry map holding
                            // EStationaryPolicyType.
                            Map<PolicyType, DataSource> policies = new EnumMap<>(PolicyType.class);
                            if (viewSetup.second.getContentRef() != null) {
                                policies.put(PolicyType.ESecureMessagePolicyType, viewSetup.second.getContentRef());
                            }
                            if (viewSetup.second.getAttachmentRef() != null) {
                                policies.put(PolicyType.EDocumentConversionPolicyType, viewSetup.second.getAttachmentRef());
                            }
                            if (viewSetup.second.getHeaderRef() != null) {
                                policies.put(PolicyType.EStationaryPolicyType, viewSetup.second.getHeaderRef());
                            }
                            // Keys are lowercased, so keys "AbC" and "abc" share one entry. The
                            // put replaces any earlier policy map for that key.
                            AuthRegistry.getInstance().getPolicyDataSources().put(viewSetup.first.getKey().toLowerCase(), policies);
                        }
                    }
                }
            }
            checkAllTasksDone();
        }
    }

    /**
     * Smart folders TaskCallback.
     */
    class SmartFoldersCallback implements TaskCallback<Void, Pair<String, List<SmartFolderResponse>>> {
        /**
         * Progress callback.
         *
         * @param progress unused.
         */
        @Override
        public void onTaskInProgress(Void progress) {
            // unused.
        }

        /**
         * Finish callback.
         *
         * @param result           Task result.
         * @param smartFoldersPair Smart folders pair.
         */
        @Override
        public void onTaskFinished(final int result, final Pair<String, List<SmartFolderResponse>> smartFoldersPair) {
            smartFoldersDone = true;
            // Stores only when the result is zero, the controller is active and the first element
            // is non-empty. The list goes under the lowercased first element and replaces any
            // earlier list for that key.
            if (result == 0 && active && smartFoldersPair != null && smartFoldersPair.first != null && smartFoldersPair.first.length() > 0) {
                AuthRegistry.getInstance().getSmartFolders().put(smartFoldersPair.first.toLowerCase(), smartFoldersPair.second);
            }
            checkAllTasksDone();
        }
    }

    /**
     * Saved searches TaskCallback.
     */
    class SavedSearchesCallback implements TaskCallback<Void, Pair<List<SavedSearchResponse>, Map<String, XmlQuery>>> {
        /**
         * Progress callback.
         *
         * @param progress unused.
         */
        @Override
        public void onTaskInProgress(Void progress) {
            // unused.
        }

        /**
         * Finish callback.
         *
         * @param result        Task result.
         * @param searchesPairs Search pairs.
         */
        @Override
        public void onTaskFinished(final int result, final Pair<List<SavedSearchResponse>, Map<String, XmlQuery>> searchesPairs) {
            // The result and payload are not read. This step only counts toward completion.
            savedSearchesDone = true;
            checkAllTasksDone();
        }
    }

    /**
     * Locale TaskCallback.
     */
    class LocaleCallback implements TaskCallback<Entity, Pair<Entity, Pair<List<ExchangeFoldersResponse>, Long>>> {
        /**
         * Comes from the include-deleted preference read in startTasks. It decides which registry
         * map receives the result.
         */
        private boolean includeDeleted;

        /**
         * LocaleCallback constructor.
         *
         * @param includeDeleted Includes deleted.
         */
        public LocaleCallback(boolean includeDeleted) {
            this.includeDeleted = includeDeleted;
        }

        /**
         * Progress callback.
         *
         * @param progress unused.
         */
        @Override
        public void onTaskInProgress(Entity progress) {
            // unused.
        }

        /**
         * Finish callback.
         *
         * @param result     Task result.
         * @param localePair Locale pair.
         */
        @Override
        public void onTaskFinished(final int result, final Pair<Entity, Pair<List<ExchangeFoldersResponse>, Long>> localePair) {
            localeDone = true;
            if (!activity.isFinishing() && active) {
                if (result == 0 && localePair != null && localePair.first != null) {
                    // The key is the TokenSession token, when the entity is one, followed by the
                    // entity key. For any other entity it is just the key. For example, token "t1"
                    // and key "Box" give "t1box" after lowercasing.
                    String userAddress = "";
                    if (localePair.first instanceof TokenSession) {
                        userAddress = ((TokenSession) localePair.first).getToken();
                    }
                    userAddress += localePair.first.getKey();

                    AuthRegistry auth = AuthRegistry.getInstance();

                    // Results fetched with deleted folders go into the pending folder map, and all
                    // others go into the regular folder map.
                    if (includeDeleted) {
                        auth.getPendingExchangeFolders().put(userAddress.toLowerCase(), localePair.second);
                    } else {
                        auth.getExchangeFolders().put(userAddress.toLowerCase(), localePair.second);
                    }
                }
            }
            checkAllTasksDone();
        }
    }

    /**
     * Sync TaskCallback.
     */
    class SyncCallback implements TaskCallback<Void, Pair<AccountSettings, Entity>> {
        /**
         * Progress callback.
         *
         * @param progress unused.
         */
        @Override
        public void onTaskInProgress(Void progress) {
            // unused.
        }

        /**
         * Finish callback.
         *
         * @param result      Task result.
         * @param accountView View.
         */
        @Override
        public void onTaskFinished(final int result, final Pair<AccountSettings, Entity> accountView) {
            syncTask = null;
            syncCallback = null;
            // This callback has no done flag. Every path that does not start the fan-out clears
            // the registration-in-progress flag itself, so a failed or abandoned round does not
            // leave it set.
            if (activity.isFinishing() || !active) {
                MainActivity.setRegistrationInProgress(false);
            } else {
                if (result == 0) {
                    AuthRegistry auth = AuthRegistry.getInstance();
                    if (accountView != null && accountView.second != null &&
                            accountView.second.getKey() != null && accountView.second.getKey().length() > 0) {
                        // Settings are stored under the entity key exactly as returned, without
                        // the lowercasing used for the policy and folder maps, and only then are
                        // the remaining steps started.
                        auth.putAccountSettings(accountView.second.getKey(), accountView.first);
                        startTasks();
                    } else {
                        MainActivity.setRegistrationInProgress(false);
                    }
                } else {
                    MainActivity.setRegistrationInProgress(false);
                }
            }
        }
    }

    /**
     * Start sync tasks.
     */
    private void startTasks() {
        // The connection and groups tasks need the service messenger. Without a
        // ConnectableActivity, those two steps and the three steps that groups would start are
        // marked done up front, since none of them will be submitted.
        if (activity instanceof ConnectableActivity) {
            Messenger messenger = ((ConnectableActivity) activity).getServiceMessenger();
            // Register device.
            connectionCallback = new ConnectionCallback();
            connectionTask = new RegisterDeviceTask(activity, messenger);
            connectionTaskId = TaskManager.getInstance().submitTask(connectionTask, connectionCallback);
            // Retrieve delegates.
            groupsCallback = new GroupsCallback();
            groupsTask = new RetrieveDelegateListTask(activity, messenger);
            groupsTaskId = TaskManager.getInstance().submitTask(groupsTask, groupsCallback);
        } else {
            connectionDone = true;
            groupsDone = true;
            contactsDone = true;
            fetchDone = true;
            foldersDone = true;
        }

        // Retrieve policy settings.
        policyCallback = new PolicyCallback();
        // The policy and locale steps are submitted for any activity type, without waiting for
        // connection or groups to finish.
        policyTask = new RetrieveAccountPolicyTask(activity);
        policyTaskId = TaskManager.getInstance().submitTask(policyTask, policyCallback);

        // Mode 0 is MODE_PRIVATE. The include-deleted preference is read twice, once for the task
        // and once for the callback. Both reads must agree so the result lands in the map that
        // matches what was fetched.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(DeviceInfo.archiveFolderPreference, 0);
        localeTask = new RetrieveArchiveFolderListTask(activity, null, sharedPreferences.getBoolean(DeviceInfo.includeDeletedFoldersPreference, false));
        localeCallback = new LocaleCallback(sharedPreferences.getBoolean(DeviceInfo.includeDeletedFoldersPreference, false));
        localeTaskId = TaskManager.getInstance().submitTask(localeTask, localeCallback);
    }

    /**
     * Start sync.
     */
    public void startSync() {
        // A MainActivity that is not finishing and an active controller are both required.
        // startSync is therefore a no-op before scheduleRefresh and after cancelTasks.
        if (!(activity instanceof MainActivity) || activity.isFinishing() || !active) {
            return;
        }

        // Set before submission so the flag is in place while the settings task runs. SyncCallback
        // or checkAllTasksDone clears it again.
        MainActivity.setRegistrationInProgress(true);
        syncTask = new RetrieveAccountSettingTask(activity);
        syncCallback = new SyncCallback();
        syncTaskId = TaskManager.getInstance().submitTask(syncTask, syncCallback);
    }

    /**
     * Schedule refresh.
     */
    public void scheduleRefresh() {
        // Cancels any existing timer and outstanding tasks first, which also clears active and
        // every done flag. The controller then holds at most one timer after repeated calls.
        cancelTasks();

        Entity session = AuthRegistry.getInstance().getAccount();
        // No timer is created without an account whose key is non-empty. In that case active stays
        // false from the cancel above, which also keeps startSync from running.
        if (session != null && session.getKey() != null && session.getKey().length() > 0) {
            refreshTimer = new Timer();
            // QA builds take the interval from ApiConfig instead of the build-flag constant.
            long refreshInterval = BuildFlags.twentyFourHourInterval;
            if (BuildFlags.isQaBuild) {
                refreshInterval = ApiConfig.getRegisterInterval();
            }

            DateTime now = new DateTime(DateTimeZone.UTC);
            // The delay is the interval minus the time since the last sync, and the session must
            // be a MailAccount for the cast. For example, with an interval of 86,400,000 ms and a
            // last sync 80,000,000 ms ago, the first refresh fires after 6,400,000 ms.
            long refreshDelay = refreshInterval - (now.getMillis() - ((MailAccount) session).getLastSync());

            // A last sync older than one interval gives a negative delay. Timer.schedule rejects
            // negative delays, so the value is clamped to zero and the first refresh fires at
            // once.
            if (refreshDelay < 0) {
                refreshDelay = 0;
            }
            // Set before scheduling so the first timer run and startSync both see the controller
            // as active.
            active = true;
            // Timer.schedule with a period uses fixed-delay execution, so later runs follow each
            // other by refreshInterval measured from the previous run.
            refreshTimer.schedule(new RefreshTimerTask(), refreshDelay, refreshInterval);
        }
    }

    /**
     * Refresh timer task.
     */
    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread, so the work is handed to the UI thread. The
            // checks skip posting once the activity is finishing or the controller has been
            // cancelled.
            if (!activity.isFinishing() && active) {
                activity.runOnUiThread(refreshRunnable);
            }
        }
    }

    /**
     * Stops the timer, cancels each outstanding step through TaskManager by its stored id, and
     * resets all state. Steps whose fields are already null are passed over.
     */
    public void cancelTasks() {
        if (refreshTimer != null) {
            // A cancelled Timer cannot schedule again. Nulling it here leaves scheduleRefresh to
            // create a fresh one.
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (foldersTask != null) {
            TaskManager.getInstance().cancelTask(foldersTaskId);
            foldersTask = null;
            foldersCallback = null;
        }
        if (fetchTask != null) {
            TaskManager.getInstance().cancelTask(fetchTaskId);
            fetchTask = null;
            fetchCallback = null;
        }
        if (localeTask != null) {
            TaskManager.getInstance().cancelTask(localeTaskId);
            localeTask = null;
            localeCallback = null;
        }
        if (smartFoldersTask != null) {
            TaskManager.getInstance().cancelTask(smartFoldersTaskId);
            smartFoldersTask = null;
            smartFoldersCallback = null;
        }
        if (savedSearchesTask != null) {
            TaskManager.getInstance().cancelTask(savedSearchesTaskId);
            savedSearchesTask = null;
            savedSearchesCallback = null;
        }
        if (groupsTask != null) {
            TaskManager.getInstance().cancelTask(groupsTaskId);
            groupsTask = null;
            groupsCallback = null;
        }
        if (policyTask != null) {
            TaskManager.getInstance().cancelTask(policyTaskId);
            policyTask = null;
            policyCallback = null;
        }
        if (contactsTask != null) {
            TaskManager.getInstance().cancelTask(contactsTaskId);
            contactsTask = null;
            contactsCallback = null;
        }
        if (connectionTask != null) {
            TaskManager.getInstance().cancelTask(connectionTaskId);
            connectionTask = null;
            connectionCallback = null;
        }
        // The settings step is tested by its id rather than its task field before being cancelled.
        if (syncTaskId != null) {
            TaskManager.getInstance().cancelTask(syncTaskId);
            syncTask = null;
            syncCallback = null;
        }

        // With active cleared, any callback that still arrives discards its data. Registration is
        // marked not in progress and all flags are reset, so the next round starts from zero.
        active = false;
        MainActivity.setRegistrationInProgress(false);

        connectionDone = false;
        policyDone = false;
        groupsDone = false;
        localeDone = false;
        smartFoldersDone = false;
        savedSearchesDone = false;
        contactsDone = false;
        fetchDone = false;
        foldersDone = false;
    }
}
