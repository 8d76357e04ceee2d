package com.ixreto.android.uem2.dialogs;

import android.app.Activity;
import android.os.Messenger;
import android.util.Base64;

import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.RemoteApi;
import com.ixreto.msa.v3.service.client.UpdateAccountClient;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Fetches profile and photo for the account's address and each auxiliary address, stores them, and
 * returns them keyed by lowercased address. If the account's root or verified flag differs
 * afterwards, it pushes the account to the update service first.
 */
public class RetrieveAccountProfileListTask extends BaseActivityTask<Void, Map<String, MessageInfo>>
	{
	private ProfileCallback profileCallback;

	/**
	 * Holds back the task result until the update service answers, then drops every reference it
	 * holds.
	 */
	private static class ProfileCallback implements UpdateAccountClient.UpdateAccountListener
		{
		private TaskCallback2<Void, Map<String, MessageInfo>> listener;
		private UpdateAccountClient serviceClient;
		private Map<String, MessageInfo> profiles;
		private RetrieveAccountProfileListTask owner;
		@Override
		public void onResult(int result)
			{
			// Removing itself before notifying keeps the client from calling back into this object
			// again.
			if (null != serviceClient)
				{
				// remove the listener
				serviceClient.removeListener(this);
				serviceClient = null;
				}

			// notify the listener that we have a result
			if ((!owner.isCancelled()) && (null != listener))
				{
				owner=null;
				listener.onResult(result, profiles);
				}

			// Cleared even when nothing was delivered (cancelled, or no listener), so the task and
			// map are not held.
			owner = null;
			profiles = null;
			listener = null;
			}

		private ProfileCallback(
			RetrieveAccountProfileListTask owner,
			UpdateAccountClient serviceClient,
			final TaskCallback2<Void, Map<String, MessageInfo>> listener,
			Map<String, MessageInfo> profiles)
			{
			this.owner         = owner;
			this.serviceClient = serviceClient;
			this.listener      = listener;
			this.profiles      = profiles;
			}
		}

	private final CredentialSession account;
	private UpdateAccountClient serviceClient;
	private boolean profilesChanged;
	private final Messenger messenger;
	/**
	 * The account is read from the registry at construction, not when the task runs.
	 */
	public RetrieveAccountProfileListTask(Activity activity, Messenger accountMessageConnector)
		{
		super(activity);

		// store the current account
		account = store.getAccount();

		this.messenger = accountMessageConnector;
		this.serviceClient = new UpdateAccountClient(this.messenger);
		}
	///

	@Override
	public Map<String, Boolean> getRequiredDatabases()
		{
		Map<String, Boolean> result = new HashMap<String, Boolean>();

		result.put("ixretoPersonProfile.db", Boolean.TRUE);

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
	protected void release()
		{
		// Detaching the pending callback stops a late service reply from delivering a result after
		// release.
		if (null != serviceClient)
			{
			if (null != profileCallback)
				{
				serviceClient.removeListener(profileCallback);
				}
			serviceClient = null;
			}
		profileCallback = null;
		}
	///

	@Override
	public final BaseActivityTask<Void, Map<String, MessageInfo>> copyForRetry()
		{
		return new RetrieveAccountProfileListTask(getActivity(), this.account, this.messenger, getInstanceId());
		}
	///

	@Override
	protected Map<String, MessageInfo> doInBackground(Object... params)
		{
		Map<String, MessageInfo> result = new HashMap<String, MessageInfo>();

		// Set removes exact duplicates only. Addresses differing just in case are fetched twice
		// but end up as one entry, since the result is keyed by lowercased address.
		Set<String>        users         = new HashSet<String>();
		CredentialSession mailAccount   = null;

		// check for cancel
		if (!isCancelled())
			{
			mailAccount = this.account;

			if (mailAccount == null || mailAccount.getKey() == null || mailAccount.getKey().length() < 1)
				{
				// invalid account
				status = 7;
				}
			else
				{
				// add the account's own address
				users.add(mailAccount.getKey());
				// check auxiliary accounts
				List<TokenSession> aux = ((MailAccount) mailAccount).getEntries();
				// check for any available auxiliary accounts
				if (aux != null && !aux.isEmpty())
					{
					// iterate over them
					for (Entity e : aux)
						{
						users.add(e.getKey());
						}
					}

				}
			}

		String rootBefore       = null;
		boolean verifiedBefore  = false;
		// if we got an account
		if (mailAccount != null)
			{
			// Snapshot taken before any fetch; compared with values read afterwards to decide
			// whether the account must be pushed to the service.
			rootBefore = ((MailAccount) mailAccount).getFolder();
			verifiedBefore = ((MailAccount) mailAccount).isVerified();
			}

		// if no cancel
		if ((status == 0)
			&& (!users.isEmpty())
			&& (!isCancelled())
			&& (mailAccount != null))
			{
			PersonProfileDatabase profileDatabase = null;
			RemoteApi api = new RemoteApi();
			// iterate over the user names
			for (String u: users)
				{
				// if no cancel and success
				if (isCancelled() || (status != 0))
					{
					// The first failure ends the loop; profiles fetched before it stay in the
					// result.
					break;
					}

				MessageInfo info = new MessageInfo();
				info.setSender(u);
				// perform the call to update the profile information
				status = api.fetchProfile(getActivity(), mailAccount, info, getInstanceId());

				// if the call was a success
				if ((status == 0) && !isCancelled())
					{
					// record the time stamp of the last update
					info.setTimestamp( new DateTime(DateTimeZone.UTC).getMillis() );
					// we want to allocate a new stream to hold the downloaded data
					ByteArrayOutputStream photoStream = new ByteArrayOutputStream();
					// attempt to retrieve the image file for the email address
					status = api.fetchAvatar(getActivity(), mailAccount, info, photoStream, getInstanceId());

					// if the call was a success
					if ((status == 0) && !isCancelled())
						{
						// A failed photo fetch still keeps and stores the entry without a photo.
						// The nonzero status then ends the loop and skips the account update.
						info.setSubject( Base64.encodeToString(photoStream.toByteArray(), 0) );
						}

					// save the retrieved data to the result collection
					result.put(info.getSender().toLowerCase(), info);

					try
						{
						// check if the database has been initialised
						if (null == profileDatabase)
							{
							// initialise the profile database
							profileDatabase = PersonProfileDatabase.getInstance( getActivity() );
							}
						// store the updated profile
						profileDatabase.storeProfile(info, null,  "ApplicationProfile");
						}
					catch (SQLiteException sqlExc)
						{
						// log failure
						logger.errorWithThrowable("Failed to store account profile in database for " + info.getSender(), logTag, sqlExc);
						// report failure to caller
						status = 8;
						}
					catch (IllegalStateException e)
						{
						// log failure
						logger.errorWithThrowable("Failed to store account profile in database for " + info.getSender(), logTag, e);
						// report failure to caller
						status = 8;
						}
					}

				}

			if (status == 0 && !profilesChanged)
				{
				// check account root
				String rootAfter = ((MailAccount) mailAccount).getFolder();
				// Only a non-empty root that differs from before counts; a root that became null
				// or empty does not.
				profilesChanged = (rootAfter != null && rootAfter.length() > 0 && !rootAfter.equals(rootBefore));
				// check the verified state
				boolean verifiedAfter = ((MailAccount) mailAccount).isVerified();
				profilesChanged = (profilesChanged || verifiedAfter != verifiedBefore);
				}

			if (status == 0 && !isCancelled() && profilesChanged)
				{
				// add a callback for us to use to pass the result back
				profileCallback = new ProfileCallback(this, serviceClient, listener, result);
				// Attached before updateAccount so a reply that arrives at once is not missed.
				serviceClient.addListener(profileCallback);
				status = serviceClient.updateAccount(mailAccount);
				}
			}

		return result;
		}
	///

	@Override
	protected void onPostExecute(Map<String, MessageInfo> map)
		{
		// if the retrieval failed or there's no change to the account data
		if ( (status != 0) || (!profilesChanged))
			{
			// Only on this path is the result delivered here; after a successful update request,
			// delivery is left to ProfileCallback.
			release();
			super.onPostExecute(map);
			}

		// Clears only this field; the service client keeps the callback until it replies.
		profileCallback = null;
		}

	/**
	 * Constructor.
	 * @param activity
	 * @param retryId
	 */
	private RetrieveAccountProfileListTask(Activity activity, CredentialSession entity, Messenger accountMessageConnector, String retryId)
		{
		super(activity, retryId);

		// store the supplied account
		account = entity;

		this.messenger = accountMessageConnector;
		serviceClient = new UpdateAccountClient(accountMessageConnector);

		}
	///

	/**
	 * Supplies the name of this task.
	 * @return This task's name.
	 */
	@Override
	public String getTaskName()
		{
		return "RetrieveAccountProfileListTask";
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
