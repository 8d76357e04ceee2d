package com.ixreto.android.uem2.dialogs;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.data.cache.ApiConfig;
import com.ixreto.account.database.ExchangeFolderCache;
import com.ixreto.account.database.ExchangeFolderStore;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.RemoteApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Loads the archive folder list from a local store while it is recent, otherwise from the server.
 * Returns the entity with the folders and their poll time.
 */
public final class RetrieveArchiveFolderListTask extends BaseActivityTask<Void, Pair<Entity, Pair<List<ExchangeFoldersResponse>, Long>>>
	{
	/**
	 * first is an optional entity to load folders for, second the session. When first is null, the
	 * session serves as the entity.
	 */
	private final Pair<Entity,CredentialSession> accountPair;
	private Pair<List<ExchangeFoldersResponse>, Long> cachedFolders;
	private boolean forceRefresh;

	public RetrieveArchiveFolderListTask(Activity activity, Entity entity, boolean forceRefresh)
		{
		// With no entity given, the registry's account pair is used as it is.
		this(activity, entity == null ? AuthRegistry.getInstance().getSessionPair() : new Pair<>(entity, AuthRegistry.getInstance().getAccount()), forceRefresh, null);
		}
	///

	@Override
	public Map<String, Boolean> getRequiredDatabases()
		{
		Map<String, Boolean> result = new HashMap<String, Boolean>();

		result.put("mc_exchange_folder.db", Boolean.TRUE);

		return result;
		}
	///

	@Override
	public Entity getAccount()
		{
		// Always the session, never the entity in first.
		return accountPair==null ? null : accountPair.second;
		}
	///

	@Override
	public final BaseActivityTask<Void, Pair<Entity,Pair<List<ExchangeFoldersResponse>, Long>>> copyForRetry()
		{
		return new RetrieveArchiveFolderListTask(getActivity(), this.accountPair, this.forceRefresh, getInstanceId());
		}
	///

	@Override
	protected Pair<Entity, Pair<List<ExchangeFoldersResponse>, Long>> doInBackground(Object... params)
		{
		Pair<Entity, Pair<List<ExchangeFoldersResponse>, Long>> result = null;

		// retrieve locally-cached account information
		Entity account     = (this.accountPair==null ? null : this.accountPair.second);

		if (account	 == null || account.getKey() == null || account.getKey().length() <1 )
			{
			// invalid account
			status = 7;
			}
		else
			{
			// Settings are keyed by lowercased address.
			AccountSettings settings = (AccountSettings) store.getAccountSettings().get(account.getKey().toLowerCase());
			// With no settings, or the feature off, nothing is fetched and null is returned.
			boolean archive = settings != null && settings.isEnabled("Archive.Folders");

			if (archive)
				{
				// determine if we have been supplied with an entity to use
				Object temp = this.accountPair.first == null ? this.accountPair.second : this.accountPair.first;
				// From here on, account may be the supplied entity; the settings check above used
				// the session's address.
				account = (Entity) temp;

				// check for cancel
				if (!isCancelled())
					{
					// attempt to load the cached data
					ArrayList<ExchangeFoldersResponse> data    = new ArrayList<>();
					// forceRefresh picks the store and the flag passed to the fetch. Both paths
					// honour the refresh interval, so a forced refresh inside it still reads the
					// store.
					try
						{
						// if we're supposed to be refreshing from the remote
						if (this.forceRefresh)
							{
							// retrieve storage
							ExchangeFolderCache persistanceStore = ExchangeFolderCache.getInstance( getActivity() );
							// check if we care about the data potentially being out-of-date...
							Long lastTimePolled = persistanceStore.getLastUpdated( account );
							// Out of date when now minus interval exceeds the last poll. With a
							// 300000 ms interval and a poll at 1000000, the stored copy serves
							// until now passes 1300000.
							if (lastTimePolled == null)
								{
								// A never-polled account counts as polled at 0, so it is always
								// out of date.
								lastTimePolled = 0L;
								}

							// check if these values are out-of-date
							boolean outOfDate = ((new DateTime(DateTimeZone.UTC)).getMillis() - ApiConfig.getExchangeFolderInterval()) > lastTimePolled;

							// if we've exceeded the time-out period between refreshes
							if (outOfDate)
								{
								// retrieve the navigation folders from the remote
								RemoteApi      remote           = new RemoteApi();
								// On failure or cancel, cachedFolders keeps its earlier value,
								// null on a first run.
								status = remote.fetchExchangeFolders(getActivity(), this.accountPair, data, true, this.getInstanceId());
								// check for cancel
								if (!isCancelled() && (status == 0))
									{
									// update the data collection in the store
									lastTimePolled = (new DateTime(DateTimeZone.UTC)).getMillis();
									// Poll time is taken after the fetch, so the interval runs
									// from its completion.
									Pair<List<ExchangeFoldersResponse>, Long> fetched = new Pair<> (data, lastTimePolled);
									persistanceStore.saveFolders(fetched, account);
									// point the return data to the src we just fetched from the server
									this.cachedFolders = fetched;
									}
								}
							else
								{
								// update the output data collection with the contents of the cached store
								persistanceStore.loadFolders(account, data);
								// attach the updated cached data to the results
								this.cachedFolders = new Pair<> (data, lastTimePolled);
								}
							}
						else
							{
							// retrieve storage
							ExchangeFolderStore db  = ExchangeFolderStore.getInstance( getActivity() );
							// check if we care about the data potentially being out-of-date...
							Long lastTimePolled = db.getLastUpdated(account);
							// check if these values are out-of-date
							if ((lastTimePolled == null) || (((new DateTime(DateTimeZone.UTC)).getMillis() - ApiConfig.getExchangeFolderInterval()) > lastTimePolled))
								{
								// retrieve the navigation folders from the remote
								RemoteApi      remote           = new RemoteApi();
								status = remote.fetchExchangeFolders(getActivity(), this.accountPair, data, false, this.getInstanceId());
								// check for cancel
								if (!isCancelled() && (status == 0))
									{
									// set the new polling time
									lastTimePolled = (new DateTime(DateTimeZone.UTC)).getMillis();
									// create a copy for output
									Pair<List<ExchangeFoldersResponse>, Long> fetched = new Pair<> (data, lastTimePolled);
									// update the data collection in the store
									db.replaceFolders(fetched, account);
									// point the return data to the src we just fetched from the server
									this.cachedFolders = fetched;
									}
								}
							else
								{
								// update the output data collection with the contents of the cached store
								db.getFolders(account, data);
								// attach the updated cached data to the results
								this.cachedFolders = new Pair<> (data, lastTimePolled);
								}
							} // end forceRefresh
						}
					catch (SQLiteException | IllegalStateException exc)
						{
						// log failure
						logger.errorWithThrowable("Failed to retrieve exchange folder for " + account.getKey(), logTag, exc);
						// assign database failure status
						status = 24;
						}

					// Returned after failure too; its second member may be null, so callers must
					// check it along with status.
					result = new Pair<> (account, cachedFolders);
					} // end not cancel
				}
			} // end valid parameters

		return result;
		} // end of method doInBackground
	///
		/**
	 * Constructor.
	 * @param activity
	 * @param retryId
	 */
	private RetrieveArchiveFolderListTask(Activity activity, Pair<Entity, CredentialSession> pair, boolean forceRefresh, String retryId)
		{
		super(activity, retryId);

		// store the supplied account
		this.accountPair = pair;
		// Kept so copyForRetry repeats the same refresh mode.
		this.forceRefresh = forceRefresh;

		}
	///


	/**
	 * Supplies the name of this task.
	 * @return This task's name.
	 */
	@Override
	public String getTaskName()
		{
		return "RetrieveArchiveFolderListTask";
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
