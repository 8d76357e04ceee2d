/*
 * Lists the messages of an Exchange folder page in the background and returns their full details
 * keyed by message id. doInBackground resolves the session and account into a local pair and
 * fetches the folder messages for token and pageNumber. It publishes that list, then takes details
 * from FetchedMessageCache or from one batch request. The account reported by getAccount is fixed
 * at construction from AuthRegistry and is not the pair used for the fetch.
 */
package com.ixreto.api.onhold;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersMessagesResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthService;
import com.ixreto.auth.CredentialSession;
import com.ixreto.sdk.core.auth.operations.MailOperations;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.data.cache.FetchedMessageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ExchangeFolderMessageListTask extends
		BaseActivityTask<List<ExchangeFoldersMessagesResponse>, Map<String, FetchMessageBatchResponse>> {

	/**
	 * Token and page are passed unchanged to fetchFolderMessages and copied into retry tasks.
	 */
	protected final String token;
	protected final int pageNumber;

	/**
	 * Taken from AuthRegistry when the public constructor runs; copyForRetry carries it over
	 * instead of reading the registry again.
	 */
	private final Entity folder;


	public ExchangeFolderMessageListTask(Activity activity, String token, int pageNum) {
		// billKey is null for tasks built here; only retry copies pass an instance id.
		this(activity, AuthRegistry.getInstance().getAccount(), token, pageNum, null);
	}

	@Override
	public final Entity getAccount() {
		return folder;
	}

	@Override
	protected Map<String, FetchMessageBatchResponse> doInBackground(Object... params) {

		Map<String, FetchMessageBatchResponse> result_ = new HashMap<String, FetchMessageBatchResponse>();
		if (!isCancelled()) {

			AuthService manager_ = AuthManager.getInstance().getSession();

			if (manager_ != null) {

				Entity session_ = manager_.getSession();
				// Stays null when there is no session entity, so the check below sets status 7
				// again.
				Pair<Entity, CredentialSession> account_ = null;

				if (session_ == null) {
					status = 7;

				} else {

					// The session entity is left out when it is the account itself
					CredentialSession accountT_ = manager_.getAccount();
					if(accountT_ != null && accountT_.matches(session_)){
						account_ = new Pair<Entity, CredentialSession>(null, accountT_);
					}else{
						// When accountT_ is null this pair holds no credentials, which the check
						// below rejects.
						account_ = new Pair<Entity, CredentialSession>(session_, accountT_);
					}
				}

				// Missing credentials or a null or empty address skip the fetch entirely.
				if (account_ == null || account_.second == null || account_.second.getAddress() == null || account_.second.getAddress().length() <= 0) {
					status = 7;

				} else {
					List<ExchangeFoldersMessagesResponse> entities_ = new ArrayList<ExchangeFoldersMessagesResponse>();

					MailOperations mHandler_ = manager_.newStore().getMailOperations();

					status = mHandler_.fetchFolderMessages(getActivity(),
							account_, token, pageNumber, entities_, getInstanceId());
					if(!isCancelled() && status == 0) {
						// The folder listing is published before details are gathered, even when
						// it is empty.
						publishProgress(entities_);
						if (!entities_.isEmpty()) {

							List<String> uncachedIds_ = new ArrayList<String>(entities_.size());
							Iterator<ExchangeFoldersMessagesResponse> it_ = entities_.iterator();

							// Cached message details are used directly, the rest are fetched
							while (!isCancelled() && it_.hasNext()) {
								ExchangeFoldersMessagesResponse entity_ = it_.next();
								// The cache key is smash followed by id, e.g. s1 and 42 give s142;
								// hits are stored under the cached response's own id.
								String key_ = entity_.getSmash() + entity_.getId();
								if (FetchedMessageCache.getInstance().isCached(key_)) {
									FetchMessageBatchResponse response_ = FetchedMessageCache.getInstance().getCachedResponse(key_);
									if (response_ != null && response_.getId() != null) {
										result_.put(response_.getId(), response_);
									}

								} else {
									uncachedIds_.add(entity_.getId());
								}
							}

							if (!uncachedIds_.isEmpty()) {
								List<FetchMessageBatchResponse> batch_ = new ArrayList<FetchMessageBatchResponse>(uncachedIds_.size());
								status = mHandler_.fetchMessageBatch(getActivity(), account_.second, uncachedIds_,
										batch_, getInstanceId());

								// The else branch runs both for a nonzero status and for a
								// successful but empty batch, and either one clears result_,
								// including entries found in the cache.
								if (status == 0 && !batch_.isEmpty()) {
									Iterator<FetchMessageBatchResponse> batchIt_ = batch_.iterator();

									while (!isCancelled() && batchIt_.hasNext()) {
										FetchMessageBatchResponse res_ = batchIt_.next();

										if (res_ != null && res_.getId() != null) {
											result_.put(res_.getId(), res_);
										}
									}

								} else {
									result_.clear();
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

	private ExchangeFolderMessageListTask(Activity activity, Entity folder, String token, int pageNum, String billKey) {
		super(activity, billKey);

		this.token = token;
		pageNumber = pageNum;
		this.folder = folder;
	}

	@Override
	public final boolean isBindingRequired() {
		return true;
	}

	@Override
	public final BaseActivityTask<List<ExchangeFoldersMessagesResponse>, Map<String, FetchMessageBatchResponse>> copyForRetry() {
		return new ExchangeFolderMessageListTask(getActivity(), folder, token, pageNumber, getInstanceId());
	}

	@Override
	public final Map<String, Boolean> getRequiredDatabases() {
		return null;
	}

	@Override
	public String getTaskName() {
		return "RetrieveExchangeFolderMessageListApiCallTask";
	}
}
