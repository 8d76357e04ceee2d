/*
 * Handles a service command that carries an account in the message bundle. It checks that the
 * account exists and has a non-empty key, then passes it to UserAccountDatabase's
 * getLastUpdatedMillis. It replies through the sender's Messenger with only an integer result
 * under EBundleKeyError. The reply's what is the ordinal of ServiceCommand.EUpdateAccount, which
 * is how the client tells this reply apart.
 */
package com.ixreto.msa.v3.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

/**
 * Stores the given account in the local database, replacing the stored copy, with no server call.
 * The reply carries only the result code.
 */
public class UpdateAccountHandler {

    final private static String TAG = "ANDROID_m_j";

    static public void handleUpdateAccount(
            final Context context,
            final Message msg,
            final Logger logger) {

        // The class loader must be set before getParcelable so the bundle can unmarshal the app's
        // Entity class rather than fail to find it.
        msg.getData().setClassLoader(Entity.class.getClassLoader());
        final Entity account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());

        // Result stays 7 when the account is null or its key is null or empty; it becomes 0 after
        // the database call returns and 8 when any of the three caught exceptions is thrown.
        int result = 7;
        if (account != null && account.getKey() != null && account.getKey().length() > 0) {
            try {
                UserAccountDatabase.getInstance(context).getLastUpdatedMillis(account);
                result = 0;
            } catch (SQLiteException sqliteException) {
                logger.errorWithThrowable("SQLiteException: Failed to update the account in the database", TAG, sqliteException);
                result = 8;
            } catch (SQLException sqlException) {
                logger.errorWithThrowable("SQLException: Failed to update the account in the database", TAG, sqlException);
                result = 8;
            } catch (IllegalStateException gdIllegalStateException) {
                logger.errorWithThrowable("IllegalStateException: Failed to update the account in the database", TAG, gdIllegalStateException);
                result = 8;
            }
        }

        // Without a replyTo the database work still runs, but no one learns the result.
        final Messenger replyMessenger = msg.replyTo;
        if (replyMessenger != null) {
            Message dataMessage = Message.obtain();
            dataMessage.what = ServiceCommand.EUpdateAccount.ordinal();
            dataMessage.getData().putInt(BundleKey.EBundleKeyError.toString(), result);
            try {
                // A RemoteException, for example when the client process has gone, is only logged
                // and the result is dropped.
                replyMessenger.send(dataMessage);
            } catch (RemoteException remoteException) {
                logger.error("Remote exception", TAG);
            }
        }
    }
}
