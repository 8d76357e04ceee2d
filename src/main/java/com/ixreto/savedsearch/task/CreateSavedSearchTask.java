package com.ixreto.savedsearch.task;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.account.database.SavedSearchDatabase;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.api.service.SavedSearchClient;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.search.criteria.XmlQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

/**
 * Task that adds a new SavedSearch on the server and stores the created SavedSearch in the
 * local database.
 */
public final class CreateSavedSearchTask extends BaseActivityTask<Void, Pair<SavedSearchResponse, XmlQuery>> {

	// The current logged in principal user
	private final CredentialSession principal;

	// The query object to be used to create the saved search
	private final XmlQuery query;

	private final String searchName;

	/**
	 * Creates task object that will be used to call the server
	 *
	 * @param activity         - context in which the application is running
	 * @param query            - Search criteria
	 * @param searchName       - The friendly name of the saved search
	 */
	public CreateSavedSearchTask(final Activity activity, final XmlQuery query, final String searchName) {
		// The principal is read once here, so this task and its retry copies stay bound to whoever
		// was signed in at construction.
		this(activity, AuthRegistry.getInstance().getAccount(), query, searchName, null);
	}

	@Override
	public Map<String, Boolean> getRequiredDatabases() {
		HashMap<String, Boolean> flags = new HashMap<>();
		flags.put(SavedSearchDatabase.dbName, true);
		return flags;
	}

	@Override
	public Entity getAccount() {
		return principal;
	}

	@Override
	public boolean isBindingRequired() {
		return true;
	}

	@Override
	protected Pair<SavedSearchResponse, XmlQuery> doInBackground(final Object... params) {
		Pair<SavedSearchResponse, XmlQuery> savedSearch = null;
		if (!isCancelled()) {
			if (principal != null && principal.getKey() != null && principal.getKey().length() > 0) {
				final SavedSearchClient serviceAccount = new SavedSearchClient();
				final List<SavedSearchResponse> responseList = new ArrayList<>();

				// The client fills responseList and returns the result code; only the first entry
				// in the list is used below.
				status = serviceAccount.saveSearch(getActivity(), principal, new Pair<>(searchName, query), responseList, getInstanceId());

				if (status == 0 && !responseList.isEmpty()) {
					final SavedSearchResponse response = responseList.iterator().next();

					// A local database failure is only logged: the search already exists on the
					// server, so the task still returns it and resultCode stays 0.
					try {
						SavedSearchDatabase.getInstance(getActivity())
								.saveSearch(response, principal.getKey());
					} catch (SQLiteException e) {
						logger.errorWithThrowable("SQLiteException: Failed to add the SavedSearch to database for this account " + principal.getKey(), logTag, e);
					} catch (SQLException e) {
						logger.errorWithThrowable("SQLException: Failed to add the SavedSearch to database for this account " + principal.getKey(), logTag, e);
					} catch (IllegalStateException e) {
						logger.errorWithThrowable("IllegalStateException: Failed to add the SavedSearch to database for this account " + principal.getKey(), logTag, e);
					}

					// This is set even when the local save above failed.
					savedSearch = new Pair<>(response, query);
				}
			} else {
				// No usable principal user
				status = 7;
				logger.warn("failed to get current principal user", logTag + " - doInBackground");
			}
		}

		// Null when cancelled, when there is no usable principal, on a non-zero result code, or
		// when the server returned no entry.
		return savedSearch;
	}

	/**
	 * Creates task object that will be used to call the server
	 *
	 * @param activity         context in which the application is running
	 * @param currentUser      The principal user the saved search belongs to
	 * @param query            The search criteria of the saved search
	 * @param searchName       The friendly name of the saved search
	 * @param tag              string meaningful only to caller
	 */
	private CreateSavedSearchTask(final Activity activity, final CredentialSession currentUser, final XmlQuery query, final String searchName, final String tag) {
		super(activity, tag);
		this.principal = currentUser;
		this.query = query;
		this.searchName = searchName;
	}

	@Override
	public String getTaskName() {
		return "CreateSavedSearchApiCallTask";
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public BaseActivityTask<Void, Pair<SavedSearchResponse, XmlQuery>> copyForRetry() {
		// The copy keeps the principal and tag captured at construction rather than reading the
		// registry again.
		return new CreateSavedSearchTask(getActivity(), principal, query, searchName, getInstanceId());
	}

	/**
	 * When a "retryable" error happen, this method define how many times the call will be retried
	 *
	 * @return the number of retries allowed by this task. 0 = no retry at all, 1 => 1 retry etc..
	 */
	@Override
	public int getMaxAttempts() {
		return 1;
	}

}
