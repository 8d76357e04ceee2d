/*
 * Resets the local mail tables and then asks a remote client for a full reset; the outcome is
 * delivered later through FullResetCallback. doInBackground resets the image store and recreates
 * or resets the folder, policy, setting, profile, tag and saved-search tables. It then registers
 * the callback and sends the reset with the task's instance id, and status 0 marks that the
 * request went out. Any caught failure sets status 24, and an IllegalStateException can also leave
 * a flag in shared preferences for a later launch. On success the callback forwards the result
 * code and unregisters itself.
 */
package com.ixreto.account.task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Messenger;

import com.ixreto.AppConstants;
import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.account.database.ExchangeFolderCache;
import com.ixreto.account.database.ExchangeFolderStore;
import com.ixreto.account.database.ImageDatabase;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.account.database.PolicyDatabase;
import com.ixreto.account.database.SavedSearchDatabase;
import com.ixreto.account.database.SmartTagDatabase;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.device.DevicePlatform;
import com.ixreto.msa.v3.service.client.ResetClient;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

/**
 * Resets the local databases and asks the service to do a full reset.
 */
public final class FullResetTask extends BaseActivityTask<Void, Void> {
	private ResetClient service;
	private FullResetCallback callback;
	private final Entity account;
	/**
	 * Stays false unless the four-argument constructor sets it, and it matters only on the
	 * IllegalStateException path.
	 */
	private boolean keepOnFailure;
	public FullResetTask(final Activity activity, final Messenger handler, final Entity account) {
		super(activity);
		this.account = account;
		this.service = new ResetClient(handler);
	}

	public FullResetTask(final Activity activity, final Messenger handler, final Entity account, boolean keepOnFailure) {
		super(activity);
		this.account = account;
		this.service = new ResetClient(handler);
		this.keepOnFailure = keepOnFailure;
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
	protected Void doInBackground(Object... params) {
		// The local steps run in this order, and the first one that throws skips the rest,
		// including the remote reset.
		try {
			ImageDatabase.getInstance(getActivity()).reset();
			ExchangeFolderCache.getInstance(getActivity()).recreateTables();
			ExchangeFolderStore.getInstance(getActivity()).recreateTables();
			PolicyDatabase.getInstance(getActivity()).resetTable();
			AccountSettingDatabase.getInstance(getActivity()).resetTable();
			PersonProfileDatabase.getInstance(getActivity()).recreateTable();
			SmartTagDatabase.getInstance(getActivity()).resetTable();
			SavedSearchDatabase.getInstance(getActivity()).recreateTable();
			// Built with the listener current at this moment and registered before reset is
			// called, so a quick reply already has a receiver.
			this.callback = new FullResetCallback(this, this.service, this.listener);
			this.service.addCallback(this.callback);
			this.service.reset(getInstanceId());
			status = 0;
			return null;
		} catch (SQLiteException se) {
			logger.errorWithThrowable("failed to Delete something",logTag,se);
			status = 24;
			return null;
		} catch (SQLException se) {
			logger.errorWithThrowable("failed to Delete something",logTag,se);
			status = 24;
			return null;
		} catch (IllegalStateException ise) {
			logger.errorWithThrowable("failed to Delete something",logTag,ise);
			status = 24;
			// The flag is written only when all three conditions hold: the caller asked for it,
			// the platform is EGood, and the activity is still there to supply SharedPreferences.
			if (keepOnFailure && AppConstants.platform == DevicePlatform.EGood && getActivity() != null) {
				logger.info("Deletion failed, so keeping the information in preference to delete next launch", logTag);
				SharedPreferences ResetDbPref = getActivity().getSharedPreferences("RESET_DATABASE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = ResetDbPref.edit();
				editor.putBoolean("IS_RESETTING_DB_NEEDED", true);
				// commit writes synchronously, so the flag is stored before the task returns.
				editor.commit();
			}
			return null;
		}
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Only a failed run releases the client here. After a request has been sent, the client
		// still needs the callback to report the result.
		if(status != 0)
		{
			release();
			super.onPostExecute(result);
		}
		this.callback = null;
	}
	@Override
	public String getTaskName() {
		return "FullResetTask";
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
	public final BaseActivityTask<Void, Void> copyForRetry() {
		return null;
	}

	@Override
	public boolean isBindingRequired() {
		return false;
	}
	private class FullResetCallback implements ResetClient.ResetCallback {
	    private ResetClient service;
	    private TaskCallback2<Void, Void> listener;
	    private FullResetTask task;
	    @Override
	    public void onResult(int resultCode) {
	        // Unregisters itself from the client before anything else. It then forwards only when
	        // the task was not cancelled and a listener exists, and it drops its references in
	        // every branch.
	        if (null != this.service) {
	            this.service.removeCallback(this);
	            this.service = null;
	        }	
	        if (!this.task.isCancelled()) {
	            if (null != this.listener) {
	                this.task = null;
	                // Forwards the code passed to this method.
	                this.listener.onResult(resultCode, null);
	            } else {
	                this.task = null;
	            }
	        } else {
	            this.task = null;
	        }
	        this.listener = null;
	    }
	
	    private FullResetCallback(FullResetTask task, ResetClient service, TaskCallback2<Void, Void> listener){
	        this.task = task;
	        this.service = service;
	        this.listener = listener;
	    }
	}	
}
