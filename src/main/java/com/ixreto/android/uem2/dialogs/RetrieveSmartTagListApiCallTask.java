/*
 * Loads the current account's smart tags, optionally refreshing them from the server first.
 * doInBackground first checks that the account's settings enable Archive.Search.SmartTags, then
 * opens SmartTagDatabase. When includeRemote is set, it fetches the tags through RemoteApi and
 * saves them if the fetch succeeds. The returned list is always read back from the database
 * afterwards and also kept in the smartTags field. The result pairs the account key with that
 * list.
 */
package com.ixreto.android.uem2.dialogs;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.SmartFolderResponse;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.database.SmartTagDatabase;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.api.service.RemoteApi;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.SQLException;

public final class RetrieveSmartTagListApiCallTask extends BaseActivityTask<Void, Pair<String, List<SmartFolderResponse>>> {
    private final CredentialSession principal;
    /**
     * Holds the last list loaded from the database. It is not updated when a database error
     * occurs, so the returned pair can then carry null.
     */
    private ArrayList<SmartFolderResponse> smartTags;
    private boolean includeRemote = false;

    public RetrieveSmartTagListApiCallTask(Activity activity, boolean includeRemote) {
        // Takes the account from AuthRegistry at construction time and passes a null task key.
        this(activity, AuthRegistry.getInstance().getAccount(), null, includeRemote);
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        Map<String, Boolean> retVal = new HashMap<String, Boolean>();
        retVal.put("mc_smart_tag.db", Boolean.TRUE);
        return retVal;
    }

    @Override
    public Entity getAccount() {
        return principal;
    }

    @Override
    public String getTaskName() {
        return "RetrieveSmartTagListApiCallTask";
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
    public final BaseActivityTask<Void, Pair<String, List<SmartFolderResponse>>> copyForRetry() {
        // The copy keeps the same principal, instance id and includeRemote flag.
        return new RetrieveSmartTagListApiCallTask(getActivity(), principal, getInstanceId(), includeRemote);
    }

    @Override
    protected Pair<String, List<SmartFolderResponse>> doInBackground(Object... params) {
        Pair<String, List<SmartFolderResponse>> retVal = null;
        ArrayList<SmartFolderResponse> tagList = null;

        if (principal != null && principal.getKey() != null && principal.getKey().length() > 0) {
            if (!isCancelled()) {
                // Settings are looked up by the lowercased key. If no settings exist or the
                // feature is off, the task returns null without changing status.
                AccountSettings requesterAccount = store.getAccountSettings().get(principal.getKey().toLowerCase());
                if (requesterAccount != null && requesterAccount.isEnabled("Archive.Search.SmartTags")) {
                    if (isCancelled() == false) {

                        SmartTagDatabase smartTagDatabase = null;
                        try {
                            smartTagDatabase = SmartTagDatabase.getInstance(getActivity());
                            tagList = new ArrayList<SmartFolderResponse>();
                            if (includeRemote) {

                                // The fetch fills tagList in place. Its status remains the task's
                                // status even though cached tags are returned below. For example,
                                // with includeRemote true and a non-zero status, the database is
                                // left unchanged, the previously saved tags are returned, and
                                // status stays non-zero.
                                status = new RemoteApi().fetchSmartFolders(getActivity(), principal, tagList, getInstanceId());

                                if (!isCancelled() && status == 0) {
                                    // Saved only after a successful, uncancelled fetch, so a
                                    // failed fetch never overwrites the stored tags.
                                    smartTagDatabase.saveAccountTags(tagList, principal);
                                }
                            }

                            // The returned tags always come from the database.
                            tagList = new ArrayList<SmartFolderResponse>();
                            smartTagDatabase.loadAccountTags(principal, tagList);
                            smartTags = tagList;
                        } catch (SQLException ex) {
                            // Database errors are only logged and leave status unchanged.
                            logger.errorWithThrowable("Failed to retrieve Smart tag for " + principal.getKey(), logTag, ex);
                        } catch (IllegalStateException ex) {
                            logger.errorWithThrowable("Failed to retrieve Smart tag for " + principal.getKey(), logTag, ex);
                        }

                        // Built whenever the feature check passes, even after a database error.
                        retVal = new Pair<String, List<SmartFolderResponse>>(principal.getKey(), smartTags);
                    }
                }
            }
        } else {
            logger.warn("Failed to get current principal user account", logTag);
            // This is the only branch that sets status 7. Other early exits return null without
            // changing status.
            status = 7;
        }

        return retVal;
    }

    private RetrieveSmartTagListApiCallTask(Activity activity, CredentialSession principal, String taskKey, boolean includeRemote) {
        super(activity, taskKey);
        this.principal = principal;
        this.includeRemote = includeRemote;
    }
}
