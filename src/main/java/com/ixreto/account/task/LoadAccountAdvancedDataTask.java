/*
 * Gathers the current account's settings, the policy data its compose features need and its merged
 * contact list into one AccountState. The constructor takes the shared "ALL" settings from the
 * store, and doInBackground saves them as defaults before looking up the account's own settings.
 * Settings are read from the database only when the store does not hold them yet. Policies come
 * from the store or, failing that, from PolicyDatabase, and contacts come from the account and
 * device lists in PersonProfileDatabase. Errors set status 8 and a cancel cuts the work short, but
 * a state object is always returned, possibly part-filled.
 */
package com.ixreto.account.task;

import android.content.Context;

import com.ixreto.android.uem2.application.utils.PolicyType;
import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.account.database.PolicyDatabase;
import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.AccountState;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

/**
 * Loads the settings, policies and contacts of the current account.
 */
public class LoadAccountAdvancedDataTask extends AsyncTaskBase<Void, AccountState> {
	private AccountSettings settings;
	private Context context;
	public LoadAccountAdvancedDataTask(Context context) {
		this.context = context;
		// Reads the store when the task is built, not when it runs. A new AccountSettings is made
		// from the shared entry's settings, so the task does not keep the shared object itself.
		this.settings = (store.getAccountSettings().get("ALL"));
		if (settings != null)
		{
			this.settings = new AccountSettings(this.settings.getSettings());
		}
	}
	@Override
	public Map<String, Boolean> getRequiredDatabases() {
		Map<String, Boolean> mapDbNames = new HashMap<>();
		mapDbNames.put("ixretoPersonProfile.db", true);
		mapDbNames.put("ixretoPolicy.db", true);
		mapDbNames.put("ixretoAccountSetting.db", true);
		return mapDbNames;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected AccountState doInBackground(Object... params) {
		AccountState state = new AccountState();
		try {
			Entity account = store.getAccount();
			// An empty key is treated the same as a missing account.
			if (null == account || account.getKey().length() <= 0){
				status = 7;
				return state;
			}
			if(!isCancelled()) {
				Map<String, AccountSettings> accountSettings = store.getAccountSettings();
				Map<String, AccountSettings> settingsToLoad = new HashMap<>();
				{
					AccountSettingDatabase settingsDB = AccountSettingDatabase.getInstance(this.context);
					if (this.settings != null)
					{ // store the copied shared settings as defaults
						settingsDB.saveSettingsDefault(this.settings,null);
					}
					// Settings are keyed by lower-case account key, so a key such as "User@Host"
					// is looked up as "user@host".
					if (accountSettings.get(store.getAccount().getKey().toLowerCase()) == null) {
						AccountSettings loaded = settingsDB.loadSettings(store.getAccount());
						if (loaded != null) {
							settingsToLoad.put(store.getAccount().getKey().toLowerCase(), loaded);
						}
					}
				}
				// Settings are chosen in this order: freshly loaded from the database, then those
				// already in the store, then an empty AccountSettings(null), so the isEnabled
				// checks below never see null.
				AccountSettings accountOptionsObj = (settingsToLoad.get(account.getKey().toLowerCase()));
				if (accountOptionsObj == null)
				{
					accountOptionsObj = accountSettings.get(account.getKey().toLowerCase());
				}
				if (accountOptionsObj == null)
				{
					accountOptionsObj = new AccountSettings(null);
				}
				// Only newly loaded settings go into the state; those already in the store are not
				// repeated.
				state.setAccountSettings(settingsToLoad);
				Map policyMap = null;
				// Policies are needed only when compose is enabled and at least one of the four
				// transport features is on; otherwise policyMap stays null in the state.
				if (accountOptionsObj.isEnabled("Gateway.Email.Compose")) {
					if (accountOptionsObj.isEnabled("Gateway.Transport.Attachments.StripLink")
								|| accountOptionsObj.isEnabled("Gateway.Transport.Attachments.Convert")
								|| accountOptionsObj.isEnabled("Gateway.Transport.CCM.V2")
								|| accountOptionsObj.isEnabled("Gateway.Transport.Stationery")) {
						policyMap = (Map) store.getPolicyDataSources().get(store.getAccount().getKey().toLowerCase());
						if (null == policyMap) {
							// A cancel at this point leaves the map null.
							if (!isCancelled()) {
								PolicyDatabase dbPolicies = PolicyDatabase.getInstance(this.context);
								policyMap = new EnumMap<>(PolicyType.class);
								policyMap.put(PolicyType.EDocumentConversionPolicyType, dbPolicies.getConversionPolicy(store.getAccount()));
								policyMap.put(PolicyType.ESecureMessagePolicyType, dbPolicies.getSecurePolicy(store.getAccount()));
								policyMap.put(PolicyType.EStationaryPolicyType, dbPolicies.getStationeryPolicy(store.getAccount()));
							}
						}
					}
				}
				state.setTypeMap(policyMap);
				
				// The account is read from the store again because it may have changed while
				// settings and policies were loading.
				Entity currentAccount = store.getAccount();
				if (null == currentAccount) {
					status = 7;
					return state;
				}
				List<MessageInfo> contactList = new ArrayList<>();
				List<MessageInfo> accountContactList = new ArrayList<>();
				List<MessageInfo> deviceContactList = new ArrayList<>();
				try {
    				PersonProfileDatabase contactsDB = PersonProfileDatabase.getInstance(this.context);
    				contactsDB.loadAccountContacts(currentAccount, accountContactList);
                    // Device contacts are skipped after a cancel, and both copy loops stop as soon
                    // as isCancelled reports true, so the merged list can be partial.
                    if (!isCancelled()) {
                        contactsDB.loadDeviceContacts(deviceContactList);
                    }
                    for (MessageInfo contact : accountContactList) {
                        if (isCancelled()) {
                            break;
                        }
                        contactList.add(contact);
                    }
                    // Account contacts always come before device contacts in the merged list.
                    for (MessageInfo contact : deviceContactList) {
                        if (isCancelled()) {
                            break;
                        }
                        contactList.add(contact);
                    }
                    state.setMessages(contactList);
                } catch (SQLiteException se) {
                    logger.errorWithThrowable("Failed to load contacts for account "
                            + currentAccount.getKey(), logTag, se);
                    status = 8;
                } catch (IllegalStateException ise) {
                    logger.errorWithThrowable("Failed to load contacts for account "
                            + currentAccount.getKey(), logTag, ise);
                    status = 8;
                }
			}
		} catch (SQLiteException se) {
			logger.errorWithThrowable("failed to load account data",logTag,se);
			status = 8;
		} catch (IllegalStateException ise) {
			logger.errorWithThrowable("failed to load account data",logTag,ise);
			status = 8;
		}


		return state;
	
	}

	@Override
	public Entity getAccount() {
		return null;
	}

	@Override
	public String getTaskName() {
		return "LoadAccountAdvancedDataTask";
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public int getMaxAttempts() {
		return 1;
	}
}
