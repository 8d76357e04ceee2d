/*
 * Checks whether the current account can reach the service, as a background task that runs two
 * checks in order and records the outcome in the inherited status field. The public constructor
 * takes the account once from the registry. The retry copy carries that account and the instance
 * id forward, so every attempt, up to three, tests the same account under the same id.
 */
package com.ixreto.api.connection;

import android.app.Activity;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.api.service.ConnectivityChecker;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;

import java.util.Map;

public final class ConnectionCheckTask extends BaseActivityTask<Void, Void> {

    private final CredentialSession account;


    /**
     * Reads the registry's account when the task is built, not when it runs, and passes a null
     * operation id to the base class.
     */
    public ConnectionCheckTask(Activity parent) {
        this(parent, AuthRegistry.getInstance().getAccount(), null);
    }

    private ConnectionCheckTask(Activity parent, CredentialSession acc, String opID) {
        super(parent, opID);

        account = acc;
    }


    @Override
    protected Void doInBackground(Object... params) {
        if (!isCancelled()) {

            if (account == null || account.getKey() == null || account.getKey().length() <= 0) {
                // no usable account
                status = 7;
            } else {
                ConnectivityChecker checker = new ConnectivityChecker();
                status = checker.checkConnectivityHttps(account);
                // The second check runs only when the HTTPS check returns zero and the task is
                // still live, and its result replaces that zero status.
                if (status == 0 && !isCancelled()) {
                    status = checker.checkConnectivity(getActivity(), account, getInstanceId());
                }
            }
        }

        return null;
    }

    @Override
    public BaseActivityTask<Void, Void> copyForRetry() {
        return new ConnectionCheckTask(getActivity(), account, getInstanceId());
    }

    @Override
    public String getTaskName() {
        return "ConnectionCheckApiCallTask";
    }

    @Override
    public int getMaxAttempts() {
        return 3;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public boolean isBindingRequired() {
        return false;
    }

    @Override
    public Entity getAccount() {
        return account;
    }
}
