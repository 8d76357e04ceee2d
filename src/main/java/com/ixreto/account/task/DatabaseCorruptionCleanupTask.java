/*
 * Closes each cached database instance and then deletes every database file the context lists, as
 * a recovery step after corruption. The close calls run first, so the cached instances give up
 * their files before those files are removed. A failed delete is only logged, and the loop goes on
 * to the next file. A SecurityException from any step ends the whole pass and is logged. The task
 * is tied to no account and returns null.
 */
package com.ixreto.account.task;

import android.content.Context;
import android.util.Log;

import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.account.database.BodyCache;
import com.ixreto.account.database.ExchangeFolderCache;
import com.ixreto.account.database.ExchangeFolderStore;
import com.ixreto.account.database.ImageDatabase;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.account.database.PolicyDatabase;
import com.ixreto.account.database.SavedSearchDatabase;
import com.ixreto.account.database.SmartTagDatabase;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.android.uem2.model.account.Entity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles DB corruption: closes all databases and deletes the database files.
 */
public class DatabaseCorruptionCleanupTask extends AsyncTaskBase<Void, Void> {
	private final Context context;

	public DatabaseCorruptionCleanupTask(Context context) {
		this.context = context;
	}
	@Override
	public Map<String, Boolean> getRequiredDatabases() {
		// Declares the database files this task needs, each mapped to true.
		Map<String, Boolean> mapDbNames = new HashMap<>();
		mapDbNames.put("ixretoAccountSetting.db", true);
		mapDbNames.put("ixretoUserAccount.db", true);
		mapDbNames.put("mc_exchange_folder.db", true);
		mapDbNames.put("ixretoPersonProfile.db", true);
		mapDbNames.put("ixretoPolicy.db", true);
		mapDbNames.put("mc_smart_tag.db", true);
		mapDbNames.put(SavedSearchDatabase.dbName, true);
		mapDbNames.put("ixretoUserAccount.db", true);
		mapDbNames.put("mc_body_api18.db", true);
		mapDbNames.put("mc_image_api18.db", true);
		return mapDbNames;
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			AccountSettingDatabase.closeInstance();
			UserAccountDatabase.closeInstance();
			ExchangeFolderCache.closeInstance();
			ExchangeFolderStore.closeInstance();
			PersonProfileDatabase.closeInstance();
			PolicyDatabase.closeInstance();
			SmartTagDatabase.closeInstance();
			SavedSearchDatabase.closeInstance();
			BodyCache.closeInstance();
			ImageDatabase.closeInstance();
			// databaseList() names every database in the app's private storage, so files beyond
			// the ones closed above are deleted too; getDatabasePath turns each name into its full
			// file.
			String[] array = context.databaseList();
			for (String fileName : array) {
				File file = context.getDatabasePath(fileName);
				// File.delete returns false instead of throwing when a file cannot be removed, so
				// this log line is the only sign of such a failure.
				if (!file.delete()) {
					Log.e("DataBaseCorruption", "File deletion failed");
				}
			}
		} catch (SecurityException se) {
			logger.errorWithThrowable("failed to close and delete corrupted databases",logTag,se);
		}
		return null;
	}

	@Override
	public Entity getAccount() {
		return null;
	}

	@Override
	public String getTaskName() {
		return "DatabaseCorruptionCleanupTask";
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public int getMaxAttempts() {
		return 3;
	}
}
