/*
 * Loads an account's contacts by handing this task, as a ResultListener, to
 * PersonProfileDatabase.syncContacts. It turns each batch of items into a progress update.
 * onItemsLoaded keeps one entry per lower-case sender and publishes the ordered sender list
 * together with the sender map. A cancel stops both the loop and the publish.
 */
package com.ixreto.account.task;

import android.content.Context;
import android.util.Pair;

import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.cache.search.CacheKeys.ResultListener;
import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

/**
 * Loads the list of contacts for the account provided on construction.
 * Contacts are keyed by lower-case sender; duplicates replace an earlier entry only when it is read.
 */
public class LoadAccountContactListTask extends AsyncTaskBase<Pair<List<String>, Map<String, MessageInfo>>, Void> implements ResultListener {
	private final Entity account;
	private Context context;
	
	@Override
	public void onItemsLoaded(List<MessageInfo> items) {
		// A null or empty batch publishes nothing.
		if(null == items || items.isEmpty())
			return;
		List<String> contactList = new ArrayList<>(items.size());
		Map<String, MessageInfo> map = new HashMap<>(items.size());
		for(MessageInfo info : items) {
			if (isCancelled()) {
				break;
			}
			// Entries without a sender are skipped, since the sender is the map key.
			if (null == info || null == info.getSender() || info.getSender().length() <= 0) {
				continue;
			}
			// Example: "Bob@Host" unread, then "bob@host". The list keeps only "Bob@Host" and the
			// map keeps the first entry. Had the first entry been read, the second would replace
			// it in the map, while the list would still show the first spelling.
			MessageInfo oldInfo = map.get(info.getSender().toLowerCase());
			if (null != oldInfo && null != oldInfo.getSender() && oldInfo.getSender().length() > 0) {
				if (oldInfo.isRead()) {
					map.put(info.getSender().toLowerCase(), info);
				}
			} else {
				contactList.add(info.getSender());
				map.put(info.getSender().toLowerCase(), info);
			}
		}
		// After a cancel during the loop, the partial batch is dropped instead of published.
		if(!isCancelled())
			publishProgress(new Pair<List<String>, Map<String,MessageInfo>>(contactList, map));
	}
	@Override
	public boolean hasData() {
		// Reports that data is wanted for as long as the task has not been cancelled.
		return !isCancelled();
	}
	public LoadAccountContactListTask(final Context context, final Entity account) {
		this.context = context;
		this.account = account;
	}

	@Override
	public Map<String, Boolean> getRequiredDatabases() {
		Map<String, Boolean> mapDbNames = new HashMap<>();
		mapDbNames.put("ixretoPersonProfile.db", true);
		return mapDbNames;
	}

	@Override
	public Entity getAccount() {
		return account;
	}

	@Override
	protected Void doInBackground(Object... params) {
		if (!isCancelled()) {
			Entity account = this.account;
			// A missing account sets status 7 and never reaches the database.
			if (null == account) {
				status = 7;
				return null;
			}			
			
			try {
				PersonProfileDatabase database = PersonProfileDatabase.getInstance(this.context);
				database.syncContacts(account, this);
			} catch (SQLiteException se) {
				logger.errorWithThrowable("Failed to load contacts for account " +
						account.getKey(),logTag,se);
				status = 8;
			} catch (IllegalStateException ise) {
				logger.errorWithThrowable("Failed to load contacts for account " +
						account.getKey(),logTag,ise);
				status = 8;
			}
		}
		return null;
	}

	@Override
	public String getTaskName() {
		return "LoadAccountContactListAsyncTask";
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public int getMaxAttempts() {
		return 1;
	}

	@Override
	public int getCount() {
		return 25;
	}
}
