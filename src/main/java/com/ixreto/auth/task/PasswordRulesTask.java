/*
 * Fetches password rules for a mail account through LoginClient, synchronously, and returns them
 * only when the call succeeds. The public constructor delegates to a private one with a null tag.
 * copyForRetry passes the current instance id as the tag instead, so a retry carries this task's
 * id.
 */
package com.ixreto.auth.task;

import android.app.Activity;

import com.ixreto.android.uem2.application.rest.response.PasswordRulesResponse;
import com.ixreto.api.service.LoginClient;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.app.task.base.BaseActivityTask;

import java.util.Map;

public final class PasswordRulesTask extends BaseActivityTask<Void, PasswordRulesResponse> {

    private final Entity account;

    public PasswordRulesTask(Activity activity, Entity account) {
        this(activity, account, null);
    }


    @Override
    public Entity getAccount() {
        return account;
    }

    @Override
    protected PasswordRulesResponse doInBackground(Object... params) {
        // With a null account or an empty key no request is made, null is returned, and status is
        // left unchanged.
        if (account != null) {
            String host = account.getKey();
            if (host != null && host.length() > 0) {
                LoginClient client = new LoginClient(getActivity());
                PasswordRulesResponse response = new PasswordRulesResponse();
                // The account is cast to MailAccount here, so any other Entity type fails with a
                // ClassCastException at run time, not at construction.
                status = client.fetchPasswordRules((MailAccount) account, response, getInstanceId());
                // The filled response is returned only on status 0. Any partial data from a failed
                // call is discarded.
                if (status == 0) {
                    return response;
                }
            }
        }

        return null;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public String getTaskName() {
        return "PasswordRulesTask";
    }

    @Override
    public final PasswordRulesTask copyForRetry() {
        // The retry shares the same account instance and reuses this task's instance id as its
        // tag.
        return new PasswordRulesTask(getActivity(), account, getInstanceId());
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
        return true;
    }

    private PasswordRulesTask(Activity activity, Entity account, String tag) {
        super(activity, tag);
        this.account = account;
    }

}
