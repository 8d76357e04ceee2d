/*
 * Copies the device's email contacts into the person profile database, then returns the account's
 * stored contacts followed by the stored device contacts. doInBackground does this only when the
 * "ALL" account settings have sync_with_local_contacts set to "1"; otherwise it returns the
 * contacts field untouched, which is null. Rows are written inside database transactions that are
 * committed every batchSize stored rows. The finally block ends any open transaction and closes
 * the cursor before loading the merged list. The status field carries failures: 24 for a storage
 * error, 7 when no account is active, 8 when loading fails.
 */
package com.ixreto.android.uem2.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

public class CopyDeviceContactListTask extends AsyncTaskBase<Void, List<MessageInfo>> {
    /**
     * Columns read from the email data rows; in the email data kind, data1 holds the address, and
     * the column indexes below are looked up by these same names.
     */
    private static final String[] PROJECTION = {
        "display_name",
        "data1"
    };
    /**
     * Number of stored rows per committed transaction; rows from earlier batches stay committed if
     * a later batch fails.
     */
    private static int            batchSize = 50;

    private final Context         context;
    private final Entity dataStore;
    /**
     * Result of the run; assigned only after both load calls succeed, so it stays null when sync
     * is off or loading throws.
     */
    private List<MessageInfo> contacts;


    //-----------------------------------------------------------------------------
    public CopyDeviceContactListTask( final Context context) {
      super();

      this.context   = context;
      // Account captured at construction and reported by getAccount; doInBackground reads the
      // account again after copying and loads contacts for that one.
      this.dataStore = store.getAccount();
    }  // CopyDeviceContactListTask


    //-----------------------------------------------------------------------------
    @Override
    public Entity getAccount() {       return dataStore;  }


    //-----------------------------------------------------------------------------
    @Override
    public String getTaskName() { return "CopyDeviceContactListTask"; }


    //-----------------------------------------------------------------------------
    @Override
    public int getPriority() { return 0; }


    //-----------------------------------------------------------------------------
    @Override
    public int getMaxAttempts() { return 1; }


    //-----------------------------------------------------------------------------
    @Override
    public Map<String, Boolean> getRequiredDatabases() {
      // Declares the person profile database, which both the copy and the load use.
      final Map<String, Boolean> items = new HashMap<String, Boolean>();
      items.put( "ixretoPersonProfile.db", true);

      return items;
    }  // getRequiredDatabases


    //-----------------------------------------------------------------------------
    @Override
    protected List<MessageInfo> doInBackground( final Object ... params) {
      final AccountSettings settings = ( AccountSettings)store.getAccountSettings().get( "ALL");

      // Only the exact string "1" enables the copy; missing settings or any other value skip
      // straight to returning contacts.
      if( null != settings && "1".equals( settings.getString( "sync_with_local_contacts"))) {
        PersonProfileDatabase handle  = null;
        Cursor                cursor  = null;
        int numberProcessed = 0;


          try {
            // ************************************
            // retrieve list of known contacts from device api
            handle = PersonProfileDatabase.getInstance( context);
            // One transaction is open from here on; the batch commit below closes and reopens it,
            // and the finally block ends whichever one is open.
            handle.beginTransaction();
            cursor = context.getContentResolver().query( ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, null, null, null);
            if( null != cursor) {
              int    iDisplayName = cursor.getColumnIndex( "display_name");
              int    iEmailName   = cursor.getColumnIndex( "data1");
              String displayName;
              String emailName;

              OUTER_LOOP:
              for( ; ; ) {
                // Reset for each batch; it counts stored rows only, so rows skipped for an empty
                // name or address do not advance a batch.
                numberProcessed = 0;
                // Cancellation ends the scan but not the transaction: the rows of the current
                // batch are still committed by markTransactionSuccessful after the loop.
                while( cursor.moveToNext() && !isCancelled()) {
                  displayName = cursor.getString( iDisplayName);
                  emailName   = cursor.getString( iEmailName);
                  //  condition also for display and email name
                  if( null != emailName && 0 < emailName.length() &&
                      null != displayName && 0 < displayName.length()) {
                    // The address goes into the sender and the display name into the recipient of
                    // the stored item.
                    MessageInfo item = new MessageInfo();
                    item.setSender( emailName);
                    item.setRecipient( displayName);
                    handle.storeProfile( item, null, "DeviceProfile");

                    //  commit the transaction after each batch of stored contacts
                    if( ++numberProcessed == batchSize) {
                      handle.markTransactionSuccessful();
                      handle.endTransactionSafely();
                      handle.beginTransaction();
                      // Restarts the outer loop only to reset the counter; the cursor keeps its
                      // position, so the scan resumes at the next row. Example: 120 stored rows
                      // commit after 50 and 100, and the last 20 are committed after the loop.
                      continue OUTER_LOOP;
                    }
                  }
                }
                // Reached only when the cursor is exhausted or the task is cancelled.
                break;
              }
            }  // if


            handle.markTransactionSuccessful();
          }
          catch( final SQLiteException exception) {
              logger.errorWithThrowable("SQLiteException: Failed to copy device contact list", logTag, exception);
            // A storage failure sets 24 but the finally block still loads contacts, so a list can
            // be returned together with that status.
            status = 24;
          }
          catch( final IllegalStateException ex) {
              logger.errorWithThrowable("IllegalStateException: Failed to copy device contact list", logTag, ex);
            status = 24;
          }
          finally {
            if( null != handle)
              handle.endTransactionSafely();
            if( null != cursor)
              cursor.close();

            // *************************
            // load the contact list only if an account is active
            final Entity dataStore = store.getAccount();
            // With no active account nothing is loaded and contacts keeps whatever it held before.
            if( null == dataStore)
              status = 7;
            else if( null != handle) {
              final List<MessageInfo> allContacts = new ArrayList<>();
              List<MessageInfo> accountContacts = new ArrayList<>();
              List<MessageInfo> deviceContacts = new ArrayList<>();
              try {
                // Account contacts are loaded first and come first in the merged list; device
                // contacts are not loaded if the task is cancelled by then.
                handle.loadAccountContacts( dataStore, accountContacts);
                if( !isCancelled())
                  handle.loadDeviceContacts( deviceContacts);

                for( final MessageInfo item : accountContacts) {
                  if( isCancelled())
                    break;
                  allContacts.add( item);
                }

                for( final MessageInfo item : deviceContacts) {
                  if( isCancelled())
                    break;
                  allContacts.add( item);
                }
                // A cancellation during merging still publishes the partial list.
                contacts =  allContacts;
              }
              catch( final IllegalStateException exceptionLoad) {
                logger.errorWithThrowable("Failed to load contacts for account " + dataStore.getKey(), logTag, exceptionLoad);
                status = 8;
              }
            }
          }
      }
      return contacts;
}

}  // class CopyDeviceContactListTask
