/*
 * Wipes the app's local storage in the background. It first empties the images folder under the
 * files directory, then deletes each database file the context lists. If either step fails, it
 * falls back to deleting the whole app data directory except lib. The result is true when anything
 * was found or the fallback ran. It is false when the task could not start or there was nothing to
 * delete.
 */
package com.ixreto.cleanup.task;

import android.content.Context;

import com.ixreto.android.uem2.application.utils.AppPreferences;
import com.ixreto.account.database.SavedSearchDatabase;
import com.ixreto.cache.search.LiveFolderMapper;
import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.android.uem2.model.account.Entity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Deletes files stored in database folder and tries to delete the whole cache folder
 * in case of trouble deleting individual database files.
 */
public class DeleteIxreToStorageTask extends AsyncTaskBase<Void, Boolean> {

	private AppPreferences resetHelper;
	private Context appContext;
	
	public DeleteIxreToStorageTask(Context appContext, AppPreferences resetHelper) {
		this.appContext = appContext;
		this.resetHelper = resetHelper;
	}
	
	/**
	 * The parent of the cache directory is the app's data directory, so every entry there except
	 * lib is removed, the cache folder included. Each entry's deletion result is ignored, so a
	 * partial wipe goes unreported.
	 */
	private void clearAppData()
	{
		File cache = appContext.getCacheDir();
		File appDir = new File(cache.getParent());
		if(appDir.exists()){
			String[] children = appDir.list();
			for(String s : children){
				// Keep the lib folder
				if (!s.equals("lib")) { 
					deleteRecursively(new File(appDir, s));
				}
			}
		}		
	}
	
	/**
	 * Deletes databases one at a time in databaseList order and returns false at the first file
	 * that will not delete, leaving the later ones in place. An empty list gives true; a null
	 * context gives false.
	 */
	private boolean deleteDatabases()
	{
		if (appContext != null) {
			for (String name : appContext.databaseList()) {
		          File f = appContext.getDatabasePath(name);
		    	  if (!f.delete()) {
		    		logger.error("Cannot delete database: " + name, logTag);
		    		return false;
		    	  }
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Children are deleted before their directory because a directory must be empty to delete.
	 * Stops with false at the first failure without trying the rest, and returns false for null.
	 */
	private static boolean deleteRecursively(File dir) {
	    if (dir != null) {
	        if (dir.isDirectory()) {
	            String[] children = dir.list();
	            for (int i = 0; i < children.length; i++) {
	                boolean success = deleteRecursively(new File(dir, children[i]));
	                if (!success) {
	                    return false;
	                }
	            }
	        }
	        return dir.delete();
	    }
	    return false;
	}
	
	/**
	 * Deletes only the direct entries of files/images, not the folder itself. An entry that is a
	 * non-empty directory fails to delete and ends the loop with false. A missing folder or an
	 * unusable files path counts as success.
	 */
	private boolean deleteImages() {
		if (appContext != null && appContext.getFilesDir() != null &&
			appContext.getFilesDir().getAbsolutePath() != null &&
			appContext.getFilesDir().getAbsolutePath().length() > 0) {
			
			File folder = new File(appContext.getFilesDir().getAbsolutePath() + "/images");
	        if (folder.isDirectory()) {
	            String[] children = folder.list();
	            for (int i = 0; i < children.length; i++) {
	                boolean success = new File(folder, children[i]).delete();
	                if (!success) {
	                    logger.error("image folder/subfolder deletion failed.", logTag);
	                    return false;
	                }
	            }
	        }	
		} else {
			return true; // nothing to delete
		}

		return true;
	}

	/**
	 * True when files/images exists, whether as a folder or a plain file; this alone decides
	 * whether image cleanup runs.
	 */
	private boolean hasImageFolder() {
		if (appContext != null && appContext.getFilesDir() != null &&
			appContext.getFilesDir().getAbsolutePath() != null &&
			appContext.getFilesDir().getAbsolutePath().length() > 0) {
			File folder = new File(appContext.getFilesDir().getAbsolutePath() + "/images");
			return folder.exists();
		}
		return false;
	}

	/**
	 * Returns a new map on each call, with every listed database name mapped to true.
	 */
	@Override
	public Map<String, Boolean> getRequiredDatabases()
	{
		Map<String, Boolean> dbFlags = new HashMap<String, Boolean>();
	    dbFlags.put("ixretoUserAccount.db", true);
	    dbFlags.put("ixretoAccountSetting.db", true);
	    dbFlags.put("mc_body_api18.db", true);
	    dbFlags.put("mc_exchange_folder.db", true);
	    dbFlags.put(LiveFolderMapper.databaseName, true);
	    dbFlags.put("mc_image_api18.db", true);
	    dbFlags.put("ixretoPolicy.db", true);
	    dbFlags.put("ixretoPersonProfile.db", true);
	    dbFlags.put(SavedSearchDatabase.dbName, true);
	    dbFlags.put("mc_smart_tag.db", true);
	    
	    return dbFlags;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		
		// Cancellation or a missing context or preferences ends the task with false before
		// anything is touched.
		if (this.isCancelled()
				|| appContext == null
				|| resetHelper == null) {
			return false;
		}
		
		// Called before any deletion, so it runs even when nothing is later found to delete.
		resetHelper.setBbDynamicsStorage();

        boolean hasImageFolder = hasImageFolder();
        
		if (hasImageFolder ) {
			// A failed image delete skips database cleanup entirely, does the full wipe instead
			// and reports true.
			if (!deleteImages()) {
				clearAppData();
				return true;
			}
		} 
		
		boolean hasDatabaseFiles = appContext.databaseList().length > 0;
		if (hasDatabaseFiles && !deleteDatabases()) {
			logger.error("Database files deletion failed. Now clearing app data. ", logTag);
			clearAppData();
			return true;
		}
		
		// Example: with no images folder and two databases that both delete, this gives false ||
		// true = true. With no images folder and an empty databaseList, it gives false.
		return hasImageFolder || hasDatabaseFiles;
	}

	@Override
	public Entity getAccount() {
		// No account is tied to this cleanup.
		return null;
	}

	@Override
	public String getTaskName() {
		return "DeleteIxreToStorageTask";
	}

	@Override
	public int getMaxAttempts() {
		return 3;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
