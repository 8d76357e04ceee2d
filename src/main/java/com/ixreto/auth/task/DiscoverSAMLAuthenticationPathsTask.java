/*
 * Asks the login service which SAML authentication paths apply to a set of credentials, and
 * returns the response in a single synchronous call. A LoginClient on the activity fills a
 * one-element holder and returns a status. That status is stored in the base class field, with 36
 * rewritten to 0.
 */
package com.ixreto.auth.task;

import android.app.Activity;

import com.ixreto.android.uem2.application.rest.response.SAMLPathsResponse;
import com.ixreto.api.service.LoginClient;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.auth.CredentialSession;
import com.ixreto.app.task.base.BaseActivityTask;

import java.util.Map;

public final class DiscoverSAMLAuthenticationPathsTask extends BaseActivityTask<Void, SAMLPathsResponse> {

    private final CredentialSession credentials;

    public DiscoverSAMLAuthenticationPathsTask(Activity activity, CredentialSession credentials) {
        super(activity);
        this.credentials = credentials;
    }

    @Override
    protected SAMLPathsResponse doInBackground(Object... objects) {
        // The one-element array is the out parameter the client fills. Presetting the slot to null
        // makes a skipped or unfilled call return null.
        SAMLPathsResponse[] tempArray = new SAMLPathsResponse[1];
        tempArray[0] = null;
        // With null credentials or an empty key no request is made, and status keeps whatever
        // value it had.
        if (credentials != null) {
            String host = credentials.getKey();
            if (host != null && host.length() > 0) {
                LoginClient client = new LoginClient(getActivity());
                status = client.discoverSamlAuthenticationPaths(credentials, tempArray, getInstanceId());
                // status 36 is reported as success for this task
                if(status == 36) {
                    status = 0;
                }
            }
        }
        // This can be non-null even when status is non-zero, if the client filled the slot before
        // failing.
        return tempArray[0];
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public String getTaskName() {
        return "DiscoverSAMLAuthenticationPathsTask";
    }

    @Override
    public final BaseActivityTask<Void, SAMLPathsResponse> copyForRetry() {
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
