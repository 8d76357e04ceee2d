package com.ixreto.android.uem2.dialogs;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.AbstractPoliciesResponse;
import com.ixreto.android.uem2.application.rest.response.DocumentConversionPolicyListResponse;
import com.ixreto.android.uem2.application.rest.response.SecureMessagePolicyListResponse;
import com.ixreto.android.uem2.application.rest.response.StationaryPolicyListResponse;
import com.ixreto.android.uem2.application.utils.DocumentConversionPolicy;
import com.ixreto.android.uem2.application.utils.PolicyContext;
import com.ixreto.android.uem2.application.utils.SecureMessagePolicies;
import com.ixreto.android.uem2.application.utils.StationaryPolicies;
import com.ixreto.account.database.PolicyDatabase;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.ViewRefs;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.RemoteApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

/**
 * Fetches three policy sets for one account in order: secure message, document conversion, then
 * stationery. Each one found is saved to the policy database and set on the returned ViewRefs,
 * paired with the account.
 */
public final class RetrieveAccountPolicyTask extends BaseActivityTask<Void, Pair<Entity, ViewRefs>>
	{
	/**
	 * Fixed at construction, and copyForRetry passes the same session, so a retry targets this
	 * account even if the current account has changed since.
	 */
	private final CredentialSession account;

	// data retrieved from the server
	private SecureMessagePolicies secureMessagePolicy;
	private StationaryPolicies stationaryPolicy;
	private DocumentConversionPolicy documentConversionPolicy;

	public RetrieveAccountPolicyTask(Activity activity)
		{
		// Binds to whichever account is current now. With no current account, doInBackground does
		// nothing and returns a null account paired with an empty ViewRefs.
		this(activity, AuthRegistry.getInstance().getAccount(), null);
		}
	///

	@Override
	public Map<String, Boolean> getRequiredDatabases()
		{
		Map<String, Boolean> result = new HashMap<>();

		// The only database this task declares.
		result.put("ixretoPolicy.db", Boolean.TRUE);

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
	public final BaseActivityTask<Void, Pair<Entity,ViewRefs>> copyForRetry()
		{
		// The copy reuses this task's retry id, so its remote calls carry the same id as the
		// original.
		return new RetrieveAccountPolicyTask(getActivity(), this.account, getInstanceId());
		}
	///

	@Override
	protected Pair<Entity, ViewRefs> doInBackground(Object... params)
		{
		// create a temp result
		ViewRefs result = new ViewRefs();

		// check for cancel
		if (!isCancelled() && (account   != null))
			{
			// One list is reused for all three fetches. It is cleared between them so responses
			// already saved are not walked again by the next step.
			List<AbstractPoliciesResponse> policies = new ArrayList<AbstractPoliciesResponse>();
			// Opened lazily, only once a fetch returns at least one response, so an account with
			// no policies never opens the database.
			PolicyDatabase database         = null;
			RemoteApi      remote           = new RemoteApi();
			// retrieve secure message policies
			try
				{
				// Any nonzero status after this block, from the call or from a catch below, skips
				// both later fetches; they only run while status is 0.
				status = remote.fetchSecureMessagePolicies(getActivity(), this.account, policies, this.getInstanceId());

				// check for cancel
				if (!isCancelled() && (status == 0) && (policies.size() > 0))
					{
					// initialise the database engine
					database = PolicyDatabase.getInstance(getActivity());
					// create a temp context
					PolicyContext policyContext = new PolicyContext(getActivity());
					// iterate over the collected policies
					for (AbstractPoliciesResponse nextPolicies : policies)
						{
						// check the type of the next policy retrieved
						if (nextPolicies instanceof SecureMessagePolicyListResponse)
							{
							// create a new policy holder
							this.secureMessagePolicy = new SecureMessagePolicies(policyContext);
							// update the policy response
							this.secureMessagePolicy.setResponse((SecureMessagePolicyListResponse) nextPolicies);
							// store the updated response in the database
							database.saveSecurePolicy(this.account, this.secureMessagePolicy);
							// update any result
							result.setContentRef(this.secureMessagePolicy);
							}
						}
					}
				}
			catch (SQLiteException sqlExc)
				{
				// log failure
				logger.errorWithThrowable("Failed to retrieve secure message policy for " + this.account.getKey(), logTag, sqlExc);
				// assign database failure status
				status = 24;
				}
			catch(SQLException sqlExc)
				{
				// log failure
				logger.errorWithThrowable("Failed to retrieve secure message policy for " + this.account.getKey(), logTag, sqlExc);
				// assign database failure status
				status = 24;
				}
			catch (IllegalStateException illegalExc)
				{
				// log failure
				logger.errorWithThrowable("Failed to retrieve secure message policy for " + this.account.getKey(), logTag, illegalExc);
				// assign database failure status
				status = 24;
				}

			// clear the temporary result set
			policies.clear();
			// check for cancel
			if (!isCancelled() && (status == 0))
				{
				// retrieve document conversion policies
				try
					{
					// Also runs when the first step succeeded but returned no responses.
					status = remote.fetchDocumentConversionPolicies(getActivity(), this.account, policies, this.getInstanceId());

					// check for cancel
					if (!isCancelled() && (status == 0) && (policies.size() > 0))
						{
						// Still null when the first step returned nothing.
						if (database == null)
							{
							database = PolicyDatabase.getInstance( getActivity() );
							}

						// iterate over the collected policies
						for (AbstractPoliciesResponse nextPolicies : policies)
							{
							// check the type of the next policy retrieved
							if (nextPolicies instanceof DocumentConversionPolicyListResponse)
								{
								// create a new policy holder
								this.documentConversionPolicy = new DocumentConversionPolicy();
								// update the policy response
								this.documentConversionPolicy.setDocumentConversionPolicies((DocumentConversionPolicyListResponse) nextPolicies);
								// store the updated response in the database
								database.saveConversionPolicy(this.account, this.documentConversionPolicy);
								// update any result
								result.setAttachmentRef(this.documentConversionPolicy);
								}
							}
						}
					}
				catch (SQLiteException sqlExc)
					{
					// log failure
					logger.errorWithThrowable("Failed to retrieve secure message policy for " + this.account.getKey(), logTag, sqlExc);
					// assign database failure status
					status = 24;
					}
				catch(SQLException sqlExc)
					{
					// log failure
					logger.errorWithThrowable("Failed to retrieve secure message policy for " + this.account.getKey(), logTag, sqlExc);
					// assign database failure status
					status = 24;
					}
				catch (IllegalStateException illegalExc)
					{
					// log failure
					logger.errorWithThrowable("Failed to retrieve secure message policy for " + this.account.getKey(), logTag, illegalExc);
					// assign database failure status
					status = 24;
					}
				}

			// clear the temporary result set
			policies.clear();
			// check for cancel
			if (!isCancelled() && (status == 0))
				{
				// retrieve stationary policies
				try
					{
					// Refs set by earlier steps stay on the result even if this step fails.
					status = remote.fetchStationaryPolicies(getActivity(), this.account, policies, this.getInstanceId());

					// check for cancel
					if (!isCancelled() && (status == 0) && (policies.size() > 0))
						{
						if (database == null)
							{
							database = PolicyDatabase.getInstance( getActivity() );
							}

						// iterate over the collected policies
						for (AbstractPoliciesResponse nextPolicies : policies)
							{
							// check the type of the next policy retrieved
							if (nextPolicies instanceof StationaryPolicyListResponse)
								{
								// create a new policy holder
								this.stationaryPolicy = new StationaryPolicies();
								// update the policy response
								this.stationaryPolicy.setResponse((StationaryPolicyListResponse) nextPolicies);
								// store the updated response in the database
								database.saveStationeryPolicy(this.account, this.stationaryPolicy);
								// update any result
								result.setHeaderRef(this.stationaryPolicy);
								}
							}
						}
					}
				catch (SQLiteException sqlExc)
					{
					// log failure
					logger.errorWithThrowable("Failed to retrieve secure message policy for " + this.account.getKey(), logTag, sqlExc);
					// assign database failure status
					status = 24;
					}
				catch(SQLException sqlExc)
					{
					// log failure
					logger.errorWithThrowable("Failed to retrieve secure message policy for " + this.account.getKey(), logTag, sqlExc);
					// assign database failure status
					status = 24;
					}
				catch (IllegalStateException illegalExc)
					{
					// log failure
					logger.errorWithThrowable("Failed to retrieve secure message policy for " + this.account.getKey(), logTag, illegalExc);
					// assign database failure status
					status = 24;
					}
				}
			}

		// Returned after failure or cancel too; refs for failed or skipped steps stay unset, so
		// callers must also check status.
		return new Pair<>(this.account, result);
		} // end of method doInBackground
	///
		/**
	 * Constructor.
	 * @param activity
	 * @param retryId
	 */
	private RetrieveAccountPolicyTask(Activity activity, CredentialSession account, String retryId)
		{
		super(activity, retryId);

		// store the supplied account
		this.account = account;
		}
	///

	/**
	 * Supplies the name of this task.
	 * @return This task's name.
	 */
	@Override
	public String getTaskName()
		{
		return "RetrieveAccountPolicyTask";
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
