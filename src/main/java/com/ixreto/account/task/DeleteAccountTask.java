/*
 * Removes an account's local data from several databases and then asks a remote client to delete
 * the account. The final result arrives later through a callback. doInBackground clears the local
 * tables, registers a DeleteAccountCallback on the client and sends the request; status 0 marks
 * that the request went out. onPostExecute finishes the task itself only on failure. On success
 * the callback forwards the client's result to the task's listener and unregisters itself. release
 * detaches the callback from the client when the task is torn down before that happens.
 */
package com.ixreto.account.task;

import android.app.Activity;
import android.os.Messenger;

import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.account.database.ExchangeFolderCache;
import com.ixreto.account.database.ExchangeFolderStore;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.account.database.PolicyDatabase;
import com.ixreto.account.database.SavedSearchDatabase;
import com.ixreto.account.database.SmartTagDatabase;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.msa.v3.service.client.DeleteAccountClient;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

/**
 * Deletes an account, actively removing all of the data that is tied to that account.
 */
public final class DeleteAccountTask extends BaseActivityTask<Void, Entity> {
	/**
	 * Set to null by release, so the null checks there keep a second release from touching it.
	 */
	private DeleteAccountClient service;
	private final Entity account;
	private DeleteAccountCallback callback;
	
	public DeleteAccountTask(final Activity activity, final Messenger handler, final Entity account) {
		super(activity);
		this.account = account;
		this.service = new DeleteAccountClient(handler);
	}

	@Override
	public Map<String, Boolean> getRequiredDatabases() {
		Map<String, Boolean> mapDbNames = new HashMap<>();
		mapDbNames.put("mc_exchange_folder.db", true);
		mapDbNames.put("ixretoPolicy.db", true);
		mapDbNames.put("ixretoAccountSetting.db", true);
		mapDbNames.put("ixretoPersonProfile.db", true);
		mapDbNames.put("mc_smart_tag.db", true);
		mapDbNames.put(SavedSearchDatabase.dbName, true);
		return mapDbNames;
	}

	@Override
	public Entity getAccount() {
		return account;
	}
	
	@Override
	protected void release() {
		if(null != service) {
			if(null != callback)
				service.removeCallback(callback);
			service = null;
		}
		callback = null;
	}	
	@Override
	protected Entity doInBackground(Object... params) {
		Entity mailAccount = account;
		// A TokenSession is refused like a missing account: status becomes 7 and no table is
		// touched.
		if(null == mailAccount || mailAccount instanceof TokenSession) {
			status = 7;
			return null;
		}
		try {
			// Local rows are deleted before the remote call. If any delete throws, the remote
			// request is never sent and the catch path runs instead.
			ExchangeFolderCache.getInstance(getActivity()).deleteFolders(mailAccount);
			ExchangeFolderStore.getInstance(getActivity()).deleteByUser(mailAccount);
			SmartTagDatabase.getInstance(getActivity()).deleteAccountTags(mailAccount);
			SavedSearchDatabase.getInstance(getActivity()).deleteSearchesForOwner(mailAccount);
			PolicyDatabase.getInstance(getActivity()).deletePolicy(mailAccount);
			AccountSettingDatabase.getInstance(getActivity()).deleteSettings(mailAccount);
			PersonProfileDatabase.getInstance(getActivity()).deleteProfile(mailAccount, true);
			// The callback captures the listener as it is at this moment. It is registered before
			// deleteAccount is called, so a reply cannot arrive with nobody listening.
			this.callback = new DeleteAccountCallback(this, this.service, this.listener);
			this.service.addCallback(this.callback);
			this.service.deleteAccount(mailAccount, getInstanceId());
			status = 0;
			return null;
		} catch (SQLiteException se) {
			logger.errorWithThrowable("failed to Delete account " + mailAccount.getKey(),logTag,se);
		} catch (SQLException se) {
			logger.errorWithThrowable("failed to Delete account " + mailAccount.getKey(),logTag,se);
		} catch (IllegalStateException ise) {
			logger.errorWithThrowable("failed to Delete account " + mailAccount.getKey(),logTag,ise);
		}
		// Reached only from the catch blocks; the account's last sync time is then reset to 0
		// through the MailAccount cast.
		status = 24;
		((MailAccount)mailAccount).setLastSync(0);
		return null;
	}
	@Override
	protected void onPostExecute(Entity result) {
		// On success the result comes later through DeleteAccountCallback. So the base completion
		// and release are skipped here, and the client keeps the callback registered.
		if(status != 0)
		{
			super.onPostExecute(result);
			release();
		}
		this.callback = null;
	}
	@Override
	public String getTaskName() {
		return "DeleteAccountTask";
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public int getMaxAttempts() {
		return 2;
	}
	@Override
	public final BaseActivityTask<Void, Entity> copyForRetry() {
		return null;
	}

	@Override
	public boolean isBindingRequired() {
		return false;
	}
	private class DeleteAccountCallback implements DeleteAccountClient.DeleteAccountCallback {
	    private DeleteAccountClient service;
	    private TaskCallback2<Void, Entity> listener;
	    private DeleteAccountTask task;
	    @Override
	    public void onResult(int resultCode, Entity result) {
	        // Unregisters first, so the client stops sending to this callback once a result has
	        // arrived.
	        if (null != this.service) {
	            this.service.removeCallback(this);
	            this.service = null;
	        }	
	        if (!this.task.isCancelled()) {
	            if (null != this.listener) {
	                // The task reference is dropped in every branch, so the callback no longer
	                // holds the task. The listener is told only when the task was not cancelled.
	                this.task = null;
	                this.listener.onResult(resultCode, result);
	            } else {
	                this.task = null;
	            }
	        } else {
	            this.task = null;
	        }
	        this.listener = null;
	    }
	    private DeleteAccountCallback(DeleteAccountTask task, DeleteAccountClient service, TaskCallback2<Void, Entity> listener){
	        this.task = task;
	        this.service = service;
	        this.listener = listener;
	    }
	}	
}
