/*
 * Runs a two-stage mailbox fetch in the background. It first lists message summaries for the
 * mailbox type the subclass chooses, optionally drops those a shared SeenMessageTracker reports as
 * already seen, and publishes that list. It then fills a map from message id to full details,
 * taking them from FetchedMessageCache when present and from one batch request for the rest.
 * folderAccount is resolved from the current session during doInBackground and read afterwards by
 * getAccount.
 */
package com.ixreto.api.onhold;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.MessageApi.MailboxType;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthService;
import com.ixreto.auth.CredentialSession;
import com.ixreto.sdk.core.auth.operations.MailOperations;
import com.ixreto.data.cache.FetchedMessageCache;
import com.ixreto.email.list.SeenMessageTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class EmailSummaryTask extends BaseActivityTask<
		Pair<List<EmailSummaryResponse>, Pair<String, Integer>>, Map<String, FetchMessageBatchResponse>> {

	/**
	 * One-element array passed to fetchEmailSummaries as a writable slot; tokens[0] is published
	 * with progress after that call.
	 */
	protected final String[] tokens = new String[1];
	/**
	 * When null, no duplicate filtering is done; retry copies share the same tracker instance.
	 */
	protected SeenMessageTracker duplicateFilter = null;
	/**
	 * Always 0 here and sent to fetchEmailSummaries as the page.
	 */
	protected final int pageNumber;

	protected Pair<Entity, CredentialSession> folderAccount;

	protected EmailSummaryTask(Activity activity, String token, String billKey, SeenMessageTracker duplicateFilter) {
		super(activity, billKey);

		tokens[0] = token;
		pageNumber = 0;
		this.duplicateFilter = duplicateFilter;
	}

	@Override
	public final Entity getAccount() {
		return folderAccount == null ? null : folderAccount.second;
	}

	@Override
	protected final Map<String, FetchMessageBatchResponse> doInBackground(Object... data) {
		Map<String, FetchMessageBatchResponse> result_ = new HashMap<String, FetchMessageBatchResponse>();

		if (!isCancelled()) {
			AuthService manager_ = AuthManager.getInstance().getSession();

			if (manager_ != null) {

				Entity session_ = manager_.getSession();

				// folderAccount keeps its previous value (null on a fresh task), so the check
				// below sets status 7 as well.
				if (session_ == null) {
					status = 7;
				} else {

					CredentialSession accountT_ = manager_.getAccount();

					// The session entity is left out when it is the account itself
					if(accountT_ != null){
						if(accountT_.matches(session_)){
							folderAccount = new Pair<Entity, CredentialSession>(null, accountT_);
						}else{
							folderAccount = new Pair<Entity, CredentialSession>(session_, accountT_);
						}
					}
				}

				Pair<Entity, CredentialSession> account_ = folderAccount;
				if (account_ == null || account_.second == null
						|| account_.second.getAddress() == null
						|| folderAccount.second.getAddress().length() <= 0) {
					status = 7;

				} else {

					List<EmailSummaryResponse> entities_ = new ArrayList<EmailSummaryResponse>();
					// No try block surrounds the store lookup or this call, so their exceptions
					// propagate out of doInBackground.
					MailOperations mHandler_ = manager_.newStore().getMailOperations();
					status = mHandler_.fetchEmailSummaries(getActivity(), folderAccount,
							getFolderType(), tokens, pageNumber, entities_, getInstanceId());

					if (!isCancelled()) {
						if (status == 0) {

							if(entities_.isEmpty() == false && duplicateFilter != null){

								// Drop messages the tracker reports as already seen
								List<EmailSummaryResponse> dedupList = new ArrayList<EmailSummaryResponse>(entities_.size());
								// startTracking and stopTracking bracket the isDuplicate checks;
								// if the task is cancelled midway, only the entries checked so far
								// reach dedupList, and that partial list is what gets published.
								duplicateFilter.startTracking();
								Iterator< EmailSummaryResponse > listIter = entities_.iterator();
								while (!isCancelled() && listIter.hasNext()) {
									final EmailSummaryResponse response = listIter.next();
									if (duplicateFilter.isDuplicate(response)) {
										this.logger.debug("Found duplicate message: token=" + response.getId()
												+ " smash=" + response.getSmash(), logTag);
										continue;
									}

									dedupList.add(response);
								}
								duplicateFilter.stopTracking();

								entities_ = dedupList;
							}

							// Progress pairs the current tokens[0] with the fixed value 25 and is
							// published even when the filtered list is empty.
							Pair<String, Integer> progress_ = new Pair<String, Integer>(tokens[0], 25);
							publishProgress(new Pair<List<EmailSummaryResponse>, Pair<String, Integer>>(entities_, progress_));

							if (!entities_.isEmpty()) {

								List<String> uncachedIds_ = new ArrayList<String>();
								Iterator<EmailSummaryResponse> it_ = entities_.iterator();

								// Cached message details are used directly, the rest are fetched
								while (!isCancelled() && it_.hasNext()) {
									EmailSummaryResponse entity_ = it_.next();
									// The cache key joins smash and id as strings, e.g. smash s1
									// and id 42 give s142.
									String key_ = entity_.getSmash() + entity_.getId();
									if (FetchedMessageCache.getInstance().isCached(key_)) {
										// A cached hit is stored under the cached response's own
										// id; a null response or id is dropped and not fetched
										// again.
										FetchMessageBatchResponse response_ = FetchedMessageCache.getInstance().getCachedResponse(key_);
										if (response_ != null && response_.getId() != null) {
											result_.put(response_.getId(), response_);
										}

									} else {
										uncachedIds_.add(entity_.getId());
									}
								}

								// All uncached ids go in a single batch request made with the
								// account credentials.
								if (!uncachedIds_.isEmpty()) {

									List<FetchMessageBatchResponse> batch_ = new ArrayList<FetchMessageBatchResponse>(uncachedIds_.size());
									status = mHandler_.fetchMessageBatch(getActivity(), folderAccount.second, uncachedIds_,
											batch_, getInstanceId());

									if (status == 0) {
										if (!batch_.isEmpty()) {
											Iterator<FetchMessageBatchResponse> batchIt_ = batch_.iterator();

											while (!isCancelled() && batchIt_.hasNext()) {
												FetchMessageBatchResponse res_ = batchIt_.next();

												if (res_ != null && res_.getId() != null) {
													result_.put(res_.getId(), res_);
												}
											}
										}

									} else {
										// A failed batch empties the whole result, cached hits
										// included, so a failure returns an empty map rather than
										// only the cached part.
										result_.clear();
									}
								}
							}

						}
					}
				}
			}

		}

		return result_;
	}

	@Override
	public final int getPriority() {
		return 0;
	}

	@Override
	public final int getMaxAttempts() {
		return 1;
	}

	@Override
	public final boolean isBindingRequired() {
		return true;
	}

	@Override
	public final Map<String, Boolean> getRequiredDatabases() {
		return null;
	}

	/**
	 * @return the mailbox type whose messages are retrieved
	 */
	protected abstract MailboxType getFolderType();
}
