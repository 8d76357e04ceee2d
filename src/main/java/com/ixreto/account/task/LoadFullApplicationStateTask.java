/*
 * Collects the account settings and person profiles that the store does not already hold for the
 * current account and its token sessions, and returns them as a pair of maps. Settings for the
 * account are read from AccountSettingDatabase only when they are absent from the store. Profile
 * keys are first gathered with null values and then filled in by one call to
 * PersonProfileDatabase.loadProfilesInto. Errors set status 8, but the pair is returned in every
 * case, holding whatever was gathered.
 */
package com.ixreto.account.task;

import android.content.Context;
import android.util.Pair;

import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

/**
 * Loads state information about the whole session.
 *
 */
public class LoadFullApplicationStateTask extends
		AsyncTaskBase<Void, Pair<Map<String, AccountSettings>, Map<String, MessageInfo>>> {
	private Context context;
	public LoadFullApplicationStateTask(Context context) {
		this.context = context;
	}

	@Override
	public Map<String, Boolean> getRequiredDatabases() {
		Map<String, Boolean> names = new HashMap<>();
		names.put("ixretoAccountSetting.db", true);
		names.put("ixretoPersonProfile.db", true);
		return names;
	}

	@Override
	protected Pair<Map<String, AccountSettings>, Map<String, MessageInfo>> doInBackground(Object... params) {
		Map<String,AccountSettings> loadedSettings = new HashMap<>();
		Map<String,MessageInfo> loadedMessages = new HashMap<>();
		try {
			Entity account = this.store.getAccount();
			// A missing account, a null key or an empty key each set status 7 and return two empty
			// maps.
			if (null == account || account.getKey() == null || account.getKey().length() <= 0) {
				status = 7;
				return new Pair<>(loadedSettings, loadedMessages);
			}
			//Get the account settings for the current account.
			if(this.store.getAccountSettings().get(account.getKey().toLowerCase()) == null) {
				if (!isCancelled()) {
					AccountSettingDatabase dbAccountSettings = AccountSettingDatabase.getInstance(this.context);
					AccountSettings loaded = dbAccountSettings.loadSettings(account);
					if (loaded != null) {
						loadedSettings.put(account.getKey().toLowerCase(), loaded);
					}
				}
			}

			//Mark the person profiles still missing for the current account and all its token sessions
			Map<String,MessageInfo> oldProfileList = this.store.getServers();
			// The store's account is cast to MailAccount so its token sessions can be walked; the
			// check below covers a store that now holds no account.
			MailAccount mailAcct = (MailAccount)this.store.getAccount();
			if(null != mailAcct) {
				//Try and load the current session person profile
				if (oldProfileList.get(mailAcct.getKey().toLowerCase()) == null) {
					// A null value marks a key still to be loaded. Example: account "A@Host" with
					// session "B@Host", and only "a@host" in the store, gives {"b@host": null}.
					loadedMessages.put(mailAcct.getKey().toLowerCase(), null);
				}
				for (TokenSession session : mailAcct.getEntries()) {
					if (oldProfileList.get(session.getKey().toLowerCase()) == null) {
						loadedMessages.put(session.getKey().toLowerCase(), null);
					}
				}
			}
			// When nothing is missing, the profile database is not opened at all.
			if(!isCancelled() && !loadedMessages.isEmpty()) {
				PersonProfileDatabase dbProfiles = PersonProfileDatabase.getInstance(this.context);
				if(dbProfiles != null) {
					dbProfiles.loadProfilesInto(loadedMessages);
				}
			}
		} catch (SQLiteException se) {
			logger.errorWithThrowable("failed to load full application state",logTag,se);
			status = 8;
		} catch (IllegalStateException ise) {
			logger.errorWithThrowable("failed to load full application state",logTag,ise);
			status = 8;
		}
		// The same maps are returned on success and after a caught error, so callers may receive
		// them part-filled.
		return new Pair<>(loadedSettings, loadedMessages);
	}

	@Override
	public Entity getAccount() {
		return null;
	}

	@Override
	public String getTaskName() {
		return "LoadFullApplicationStateTask";
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public int getMaxAttempts() {
		return 3;
	}
	
	
}
