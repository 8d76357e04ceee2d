/*
 * Discovers which authentication types a server offers for the given credentials, using
 * LoginClient synchronously. If the first discovery changes the credentials' server host, the list
 * is cleared and discovery runs once more against the new host. The list is returned together with
 * the status of the last call.
 */
package com.ixreto.auth.task;

import android.app.Activity;

import com.ixreto.api.service.LoginClient;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.auth.CredentialSession;
import com.ixreto.app.task.base.BaseActivityTask;

import java.util.ArrayList;
import java.util.Map;

public final class DiscoverServerGridTask extends BaseActivityTask<Void, ArrayList<AuthType>> {

    private final CredentialSession credentials;

    public DiscoverServerGridTask(Activity activity, CredentialSession credentials) {
        super(activity);
        this.credentials = credentials;
    }

    @Override
    protected ArrayList<AuthType> doInBackground(Object... objects) {
        if (credentials != null) {
            String host = credentials.getKey();
            if (host != null && host.length() > 0) {
                LoginClient client = new LoginClient(getActivity());
                ArrayList<AuthType> authTypes = new ArrayList<>();
                // The host is captured before discovery so that a change made by the call can be
                // detected afterwards.
                String original = credentials.getServerHost();
                status = client.discoverAuthentication(credentials, authTypes, getInstanceId());
                // discovery changed the server host, so query again against the new one
                if(!credentials.getServerHost().equals(original)) {
                    // Clearing keeps types from the old host out of the final list. Only one
                    // re-query happens, so a second host change is not followed.
                    authTypes.clear();
                    status = client.discoverAuthentication(credentials, authTypes, getInstanceId());
                }
                // The list is returned whatever the status, so it may be empty or partly filled
                // when status reports a failure.
                return authTypes;
            }
        }
        // Null means no request was made because the credentials were null or had an empty key.
        return null;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public String getTaskName() {
        return "DiscoverServerGridTask";
    }

    @Override
    public final BaseActivityTask<Void, ArrayList<AuthType>> copyForRetry() {
        return null;
    }

    @Override
    public Entity getAccount() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 0;
    }

    @Override
    public boolean isBindingRequired() {
        return false;
    }
}
