/*
 * Deletes each account in a Message's account list from UserAccountDatabase as a child account,
 * without calling any server. The reply carries only the result code.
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

import java.util.ArrayList;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

public class RemoveDelegateAccountHandler {

    final private static String TAG = "ANDROID_m_q";

    /**
     * this is also a non server function
     */
    static public void handleRemoveDelegateAccount(
            final Context context,
            final Message msg,
            final Logger logger) {

        // The class loader must be set before the Parcelable list is read from the bundle.
        msg.getData().setClassLoader(Entity.class.getClassLoader());
        final ArrayList<Entity> accounts = msg.getData().
                getParcelableArrayList(BundleKey.EBundleKeyAccountArrayList.toString());

        // The result stays 7 when the list is null or empty, and then nothing is deleted.
        int result = 7;
        if (accounts != null && !accounts.isEmpty()) {

            try {
                UserAccountDatabase userAccountDatabase =
                        UserAccountDatabase.getInstance(context);
                // Accounts are deleted in list order. If one deletion throws, the accounts before
                // it stay deleted and the rest are not touched.
                for (Entity account : accounts) {
                    userAccountDatabase.deleteChildAccount(account);
                }
                // The result is 7 after all deletions complete; only a database or state exception
                // changes it, to 8.
                result = 7;
            }catch (SQLiteException sqliteException) {
                logger.errorWithThrowable("SQLiteException: Failed to remove delegate account from database ", TAG, sqliteException);
                result = 8;
            } catch (SQLException sqlException) {
                logger.errorWithThrowable("SQLiteException: Failed to remove delegate account from database", TAG, sqlException);
                result = 8;
            } catch (IllegalStateException gdIllegalStateException) {
                logger.errorWithThrowable("IllegalStateException: Failed to remove delegate account from database ", TAG, gdIllegalStateException);
                result = 8;
            }
        }

        final Messenger replyMessenger = msg.replyTo;
        if(replyMessenger != null) {
            Message dataMessage = Message.obtain();
            dataMessage.what = ServiceCommand.ERemoveDelegateAccount.ordinal();
            // No accounts are returned, only the error code.
            dataMessage.getData().
                    putInt(
                            BundleKey.EBundleKeyError.toString(),
                            result);
            try {
                replyMessenger.send(dataMessage);
            } catch (RemoteException RemoteException) {
                // A failed send is only logged.
                logger.error("REmote exception", TAG);
            }
        }
    }
}
