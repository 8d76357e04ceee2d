/*
 * Deletes the device-type profiles from the person profile database on a background thread.
 * Database and state errors are only logged, so status stays 0 and the base class reports 0 with a
 * null result to any callback.
 */
package com.ixreto.account.task;

import android.content.Context;

import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

/**
 * This task removes all the Ixreto device contacts.
 */
public class ContactSyncTask extends AsyncTaskBase<Void, Void> {

    private Context context;

    /**
     * Constructor for setting the context.
     */
    public ContactSyncTask(final Context context) {
        this.context = context;

    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        // Declares the one database this task uses, mapped to TRUE; a new map is built on each
        // call.
        Map<String, Boolean> databases = new HashMap<>();
        databases.put("ixretoPersonProfile.db", Boolean.TRUE);
        return databases;
    }

    @Override
    protected Void doInBackground(Object... params) {
        try {
            // delete all the Device type profiles from the database
            PersonProfileDatabase.getInstance(context).deleteDeviceProfiles();
        } catch (SQLiteException e) {
			// All three catch blocks log the same message and fall through to return null, leaving
			// status unchanged.
			logger.errorWithThrowable("Error in deleting Device contacts from Ixreto application." , logTag, e);
        } catch (SQLException e) {
            logger.errorWithThrowable("Error in deleting Device contacts from Ixreto application." , logTag, e);
		} catch (IllegalStateException e) {
            	logger.errorWithThrowable("Error in deleting Device contacts from Ixreto application." , logTag, e);
		}
        return null;
    }

    @Override
    public Entity getAccount() {
        return null;
    }

    @Override
    public String getTaskName() {
        // The base constructor calls this before this class's fields are set, so it has to return
        // a constant; the value also prefixes the instance id.
        return "RemoveDeviceContactsTask";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 1; // we will only try this once
    }
}
