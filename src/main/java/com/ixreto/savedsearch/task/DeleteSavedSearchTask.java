package com.ixreto.savedsearch.task;

import android.app.Activity;

import com.ixreto.account.database.SavedSearchDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.api.service.SavedSearchClient;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

/**
 * Task to call delete a SavedSearch in the server. It expects the SavedSearch ID for this
 * purpose. When delete is successful, the corresponding record is removed from the database
 */
public final class DeleteSavedSearchTask extends BaseActivityTask<Void, String> {
	// The ID of the saved search to be deleted
	private final String searchId;

	// The current logged in principal user
	private final CredentialSession principal;

	/**
	 * Creates the task for the current principal user and the given SavedSearch ID.
	 */
	public DeleteSavedSearchTask(final Activity activity, final String searchID) {
		// The principal is read once here, so retries delete on behalf of the same user even if
		// the current user changes.
		this(activity, AuthRegistry.getInstance().getAccount(), searchID, null);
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
	protected String doInBackground(final Object... params) {
		if (!isCancelled()) {
			if (principal != null && principal.getKey() != null && principal.getKey().length() > 0) {
				// A null or empty ID sets code 13 without any server call.
				if (searchId != null && searchId.length() > 0) {
					final SavedSearchClient accountApi = new SavedSearchClient();
					// Pass the SavedSearch ID to the server
					status = accountApi.deleteSavedSearch(getActivity(), principal, searchId, getInstanceId());

					// If the delete succeeds, remove it from the database
					if (status == 0) {
						// The local record is removed only after the server delete succeeded.
						// Database errors are only logged and leave resultCode at 0, so the local
						// row can outlive the server record.
						try {
							SavedSearchDatabase.getInstance(getActivity()).deleteSearch(principal, searchId);
						} catch (SQLiteException e) {
							logger.errorWithThrowable("Failed to remove the SavedSearch from the database for this account " + principal.getKey(), logTag, e);
						} catch (SQLException e) {
							logger.errorWithThrowable("Failed to remove the SavedSearch from the database for this account " + principal.getKey(), logTag, e);
						} catch (IllegalStateException e) {
							logger.errorWithThrowable("Failed to remove the SavedSearch from the database for this account " + principal.getKey(), logTag, e);
						}
					}
				} else {
					// Missing SavedSearch ID
					status = 13;
				}
			} else {
				// No usable principal user
				status = 7;
				logger.warn("failed to get current principal user", logTag + " - doInBackground");
			}
		}
		// The ID is returned in every case, including cancellation and failure, so callers must
		// check resultCode to tell success apart.
		return searchId;
	}

	/**
	 * Creates task object that will be used to call the server
	 *
	 * @param activity         context in which the application is running
	 * @param currentUser      The principal user the saved search belongs to
	 * @param searchId         The SavedSearch ID of the Saved Search to be deleted
	 * @param tag              string meaningful only to caller
	 */
	private DeleteSavedSearchTask(final Activity activity, final CredentialSession currentUser, final String searchId, final String tag) {
		super(activity, tag);
		this.searchId = searchId;
		this.principal = currentUser;
	}

	@Override
	public String getTaskName() {
		return "DeleteSavedSearchApiCallTask";
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public BaseActivityTask<Void, String> copyForRetry() {
		// The copy reuses the captured principal, ID and tag.
		return new DeleteSavedSearchTask(getActivity(), principal, searchId, getInstanceId());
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
