/*
 * Fetches the bounced or rejected messages of the signed-in account as a background task and
 * returns them keyed by message id. Subclasses only pick the mailbox type through getFolderType
 * and supply a retry copy and a task name. doInBackground resolves the session and account into
 * folderAccount, calls fetchBouncedOrRejected once, publishes the token and then builds the map.
 * Because folderAccount is filled only during doInBackground, getAccount returns null before it
 * runs.
 */
package com.ixreto.api.onhold;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.MessageApi.MailboxType;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthService;
import com.ixreto.auth.CredentialSession;
import com.ixreto.sdk.core.auth.operations.MailOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class BouncedOrRejectedTask extends
		BaseActivityTask<String, LinkedHashMap<String, MessageBouncedRejectedResponse>> {

	/**
	 * One-element array handed to fetchBouncedOrRejected, so the call receives a writable slot;
	 * tokens[0] is read again afterwards for progress and by subclass retry copies.
	 */
	protected final String[] tokens = new String[1];
	/**
	 * Always 0 here and never passed to the fetch call.
	 */
	protected final int pageNumber;

	/**
	 * Pairs the session entity, or null when the account matches it, with the account credentials;
	 * only doInBackground assigns it.
	 */
	protected Pair<Entity, CredentialSession> folderAccount;

	protected BouncedOrRejectedTask(Activity activity, String token, String billKey) {
		super(activity, billKey);

		tokens[0] = token;
		pageNumber = 0;
	}

	@Override
	public final Entity getAccount() {
		// Gives the credential half of the pair, so it stays null until doInBackground has set
		// folderAccount.
		return folderAccount == null ? null : folderAccount.second;
	}

	@Override
	protected final LinkedHashMap<String, MessageBouncedRejectedResponse> doInBackground(Object... params) {
		LinkedHashMap<String, MessageBouncedRejectedResponse> response_ = new LinkedHashMap<String, MessageBouncedRejectedResponse>();

		if (!isCancelled()) {
			AuthService manager_ = AuthManager.getInstance().getSession();

			if (manager_ != null) {

				Entity session_ = manager_.getSession();

				// folderAccount keeps its previous value (null on a fresh task), so the check
				// below also sets status 7.
				if (session_ == null) {
					status = 7;

				} else {

					// The session entity is left out when it is the account itself
					CredentialSession accountT_ = manager_.getAccount();
					if(accountT_ != null && accountT_.matches(session_)){
						folderAccount = new Pair<Entity, CredentialSession>(null, accountT_);
					}else{
						folderAccount = new Pair<Entity, CredentialSession>(session_, accountT_);
					}
				}

				Pair<Entity, CredentialSession> account_ = folderAccount;
				// Missing credentials or a null or empty address skip the fetch; a null accountT_
				// from above ends up here too.
				if (account_ == null || account_.second == null || account_.second.getAddress() == null || folderAccount.second.getAddress().length() <= 0) {
					status = 7;

				} else {
					if (!isCancelled()) {
						if (status == 0) {
							List<MessageBouncedRejectedResponse> entities_ = new ArrayList<MessageBouncedRejectedResponse>();
							// Any Throwable from the store lookup or the fetch is logged and
							// turned into status 24, leaving response_ empty.
							try {
								MailOperations mHandler_ = manager_.newStore().getMailOperations();
								status = mHandler_.fetchBouncedOrRejected(getActivity(), folderAccount, getFolderType(), tokens, entities_
										, getInstanceId());
							} catch (Throwable t_) {
								logger.errorWithThrowable("Failed to retrieve message detail list", logTag, t_);
								status = 24;
							}

							if (status == 0) {
								if (!entities_.isEmpty()) {
									// Progress is published only when the fetch returned at least
									// one entity, using tokens[0] as it stands after the call.
									publishProgress(tokens[0]);
									Iterator<MessageBouncedRejectedResponse> it_ = entities_.iterator();
									// Cancellation stops the loop midway and returns the entries
									// added so far.
									while (!isCancelled() && it_.hasNext()) {
										MessageBouncedRejectedResponse entity_ = it_.next();
										// Entries without an id are skipped; a repeated id
										// replaces the earlier value but keeps its first position
										// in the LinkedHashMap, e.g. ids a, b, a give the order a,
										// b holding the second a's entity.
										if (entity_ != null && entity_.getId() != null) {
											response_.put(entity_.getId(), entity_);
										}
									}
								}

							} else {
								response_.clear();
							}
						}
					}
				}
			}
		}

		return response_;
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
	public final LinkedHashMap<String, Boolean> getRequiredDatabases() {
		return null;
	}

	/**
	 * @return the mailbox type whose messages are retrieved
	 */
	protected abstract MailboxType getFolderType();
}
