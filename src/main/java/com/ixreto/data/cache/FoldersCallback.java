/*
 * Receives an AccountState from a task and copies its settings, messages and policy data sources
 * into the AuthRegistry singleton. It then reports the status once to an optional delegate and
 * drops it.
 */
package com.ixreto.data.cache;

import com.ixreto.android.uem2.application.utils.DataSource;
import com.ixreto.android.uem2.application.utils.PolicyType;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.AccountState;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;

import java.util.List;
import java.util.Map;

public class FoldersCallback implements TaskCallback<Void, AccountState> {

    private TaskCallback<Void, Void> delegate;

    // ================================
    // =========== CONSTRUCTOR ========
    // ================================

    /**
     * @param delegate - callback delegate
     */
    public FoldersCallback(TaskCallback<Void, Void> delegate) {
        this.delegate = delegate;
    }

    // ================================
    // ====== ACCOUNT MESSAGE TASK ====
    // ================================

    /**
     * @param result - task result
     * @param accountSettings - account settings result
     * @param types - policy type result
     */
    public void storeResult(int result, Map<String, AccountSettings> accountSettings, Map<PolicyType, DataSource> types, List<MessageInfo> messageInfo) {
        AuthRegistry registry = AuthRegistry.getInstance();
        Entity account = registry.getAccount();
        // Data is stored only on status 0 and when the registry's current account has a non-empty
        // key; the delegate is told the status either way.
        if (result == 0 && account != null && account.getKey() != null && account.getKey().length() > 0) {
            registry.setAccounts(messageInfo);
            registry.setAccountSettings(accountSettings);
            // Policy sources are keyed by the lowercased account key.
            if (types != null)
                registry.getPolicyDataSources().put(account.getKey().toLowerCase(), types);
        }

        // notify delegate
        if (delegate != null) {
            delegate.onTaskFinished(result, null);
            // Clearing the delegate means a repeated call still stores data but notifies nobody.
            delegate = null;
        }
    }

    @Override
    public void onTaskFinished(int result, AccountState accountState) {
        // A null state skips both storing and the delegate notification.
        if (accountState != null)
            storeResult(result, accountState.getAccountSettings(), accountState.getTypeMap(), accountState.getMessages());
    }

    @Override
    public void onTaskInProgress(Void param0) {
    }
}
