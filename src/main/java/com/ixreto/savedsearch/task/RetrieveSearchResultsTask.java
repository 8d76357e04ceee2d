package com.ixreto.savedsearch.task;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.api.service.SavedSearchClient;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.CredentialSession;
import com.ixreto.data.cache.FetchedMessageCache;
import com.ixreto.email.list.SeenMessageTracker;
import com.ixreto.search.criteria.Mailbox;
import com.ixreto.search.criteria.SearchXmlBuilder;
import com.ixreto.search.criteria.XmlQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Task to call Retrieve the search results of a saved search in the server. A query object is
 * expected for this purpose.
 */
public final class RetrieveSearchResultsTask extends BaseActivityTask<Pair<List<EmailSummaryResponse>, Pair<String, Integer>>, Map<String, FetchMessageBatchResponse>> {
	// The search criteria used to search for messages in the current folder or context
	private final XmlQuery query;
	// Passed to the server call, which may update it
	private final String[] searchName = new String[1];

	/**
	 * Used only by getAccount and copyForRetry; doInBackground works with the current registry
	 * pair instead.
	 */
	private final Entity account;

	// Filter duplicate messages out of search results
	protected SeenMessageTracker duplicateFilter = null;

	/**
	 * Creates task object that will be used to call the server
	 *  @param activity         The activity that this task belongs to
	 * @param query            The Search XML as a query object, this is used to search the messages and gets the results
	 * @param searchName       The name of the search
	 */
	public RetrieveSearchResultsTask(final Activity activity, final XmlQuery query, final String searchName,
									 final SeenMessageTracker duplicateFilter) {
		this(activity, AuthRegistry.getInstance().getAccount(), query, searchName, null, duplicateFilter);
	}

	@Override
	public Entity getAccount() {
		return account;
	}

	@Override
	public boolean isBindingRequired() {
		return true;
	}

	@Override
	protected Map<String, FetchMessageBatchResponse> doInBackground(Object... params) {
		Map<String, FetchMessageBatchResponse> messages = new HashMap<>();

		// This pair is read when the task runs, so it may differ from the account captured at
		// construction.
		Pair<Entity, CredentialSession> pair = AuthRegistry.getInstance().getSessionPair();

		String builtQuery = null;
		if (!isCancelled()) {
			if (pair != null && pair.second != null && pair.second.getKey() != null && pair.second.getKey().length() > 0) {
				// An XML query is built only when there is no search name. With a name, builtQuery
				// stays null and the server call relies on the name alone.
				if (searchName[0] == null || searchName[0].length() <= 0) {
					if (query != null) {
						// Force a page size of 25
						query.getMetadata().setPageSize(25);

						// Add the mailbox to the query if it does not already have one.
						// Use the key of the entity, and the key of the credential session
						// only when the entity has none.
						if (!query.getMetadata().hasFilters()) {
							// The query passed in is modified in place, so the caller's object and
							// any retry copy keep this page size and mailbox.
							String mailboxName;
							if (pair.first != null && pair.first.getKey() != null && pair.first.getKey().length() > 0) {
								mailboxName = pair.first.getKey();
							} else {
								mailboxName = pair.second.getKey();
							}
							HashSet<Mailbox> mailboxes = new HashSet<>();
							mailboxes.add(new Mailbox(mailboxName));
							query.getMetadata().setMailboxes(mailboxes);
						}

						try {
							// Serialize the XmlQuery object into builtQuery (String)
							builtQuery = SearchXmlBuilder.toXml(query);
						} catch (final TransformerException e) {
							logger.errorWithThrowable("Failed to serialize XML MUSE search", logTag, e);
							status = 13;
						} catch (final IOException e) {
							logger.errorWithThrowable("Failed to serialize XML MUSE search", logTag, e);
							status = 13;
						} catch (final ParserConfigurationException e) {
							logger.errorWithThrowable("Failed to serialize XML MUSE search", logTag, e);
							status = 13;
						} catch (final IllegalArgumentException e) {
							logger.errorWithThrowable("Failed to serialize XML MUSE search", logTag, e);
							status = 13;
						}
					}
				}
			} else {
				// No usable principal user
				status = 7;
			}
		}

		if (status == 0 && !isCancelled()) {
			List<EmailSummaryResponse> msgs = new ArrayList<>();
			if (pair != null && pair.second != null) {
				final SavedSearchClient serviceAccount = new SavedSearchClient();
				// searchName is passed as an array so the client can replace searchName[0]. The
				// value published below and copied for retry is the one after this call.
				status = serviceAccount.getSearchSummaries(getActivity(), pair.second, builtQuery, searchName, msgs, getInstanceId());
			}

			if (!isCancelled() && status == 0) {
				// Filter out messages that have already been seen
				if (!msgs.isEmpty() && duplicateFilter != null) {
					List<EmailSummaryResponse> nonDupes = new ArrayList<>(msgs.size());
					// Tracking is started and stopped around the loop. If the task is cancelled
					// mid-loop, only the messages checked so far are kept.
					duplicateFilter.startTracking();
					Iterator<EmailSummaryResponse> msgItr = msgs.iterator();
					while (!isCancelled() && msgItr.hasNext()) {
						EmailSummaryResponse msg = msgItr.next();
						if (duplicateFilter.isDuplicate(msg)) {
							logger.debug("Found duplicate message: token=" + msg.getId() + " smash=" + msg.getSmash(), logTag);
						} else {
							nonDupes.add(msg);
						}
					}
					duplicateFilter.stopTracking();
					msgs = nonDupes;
				}

				// The 25 must match the page size forced on the query above.
				Pair<String, Integer> sent = new Pair<>(searchName[0], 25);
				// Summaries are published before any message bodies are fetched.
				publishProgress(new Pair<>(msgs, sent));

				// Collect cached messages and the tokens of the messages still to fetch
				if (!msgs.isEmpty()) {
					final List<String> tokens = new ArrayList<>(msgs.size());

					Iterator<EmailSummaryResponse> msgItr = msgs.iterator();
					while (!isCancelled() && msgItr.hasNext()) {
						EmailSummaryResponse msg = msgItr.next();
						// Cached responses are keyed by smash and id (m token)
						final String cacheKey = msg.getSmash() + msg.getId();
						if (FetchedMessageCache.getInstance().isCached(cacheKey)) {
							FetchMessageBatchResponse m = FetchedMessageCache.getInstance().getCachedResponse(cacheKey);
							if (m != null && m.getId() != null) {
								// Entries are keyed by the cached response's own ID, not by the
								// summary's.
								messages.put(m.getId(), m);
							}
						} else {
							// Add message token to the list of tokens to fetch
							tokens.add(msg.getId());
						}
					}

					// Fetch the remaining messages in bulk
					if (!tokens.isEmpty()) {
						final List<FetchMessageBatchResponse> msgList = new ArrayList<>(tokens.size());
						if (pair != null && pair.second != null) {
							status = AuthManager.getInstance().getSession().newStore().getMailOperations()
									.fetchMessageBatch(getActivity(), pair.second, tokens, msgList, getInstanceId());
						}
						// A non-zero code, or an empty list with code 0, clears the whole map,
						// including the cached messages collected above.
						if (status == 0 && !msgList.isEmpty()) {
							Iterator<FetchMessageBatchResponse> mIt = msgList.iterator();
							while (!isCancelled() && mIt.hasNext()) {
								FetchMessageBatchResponse msg = mIt.next();
								if (msg != null && msg.getId() != null) {
									messages.put(msg.getId(), msg);
								}
							}
						} else {
							messages.clear();
						}
					}
				}
			}
		}
		// Never null; it is empty on error or cancellation.
		return messages;
	}

	/**
	 * Creates task object that will be used to call the server
	 *
	 * @param activity         context in which the application is running
	 * @param selectedAccount  The account the search is run for
	 * @param query            The corresponding search to the filter
	 * @param searchName       The name of the search
	 * @param tag              string meaningful only to caller
	 * @param duplicateFilter  A seen message cache to filter out duplicates
	 */
	private RetrieveSearchResultsTask(final Activity activity, final Entity selectedAccount, final XmlQuery query, final String searchName, final String tag, final SeenMessageTracker duplicateFilter) {
		super(activity, tag);
		this.query = query;
		this.searchName[0] = searchName;
		this.account = selectedAccount;

		this.duplicateFilter = duplicateFilter;
	}

	@Override
	public Map<String, Boolean> getRequiredDatabases() {
		return null;
	}

	@Override
	public String getTaskName() {
		return "RetrieveSearchResultApiCallTask";
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public BaseActivityTask<Pair<List<EmailSummaryResponse>, Pair<String, Integer>>, Map<String, FetchMessageBatchResponse>> copyForRetry() {
		// searchName[0] may already hold the value set by the server call.
		return new RetrieveSearchResultsTask(getActivity(), account, query, searchName[0], getInstanceId(), duplicateFilter);
	}

	@Override
	public boolean shouldRetry() {
		// This task always asks to be retried, up to getMaxRetries times.
		return true;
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
