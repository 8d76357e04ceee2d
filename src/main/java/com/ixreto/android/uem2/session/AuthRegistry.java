/*
 * Keeps one process-wide registry of the current account, the active session, and caches keyed by
 * lowercase account key, and tells optional listeners when these change. Data comes in through
 * setServers, setAccountSettings, putSession and updateSessions. updateSessions checks the current
 * account's token sessions against a fresh batch, removes stale ones from the account and from the
 * key map, and falls back to the account when the active session was removed. Most maps hold
 * lowercased keys, so lookups must lowercase too. reset empties the caches and drops the shared
 * instance, so the next getInstance call starts from a new object.
 */
package com.ixreto.android.uem2.session;

import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.application.rest.response.SmartFolderResponse;
import com.ixreto.android.uem2.application.ui.SuggestibleEditText;
import com.ixreto.android.uem2.application.utils.DataSource;
import com.ixreto.android.uem2.application.utils.PolicyType;
import com.ixreto.auth.AuthProvider;
import com.ixreto.auth.CredentialSession;
import com.ixreto.sdk.core.auth.operations.OperationFactory;
import com.ixreto.data.cache.FolderPairComparator;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.ParcelablePair;
import com.ixreto.keyboard.RequestParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import sdk.pendo.io.Pendo;

/**
 * Holds the current account and session together with the per-account caches.
 */
public class AuthRegistry extends AuthProvider {
    /**
     * Created lazily by getInstance, without locking, and set back to null by reset.
     */
    private static AuthRegistry instance;

    private List<MessageInfo> accounts;
    private List<AuthType> smartFolders;

    /**
     * Keys are lowercased account keys, except the literal "ALL" key, which setAccountSettings
     * stores unchanged.
     */
    private Map<String, AccountSettings> accountSettings = new HashMap<>();
    private Set<ParcelablePair<Entity, Entity>> sessionPairs = new TreeSet<>(new FolderPairComparator());
    /**
     * Holds lowercased account keys mapped to MailAccount objects. From updateSessions it also
     * holds the lowercased token and key joined with no separator, mapped to TokenSession objects.
     * putSession stores any entity under its lowercased key alone.
     */
    private Map<String, Entity> sessionsByKey = new HashMap<>();
    /**
     * Keyed by lowercased server key; setServers merges into this map rather than replacing it.
     */
    private Map<String, MessageInfo> servers = new HashMap<>();
    private Map<String, Map<PolicyType, DataSource>> policyDataSources = new HashMap<>();

    /**
     * Exposed to callers through getters; this class only removes entries in removeAccount and
     * clears them in reset.
     */
    private Map<String, Pair<List<ExchangeFoldersResponse>, Long>> exchangeFolders = new HashMap<>();
    private Map<String, Pair<List<ExchangeFoldersResponse>, Long>> pendingExchangeFolders = new HashMap<>();

    private Map<String, List<SmartFolderResponse>> smartFolderResponses = new HashMap<>();
    private SuggestibleEditText.SavedState suggestionListener;

    private RefreshListener refreshListener;
    private SettingsListener settingsListener;
    private FoldersListener foldersListener;

    /**
     * Creates the registry on first use, or after reset has cleared the field; every caller then
     * shares that one object.
     */
    public static AuthRegistry getInstance() {
        if (instance == null) {
            instance = new AuthRegistry();
        }
        return instance;
    }

    public interface RefreshListener {
        void onRefresh();
    }

    public interface FoldersListener {
        void onFoldersUpdated(ArrayList<Entity> sessions, boolean isCurrentSession);
    }

    public interface SettingsListener {
        void onSettingsChanged(Map<String, AccountSettings> settings);
    }

    public void setFoldersListener(FoldersListener foldersListener) {
        this.foldersListener = foldersListener;
    }

    public void setSuggestionListener(SuggestibleEditText.SavedState suggestionListener) {
        this.suggestionListener = suggestionListener;
    }

    /**
     * Only a MailAccount is changed: it loses its primary flag and is registered again through
     * putSession, which may also make it the current account.
     */
    public void unsetPrimary(final Entity session) {
        if (session != null && session instanceof MailAccount) {
            MailAccount mailAccount = (MailAccount) session;
            mailAccount.setClientId(mailAccount.getClientId());
            mailAccount.setPrimary(false);
            putSession(session);
        }
    }

    /**
     * Merges entries whose key is non-empty and whose value is non-null under lowercased keys, and
     * notifies the refresh listener even when nothing was merged.
     */
    public void setServers(Map<String, MessageInfo> servers) {
        if (this.servers == null) {
            this.servers = servers;
        } else {
            if (servers != null && !servers.isEmpty()) {
                for (Map.Entry<String, MessageInfo> entry : servers.entrySet()) {
                    if (entry.getKey() != null && entry.getKey().length() > 0 && entry.getValue() != null) {
                        String key = entry.getKey().toLowerCase();
                        MessageInfo m = entry.getValue();

                        this.servers.put(key, m);
                        // When a merged key equals the current account's key, a Pendo session
                        // starts with that server's message id and the account's folder; this step
                        // expects a current MailAccount to be set.
                        if (this.currentAccount.getKey().toLowerCase().equals(key)) {
                            Pendo.startSession(m.getMessageId(), ((MailAccount) this.currentAccount).getFolder(), RequestParams.getInstance().getParams(), RequestParams.getInstance().getGridParams());
                        }
                    }
                }
            }
        }

        if (this.refreshListener != null) {
            this.refreshListener.onRefresh();
        }
    }

    /**
     * Brings the registry in line with a fresh batch of sessions; a null or empty batch changes
     * nothing and fires no callback.
     */
    public void updateSessions(Collection<Entity> sessions) {
        if (sessions == null || sessions.size() <= 0) {
            return;
        }

        // Groups the lowercased keys of incoming token sessions by their lowercased token,
        // skipping duplicate keys within a group.
        Map<String, List<String>> sessionMap = new HashMap<>();
        boolean isCurrentSession = false;

        for (Entity session : sessions) {
            String keyIdentifier = session.getKey();

            // A MailAccount with an empty key falls through to the TokenSession check and so is
            // not indexed here.
            if (session instanceof MailAccount && keyIdentifier != null && keyIdentifier.length() > 0) {
                this.sessionsByKey.put(keyIdentifier.toLowerCase(), session);
            } else if (session instanceof TokenSession) {
                List<String> identifierList = sessionMap.get(((TokenSession) session).getToken().toLowerCase());
                if (identifierList == null) {
                    identifierList = new ArrayList<>();
                    identifierList.add(session.getKey().toLowerCase());
                    sessionMap.put(((TokenSession) session).getToken().toLowerCase(), identifierList);
                } else {
                    if (!identifierList.contains(session.getKey().toLowerCase())) {
                        identifierList.add(session.getKey().toLowerCase());
                    }
                }
            }
        }

        Entity currentSession = getSession();
        ArrayList<Entity> deletedTokenSessions = new ArrayList<>();
        Entity account = this.getAccount();
        MailAccount mailAccount;
        List<String> entries;

        if (account != null) {
            mailAccount = ((MailAccount) account);

            if (mailAccount.getEntries() != null) {
                for (TokenSession entry : mailAccount.getEntries()) {
                    // Looks up the group by the lowercase account key. An entry is
                    // dropped only when such a group exists and lacks that entry's key, so with no
                    // group nothing is deleted.
                    entries = sessionMap.get(account.getKey().toLowerCase());
                    if (entries != null && !entries.contains(entry.getKey().toLowerCase())) {
                        deletedTokenSessions.add(entry);
                    }
                }

                // Removal runs after the scan because removing from getEntries() while iterating
                // over it can throw ConcurrentModificationException.
                for (Entity session : deletedTokenSessions) {
                    if (session instanceof TokenSession) {
                        // For example, an entry with token "A@x" and key "F2" is removed under
                        // "a@xf2", the same form the later loop stores.
                        this.sessionsByKey.remove((((TokenSession)session).getToken() + session.getKey()).toLowerCase());
                        mailAccount.getEntries().remove(session);
                    }
                }
            }
        }

        List<TokenSession> tokenSessions = new ArrayList<>();
        // Second pass: every token session is indexed again and collected, and any other entity is
        // cast to CredentialSession and made the current account, so the last such entity in the
        // batch wins.
        for (Entity session :sessions) {
            String keyIdentifier = session.getKey();

            if (session instanceof TokenSession) {
                tokenSessions.add((TokenSession) session);
                this.sessionsByKey.put((((TokenSession) session).getToken() + keyIdentifier).toLowerCase(), session);
            } else {
                this.setAccount((CredentialSession) session);
            }
        }

        // Read again because the loop above may have replaced the account; its entries become
        // exactly this batch's token sessions, sorted by key in setEntries.
        account = this.getAccount();
        if (account != null) {
            ((MailAccount)account).setEntries(tokenSessions);
        }

        // Uses matches, so key and token are compared ignoring case; a hit makes the account the
        // active session and flags the callback.
        for (Entity session : deletedTokenSessions) {
            if (session.matches(currentSession)) {
                this.setSession(this.getAccount());
                isCurrentSession = true;
                break;
            }
        }

        // The listener fires only when at least one entry was removed.
        if (this.foldersListener != null && deletedTokenSessions.size() > 0) {
            this.foldersListener.onFoldersUpdated(deletedTokenSessions, isCurrentSession);
        }
    }

    /**
     * Merges into the existing map without removing absent keys. Entries with a null or empty key
     * or a null value are skipped, and the listener receives the live map.
     */
    public void setAccountSettings(Map<String, AccountSettings> settings) {
        if (settings != null && !settings.isEmpty()) {
            for (Map.Entry<String, AccountSettings> entry : settings.entrySet()) {
                String key = entry.getKey();
                if (key != null && key.length() > 0) {
                    AccountSettings setting = entry.getValue();
                    if (setting != null) {
                        // Only the exact uppercase "ALL" keeps its case; "all" or "All" are
                        // lowercased to "all" like account keys.
                        if ("ALL".equals(key)) {
                            this.accountSettings.put(key, setting);
                        } else {
                            this.accountSettings.put(key.toLowerCase(), setting);
                        }
                    }
                }
            }
        }

        if (settingsListener != null) {
            settingsListener.onSettingsChanged(this.accountSettings);
        }
    }

    public void setAccounts(List<MessageInfo> accounts) {
        this.accounts = accounts;
    }

    /**
     * Stores a session under its lowercased key and ignores null or key-less input. With no active
     * session it becomes the active one. Otherwise it becomes the current account if its key
     * matches the active token session's token or the active mail account's key, ignoring case,
     * and always for any other kind of active session. For example, an active token session with
     * token "Bob@x" makes an incoming account keyed "bob@x" current.
     */
    public void putSession(Entity session) {
        if (null == session) {
            return;
        }

        String keyIdentifier = session.getKey();
        if (null == keyIdentifier || 0 >= keyIdentifier.length()) {
            return;
        }

        if (null == getSession()) {
            setSession(session);

        } else {
            boolean shouldSetAccount = true;
            if (null != getSession() && getSession() instanceof TokenSession) {
                shouldSetAccount = keyIdentifier.equalsIgnoreCase(((TokenSession)getSession()).getToken());
            } else if (null != getSession() && getSession() instanceof MailAccount) {
                shouldSetAccount = keyIdentifier.equalsIgnoreCase(getSession().getKey());
            }

            if (shouldSetAccount) {
                setAccount((CredentialSession) session);
            }
        }

        sessionsByKey.put(keyIdentifier.toLowerCase(), session);
    }

    /**
     * Unlike setAccountSettings, every key is lowercased, "ALL" included, and a null settings
     * value is stored as is; the listener is notified on each call.
     */
    public void putAccountSettings(String accountKey, AccountSettings settings) {
        accountSettings.put(accountKey.toLowerCase(), settings);

        if(settingsListener!= null) {
            settingsListener.onSettingsChanged(accountSettings);
        }
    }

    /**
     * Returns a new factory on each call; nothing is cached.
     */
    @Override
    public OperationFactory newStore() {
        return new SenderOperationFactory();
    }

    @Override
    public CredentialSession getAccount() {
        return this.currentAccount;
    }

    /**
     * Only replaces the active session; the current account stays as it is.
     */
    @Override
    public void setSession(Entity account) {
        currentSession = account;
    }

    @Override
    public Entity getSession() {
        return this.currentSession;
    }

    /**
     * Returns false for an empty setting name, no account, or no settings under the lowercase
     * account key; otherwise the account's settings decide.
     */
    public boolean isAllowed(String name) {
        if (name == null || name.length() <= 0) {
            return false;
        }

        Entity session = getAccount();
        if (session != null && session.getKey() != null && session.getKey().length() > 0 && getAccountSettings() != null) {
            // Only the account's own entry is looked up; the "ALL" entry is not used as a
            // fallback.
            AccountSettings settings = getAccountSettings().get(session.getKey().toLowerCase());
            if (settings != null) {
                return settings.isEnabled(name);
            }
        }

        return false;
    }

    public List<AuthType> getAuthTypes() {
        return this.smartFolders;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers alter the registry.
     */
    public Map<String, Entity> getSessionsByKey() {
        return this.sessionsByKey;
    }

    /**
     * The first element is the active session only when that is a TokenSession, and null for a
     * mail-account session or none; the second is the current account, which may be null.
     */
    public Pair<Entity, CredentialSession> getSessionPair() {
        final CredentialSession account = this.getAccount();
        final Entity session = this.getSession();
        Pair<Entity, CredentialSession> pair = null;
        if (session instanceof TokenSession) {
            pair = new Pair<>(session, account);
        } else {
            pair = new Pair<>(null, account);
        }
        return pair;
    }

    public Map<String, MessageInfo> getServers() {
        return servers;
    }

    public Map<String, AccountSettings> getAccountSettings() {
        return accountSettings;
    }

    public List<MessageInfo> getAccounts() {
        return accounts;
    }

    public Map<String, Pair<List<ExchangeFoldersResponse>, Long>> getExchangeFolders() {
        return exchangeFolders;
    }

    public Map<String, Pair<List<ExchangeFoldersResponse>, Long>> getPendingExchangeFolders() {
        return pendingExchangeFolders;
    }

    public Map<String, Map<PolicyType, DataSource>> getPolicyDataSources() {
        return policyDataSources;
    }

    /**
     * Builds a new list on each call; its order follows HashMap iteration and is not stable.
     */
    public ArrayList<MailAccount> getMailAccounts(){
        ArrayList<MailAccount> accounts = new ArrayList<>();
        for(Map.Entry<String, Entity> entry: sessionsByKey.entrySet()){
            if(entry.getValue() instanceof  MailAccount){
                accounts.add((MailAccount) entry.getValue());
            }
        }
        return accounts;
    }

    public Map<String, List<SmartFolderResponse>> getSmartFolders() {
        return smartFolderResponses;
    }

    public SuggestibleEditText.SavedState getSuggestionListener() {
        return suggestionListener;
    }

    /**
     * Counts the MailAccount values in the key map and returns true for two or more.
     */
    public boolean hasMultipleMailAccounts() {
        boolean hasMultiple = false;
        int counter = 0;
        for(Map.Entry<String, Entity> entry: sessionsByKey.entrySet()){
            if(entry.getValue() instanceof  MailAccount){
                counter ++;
            }
        }
        hasMultiple = counter > 1;
        return hasMultiple;
    }

    /**
     * Drops every per-account cache for a MailAccount with a non-empty key. The shared auth-type
     * list is emptied as a whole and the active session is cleared, while the current account and
     * the server map stay as they are.
     */
    public void removeAccount(Entity account){
        if(account != null && account.getKey() != null && account.getKey().length() > 0 && account instanceof MailAccount){
            sessionsByKey.remove(account.getKey().toLowerCase());
            accountSettings.remove(account.getKey().toLowerCase());
            policyDataSources.remove(account.getKey().toLowerCase());
            exchangeFolders.remove(account.getKey().toLowerCase());
            pendingExchangeFolders.remove(account.getKey().toLowerCase());
            smartFolderResponses.remove(account.getKey().toLowerCase());
            if(smartFolders != null){
                smartFolders.clear();
            }
            setSession(null);
        }
    }

    /**
     * Sets the current account's last-sync time to 0; the current account must be a MailAccount or
     * null.
     */
    public void clearBadgeCount(){
        final MailAccount account = (MailAccount) this.getAccount();
        if (account != null) {
            account.setLastSync(0L);
        }
    }

    /**
     * The refresh listener is told before the instance field is cleared; listeners stay attached
     * to this old object, and the next getInstance returns a fresh registry without them.
     */
    public void reset() {
        accountSettings.clear();
        sessionsByKey.clear();
        exchangeFolders.clear();
        pendingExchangeFolders.clear();
        smartFolderResponses.clear();
        policyDataSources.clear();
        servers.clear();
        setSession(null);
        setAccount(null);
        suggestionListener = null;
        if (smartFolders != null) {
            smartFolders.clear();
        }
        if (this.refreshListener != null) {
            this.refreshListener.onRefresh();
        }
        instance = null;
    }

    /**
     * Stores the caller's list by reference, so the clear calls in removeAccount and reset empty
     * that list as well.
     */
    public void setAuthTypes(ArrayList<AuthType> authTypes) {
        this.smartFolders = authTypes;
    }

    public void setRefreshListener(RefreshListener refreshListener){ this.refreshListener = refreshListener; }

    public void setSettingsListener(SettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    /**
     * Only sets the current account; the active session is separate and is set through setSession.
     */
    public void setAccount(CredentialSession currentAccount) {
        this.currentAccount = currentAccount;
    }
}
