/*
 * Downloads the account's most used contacts from the remote API and replaces the account's stored
 * contacts in the person profile database with them. doInBackground fetches first and touches the
 * database only when the fetch returns 0, the task is not cancelled and the list is non-empty. The
 * old rows are deleted and the new ones written inside transactions committed every batchSize
 * rows. Storage failures are logged and set status 24. The public constructor starts a fresh task
 * for the registry's account, while copyForRetry reuses the account and instance id, which the
 * base class treats as a retry.
 */
package com.ixreto.android.uem2.dialogs;

import android.app.Activity;

import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.RemoteApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

//=============================================================================
//
//  C L A S S   R e t r i e v e A c c o u n t C o n t a c t L i s t T a s k
//
//=============================================================================
public final class RetrieveAccountContactListTask extends BaseActivityTask<Void, Void> {
   /**
    * Stored rows per committed transaction.
    */
   private static int batchSize = 50;

   private final CredentialSession account;


   //-----------------------------------------------------------------------------
   public RetrieveAccountContactListTask( Activity activity) {
     // A null task id leaves the base class in its initial state, where an expired binding is
     // refreshed once.
     this( activity, AuthRegistry.getInstance().getAccount(), null);
  }  // RetrieveAccountContactListTask


  //-----------------------------------------------------------------------------
  private RetrieveAccountContactListTask( Activity activity, CredentialSession account, String taskId) {
    super( activity, taskId);
    this.account  = account;
  }  // RetrieveAccountContactListTask


  //-----------------------------------------------------------------------------
    @Override
    public String getTaskName() { return "RetrieveAccountContactListTask"; }


    //-----------------------------------------------------------------------------
    @Override
    public int getPriority() { return 0; }


    //-----------------------------------------------------------------------------
    @Override
    public int getMaxAttempts() { return 1; }


    //-----------------------------------------------------------------------------
    @Override
    public boolean isBindingRequired() { return true; }


    //-----------------------------------------------------------------------------
    @Override
    public Entity getAccount() { return account; }


    //-----------------------------------------------------------------------------
    @Override
    public Map<String, Boolean> getRequiredDatabases() {
      final Map<String, Boolean> items = new HashMap<>();
      items.put( "ixretoPersonProfile.db", true);

      return items;
    }  // getRequiredDatabases


  //-----------------------------------------------------------------------------
  @Override
  public final BaseActivityTask<Void, Void> copyForRetry() {
      return new RetrieveAccountContactListTask(getActivity(), account, getInstanceId());
  }


    //-----------------------------------------------------------------------------
  @Override
  protected Void doInBackground( final Object ... params) {
      final CredentialSession account = this.account;

      if( !isCancelled() && null != account) {
        List<MessageInfo> fetchList  = new ArrayList<MessageInfo>();
        RemoteApi         remoteApi = new RemoteApi();

        // Fills fetchList and returns the status that gates the database step.
        status = remoteApi.fetchMostUsedContacts( getActivity(), account, fetchList, getInstanceId());
        // An empty fetch keeps the contacts stored earlier rather than wiping them.
        if( 0 == status && !isCancelled() && !fetchList.isEmpty()) {
          PersonProfileDatabase handle = null;

          try {
            handle = PersonProfileDatabase.getInstance( getActivity());
            handle.beginTransaction();
            // The delete shares the first transaction, so it is committed with the first batch; if
            // a later batch fails, the deletion and the earlier batches stay committed. Example:
            // 130 contacts commit after 50 and 100, and the last 30 at markTransactionSuccessful
            // after the loop.
            handle.deleteProfile( account, false);
            Iterator<MessageInfo> iterator = fetchList.iterator();
            int iProcessed;
            OUTER_LOOP:
            for( ; ; ) {
              iProcessed = 0;
              // Cancellation is not checked here, so once storing starts it runs to the end of the
              // list unless an exception stops it.
              while( iterator.hasNext()) {
                handle.storeProfile( iterator.next(), account, null);
                //  commit the transaction after each batch of stored contacts
                if( ++iProcessed == batchSize) {
                  handle.markTransactionSuccessful();
                  handle.endTransactionSafely();
                  handle.beginTransaction();
                  // Restarting the outer loop only resets the counter; the iterator keeps its
                  // position.
                  continue OUTER_LOOP;
                }
              }
              break;
            }

            handle.markTransactionSuccessful();
          }
          catch( final SQLiteException exception) {
            logger.errorWithThrowable("Failed to store contact list for account " + account.getKey(), logTag, exception);
            status = 24;
          }
          catch( final SQLException exception) {
            logger.errorWithThrowable("Failed to store contact list for account " + account.getKey(), logTag, exception);
            status = 24;
          }
          catch( final IllegalStateException exception) {
            logger.errorWithThrowable("Failed to store contact list for account " + account.getKey(), logTag, exception);
            status = 24;
          }
          finally {
            // Ends whichever transaction is open; after an exception that transaction was never
            // marked successful.
            if( null != handle)
              handle.endTransactionSafely();
          }  // finally
        }  // if
      }  // if

    return null;
  }  // doInBackground

}  // RetrieveAccountContactListTask
