/*
 * Looks up one account's profile. It uses the store's in-memory map when the profile is there;
 * otherwise it fetches the profile from the server and saves it in PersonProfileDatabase.
 * doInBackground returns a map with at most one entry, keyed by the lowercased account key. An
 * empty map means the fetch failed or was cancelled. The principal session used for the request is
 * read from the store when the task runs, not when it is built.
 */
package com.ixreto.android.uem2.dialogs;

import android.app.Activity;

import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.api.service.RemoteApi;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RetrieveSingleAccountProfileTask extends BaseActivityTask<Void, Map<String, MessageInfo>> {

    private CredentialSession principal;
    private Entity account;

    public RetrieveSingleAccountProfileTask(Activity activity, Entity account) {
        super(activity);

        this.account = account;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        Map<String, Boolean> databases = new HashMap<String, Boolean>();
        databases.put("ixretoPersonProfile.db", Boolean.TRUE);
        return databases;
    }

    @Override
    public Entity getAccount() {
        // Returns the registry's session as the task's account, not the account whose profile is
        // being looked up.
        return AuthRegistry.getInstance().getSession();
    }

    @Override
    public String getTaskName() {
        return "RetrieveSingleAccountProfileTask";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 1;
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }

    @Override
    public BaseActivityTask<Void, Map<String, MessageInfo>> copyForRetry() {
        // Built through the public constructor, so this task's instance id is not passed to the
        // copy.
        return new RetrieveSingleAccountProfileTask(getActivity(), account);
    }

    @Override
    protected Map<String, MessageInfo> doInBackground(Object... params) {
        Map<String, MessageInfo> retVal = new HashMap<String, MessageInfo>();

        principal = store.getAccount();

        // getServers serves as a cache keyed by lowercased account key. A hit returns at once,
        // with no network call and no database write.
        Map<String, MessageInfo> profileMap = store.getServers();

        if (profileMap != null && account.getKey() != null && account.getKey().length() > 0 && profileMap.containsKey(account.getKey().toLowerCase())) {
            retVal.put(account.getKey().toLowerCase(), profileMap.get(account.getKey().toLowerCase()));
        }
        else {
            // This branch is also taken when the key is null or empty. The fetch still runs and
            // the database still stores the result, but the returned map then stays empty.
            RemoteApi api = new RemoteApi();
            String emailID = account.getKey();
            MessageInfo userMessageInfo = new MessageInfo();
            // The call fills userMessageInfo in place and returns a status, where 0 means success.
            status = api.fetchProfileWithEmail(getActivity(), principal, userMessageInfo, getInstanceId(),
                    ManagedAppConfig.getInstance(getActivity()));

            //some error
            if (status != 0 || isCancelled()) {
                return retVal;
            }

            // Stamped with the current UTC time in milliseconds before it is stored.
            userMessageInfo.setTimestamp(new DateTime(DateTimeZone.UTC).getMillis());


            if (emailID != null) {
                retVal.put(emailID.toLowerCase(), userMessageInfo);
            }


            try {
                PersonProfileDatabase personProfile = PersonProfileDatabase.getInstance(getActivity());
                personProfile.storeProfile(userMessageInfo, null, "ApplicationProfile");
            } catch (SQLiteException ex) {
                logger.errorWithThrowable("Failed to store account profile in database for " + userMessageInfo.getSender(), logTag, ex);
                // A storage failure sets status 8, but the fetched profile is still returned in
                // the map.
                status = 8;
            } catch (IllegalStateException ex) {
                logger.errorWithThrowable("Failed to store account profile in database for " + userMessageInfo.getSender(), logTag, ex);
                status = 8;
            }

        }

        return retVal;
    }
}
