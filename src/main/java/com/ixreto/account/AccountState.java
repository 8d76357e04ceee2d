/*
 * Bundles the messages, a policy-type-to-data-source map and per-key account settings as one value
 * passed between callers. Every field stays null until its setter runs, and each getter hands back
 * the stored collection itself, so changes made through a getter's result show up in this object.
 */
package com.ixreto.account;

import com.ixreto.android.uem2.application.utils.DataSource;
import com.ixreto.android.uem2.application.utils.PolicyType;

import java.util.List;
import java.util.Map;

/**
 * Holds messages, policy data and account settings
 */
public class AccountState {

    private List<MessageInfo> messages;

    private Map<PolicyType, DataSource> typeMap;

    private Map<String, AccountSettings> accountSettings;

    public List<MessageInfo> getMessages() {
        return messages;
    }

    public Map<PolicyType, DataSource> getTypeMap() {
        return typeMap;
    }

    public Map<String, AccountSettings> getAccountSettings() {
        return accountSettings;
    }

    public void setMessages(List<MessageInfo> messages) {
        this.messages = messages;
    }

    public void setTypeMap(Map<PolicyType, DataSource> typeMap) {
        this.typeMap = typeMap;
    }

    public void setAccountSettings(Map<String, AccountSettings> accountSettings) {
        this.accountSettings = accountSettings;
    }
}
