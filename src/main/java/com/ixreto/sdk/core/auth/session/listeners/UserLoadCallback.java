/*
 * Handles the finished user load. It stores the new settings under the ALL key, loads the returned
 * entities into AuthRegistry and makes the entity named by default_user the session. If a named
 * default user yields no session, or none is named but entities arrived, it writes the registry
 * account's key as default_user and submits a SettingsSaveTask; its CompletionCallback then
 * reports to the listener. Otherwise the listener hears the load's error code directly, at most
 * once.
 */
package com.ixreto.sdk.core.auth.session.listeners;

import android.content.Context;
import android.util.Pair;

import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.auth.CredentialSession;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.data.cache.CompletionCallback;
import com.ixreto.account.task.SettingsSaveTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;

import java.util.Collection;

public class UserLoadCallback implements TaskCallback<Void, Pair<AccountSettings, Collection<Entity>>> {

    private Context context;
    private ResultListener listener;
    public UserLoadCallback(Context context, ResultListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onTaskInProgress(Void data) {
    }

    @Override
    public void onTaskFinished(int error, Pair<AccountSettings, Collection<Entity>> data) {

        // True means reporting is handed to the settings save; false means this method reports at
        // the end.
        boolean needsFetch = false;

        if (0 == error && null != data) {
            AccountSettings newSettings = data.first;
            if (null != newSettings) {
                //Update account settings stored under the ALL key
                AuthRegistry.getInstance().getAccountSettings().put("ALL", newSettings);
            }

            //Find the default user key from the new account settings.
            AccountSettings allUserSettings =
                    AuthRegistry.getInstance().getAccountSettings().get("ALL");

            String currentKey = null;
            if (null != allUserSettings) {
                currentKey = allUserSettings.getString("default_user");
            }

            if (null != currentKey && currentKey.length() > 0) {
                if (data.second != null && !data.second.isEmpty()) {

                    // The registry is updated before the multiple-accounts check; if that check
                    // holds, the listener gets 39, which ResultDispatcher turns into 4, and no
                    // default-user save happens.
                    AuthRegistry.getInstance().updateSessions(data.second);

                    //One more check: If the user is over their entity limit, report it and stop
                    if(AuthRegistry.getInstance().hasMultipleMailAccounts()) {
                        if (null != listener) {
                            listener.onResult(39);
                            listener = null;
                        }
                        return;
                    }

                    //Now find the default user.
                    Entity entity = AuthRegistry.getInstance().getSessionsByKey().get(currentKey.toLowerCase());
                    // The stored default key is lower-cased for the lookup; when no entity
                    // matches, putSession is skipped.
                    if (null != entity) {
                        AuthRegistry.getInstance().putSession(entity);
                    }
                }
                // A named default user can still leave no session, for example when no entity
                // matched it; then the default is rewritten from the registry account.
                if (AuthRegistry.getInstance().getSession() == null && null != allUserSettings) {
                    needsFetch = true;
                }
            } else {
                // With no default user named, a non-empty entity list alone triggers the save.
                if (null != data.second && !data.second.isEmpty()) {
                    needsFetch = true;
                }
            }

            if (needsFetch) {
                Entity defaultEntity = AuthRegistry.getInstance().getAccount();
                // The save needs an account with a non-empty key and existing ALL settings;
                // without them, needsFetch reverts to false and the listener hears the load result
                // directly.
                if (null != defaultEntity && null != defaultEntity && null != defaultEntity.getKey() && defaultEntity.getKey().length() > 0 && null != allUserSettings) {
                    allUserSettings.putString("default_user", defaultEntity.getKey());
                    SettingsSaveTask settingsTask = new SettingsSaveTask(context, allUserSettings, null);
                    // The listener moves to the CompletionCallback and is not cleared, so this
                    // method does not report in this branch.
                    TaskManager.getInstance().submitTask(settingsTask, new CompletionCallback(listener));
                } else {
                    needsFetch = false;
                }
            }
        }
        // A failed load, null data or no save all end here. For example, error 0 with an existing
        // session and no save reports 0.
        if (!needsFetch) {
            if (null != listener) {
                listener.onResult(error);
                listener = null;
            }
        }
    }
}
