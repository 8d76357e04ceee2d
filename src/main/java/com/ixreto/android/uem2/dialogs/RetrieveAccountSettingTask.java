/*
 * Fetches the account's client settings from the server in the background and fills in any key
 * that the previous settings held but the response lacks. It saves the merged settings to the
 * account setting database and returns them paired with the account. The public constructor takes
 * the account from AuthRegistry, and copyForRetry builds a copy with the same account and instance
 * id. Status 24 marks a caught SQLite or illegal-state failure.
 */
package com.ixreto.android.uem2.dialogs;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.RemoteApi;
import com.ixreto.keyboard.ManagedAppConfig;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

public final class RetrieveAccountSettingTask extends BaseActivityTask<Void, Pair<AccountSettings, Entity>>
	{
	/**
	 * Fixed at construction and possibly null; a null account or empty key makes doInBackground
	 * return null.
	 */
	private final CredentialSession account;

	public RetrieveAccountSettingTask(Activity activity)
		{
		// Passes a null retry id, so the base class treats this as a new run rather than a retry.
		this(activity, AuthRegistry.getInstance().getAccount(), null);
		}
	///

	@Override
	public Map<String, Boolean> getRequiredDatabases()
		{
		Map<String, Boolean> result = new HashMap<>();

		result.put("ixretoAccountSetting.db", Boolean.TRUE);

		return result;
		}
	///

	@Override
	public Entity getAccount()
		{
		return account;
		}
	///

	@Override
	public final BaseActivityTask<Void, Pair<AccountSettings, Entity>> copyForRetry()
		{
		return new RetrieveAccountSettingTask(getActivity(), account, getInstanceId());
		}
	///

	@Override
	protected Pair<AccountSettings, Entity> doInBackground(Object... params)
		{
		// Stays null when the task is cancelled, the account or its key is missing or empty, or a
		// caught exception is thrown, so callers must handle a null result.
		Pair<AccountSettings, Entity> result = null;
		// check for cancel
		if (!isCancelled() && (this.account != null) && (this.account.getKey() != null) && this.account.getKey().length() > 0 )
			{
			AccountSettings tempSettings = new AccountSettings(null);
			try
				{
				// retrieve the account settings from the server
				RemoteApi      remote           = new RemoteApi();
				// get a copy of the current configuration
				Activity c      = getActivity();
				ManagedAppConfig configCopy = ManagedAppConfig.getInstance(c);
				status = remote.fetchClientSettings(c, this.account, tempSettings, this.getInstanceId(), configCopy);
				// check for cancel
				if (!isCancelled() && (status == 0))
					{
					// keep previously known settings that are not returned in the update
					CredentialSession oldAccount = this.account;
					if (oldAccount != null && AuthRegistry.getInstance().getAccountSettings() != null)
						{
						// The previous settings are looked up by the lower-cased key, so "User@X"
						// and "user@x" find the same entry.
						AccountSettings oldSettings = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get(oldAccount.getKey().toLowerCase());

						if (oldSettings != null && oldSettings.getSettings() != null)
							{
							Map<String, String> oldSettingsValues = oldSettings.getSettings();
							Map<String, String> newSettingsValues = tempSettings.getSettings();
							if (newSettingsValues != null)
								{
								for (Map.Entry<String, String> oldSetting : oldSettingsValues.entrySet())
									{
									// For example, old keys {a, b} and new keys {a} make b get
									// added with putInt(b, 0), so the stored value for b is 0, not
									// its old value.
									if (!newSettingsValues.containsKey(oldSetting.getKey()))
										{
										tempSettings.putInt(oldSetting.getKey(), 0);
										}
									}
								}
							}
						}

					// need to instantiate database
					AccountSettingDatabase database = AccountSettingDatabase.getInstance( this.getActivity() );
					// update the database entry
					database.saveSettingsDefault(tempSettings, account);
					}

				// This pair is built even when the fetch status is non-zero. In that case nothing
				// is saved and tempSettings holds only what the fetch filled in.
				result = new Pair<>(tempSettings, account);
				}
			catch (SQLiteException sqlExc)
				{
				// log failure
				logger.errorWithThrowable("Failed to retrieve account setting for " + account.getKey(), logTag, sqlExc);
				// assign database failure status
				status = 24;
				}
			catch (IllegalStateException illegalExc)
				{
				// log failure
				logger.errorWithThrowable("Failed to retrieve account setting for " + account.getKey(), logTag, illegalExc);
				// assign database failure status
				status = 24;
				}
			}

		return result;
		} // end of method doInBackground
	///
		/**
	 * Constructor.
	 * @param activity
	 * @param retryId
	 */
	private RetrieveAccountSettingTask(Activity activity, CredentialSession entity, String retryId)
		{
		super(activity, retryId);

		// store the supplied account
		account = entity;

		}
	///


	/**
	 * Supplies the name of this task.
	 * @return This task's name.
	 */
	@Override
	public String getTaskName()
		{
		return "RetrieveAccountSettingTask";
		}
	///

	@Override
	public int getPriority()
		{
		return 0;
		}
	///

	@Override
	public int getMaxAttempts()
		{
		return 1;
		}
	///

	@Override
	public boolean isBindingRequired()
		{
		return true;
		}
	}
