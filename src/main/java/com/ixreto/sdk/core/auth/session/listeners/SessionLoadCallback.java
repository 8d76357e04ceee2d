/*
 * Receives the finished session load and stores its account-settings map and server map in
 * AuthRegistry. It then reports to the listener once. The result code always goes to the
 * listener's onError, including 0.
 */
package com.ixreto.sdk.core.auth.session.listeners;

import android.util.Pair;

import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.account.async.TaskCallback;

import java.util.Map;

public class SessionLoadCallback implements TaskCallback<Void, Pair<Map<String, AccountSettings>, Map<String, MessageInfo>>> {

    private ResultListener listener;

    public SessionLoadCallback(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTaskInProgress(Void data) {
    }

    @Override
    public void onTaskFinished(int result, Pair<Map<String, AccountSettings>, Map<String, MessageInfo>> data) {
        // A null pair stores nothing, but the listener still hears the result of this load.
        if (null != data) {
            handleResult(result, data.first, data.second);
        } else if (null != listener) {
            listener.onError(result);
            // Clearing the listener makes this callback report at most once; later calls find it
            // null.
            listener = null;
        }
    }

    public void handleResult(int result, Map<String, AccountSettings> accounts, Map<String, MessageInfo> pair) {
        // Maps are stored only for result 0 and only when the registry has an account with a
        // non-empty key; otherwise they are dropped.
        if (0 == result) {
            if (AuthRegistry.getInstance().getAccount() != null &&
                    AuthRegistry.getInstance().getAccount().getKey() != null &&
                    AuthRegistry.getInstance().getAccount().getKey().length() > 0) {
                AuthRegistry.getInstance().setAccountSettings(accounts);
                AuthRegistry.getInstance().setServers(pair);
            }
        }

        if (null != listener) {
            listener.onError(result);
            listener = null;
        }
    }
}
