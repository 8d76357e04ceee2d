/*
 * Handles a change-password request that arrives as an Android Message. It reads the account, a
 * string list and a task tag from the message bundle, then calls LoginClient.changePassword. When
 * that returns 0, it calls UserAccountDatabase for the account. The result code, and the account
 * when one was received, are sent back to the sender's reply Messenger.
 */
package com.ixreto.msa.v3.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.api.service.LoginClient;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.ArrayList;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

public class ChangePasswordHandler {

    final private static String TAG = "ANDROID_m_n";
    static public void handleChangePassword(
            final Context context,
            final Message msg,
            final LoginClient loginClient,
            final Logger logger) {
        
        // The bundle must be given the class loader that owns Entity before any custom Parcelable
        // is read from it; otherwise unmarshalling the account can fail.
        msg.getData().setClassLoader(Entity.class.getClassLoader());
        final MailAccount account = (MailAccount) msg.getData().
                getParcelable(BundleKey.EBundleKeyAccount.toString());
        final ArrayList<String> strArrList = msg.getData().
                getStringArrayList(BundleKey.EBundleKeyStringArrayListParameter.toString());
        final String taskId = msg.getData().getString(BundleKey.EBundleKeyTaskTag.toString());
        // The result stays 7 when the account, the string list or the key fails the checks below,
        // so the reply still goes out with that code.
        int result = 7;

        // At least two strings are required. Entries 0 and 1 are passed to changePassword in that
        // order, and any further entries are ignored.
        if (account != null && strArrList != null && 2 <= strArrList.size() ) {

            String key = account.getKey();

            if (key != null && key.length() > 0) {
                try {
                    // The code returned here becomes the reply code, and the database step below
                    // runs only when it is 0.
                    result = loginClient.changePassword(account, strArrList.get(0), strArrList.get(1), taskId);
                    if (result == 0) {
                        // Save the new password to the database

                        UserAccountDatabase userAccountDatabase =
                                UserAccountDatabase.getInstance(context);
                        // The returned value is discarded; the call is made only for the account
                        // after a successful change.
                        userAccountDatabase.getLastUpdatedMillis(account);
                    }
                } catch (SQLiteException sqliteException) {
                    logger.errorWithThrowable("SQLiteException; Failed to write the new account password into the database " + key, TAG, sqliteException);
                    // A database exception replaces the result with 8, even when changePassword
                    // had already returned 0.
                    result = 8;
                } catch (SQLException sqlException) {
                    logger.errorWithThrowable("SQLiteException: Failed to write the new account password into the database" + key, TAG, sqlException);
                    result = 8;
                } catch (IllegalStateException gdIllegalStateException) {
                    logger.errorWithThrowable("IllegalStateException; Failed to write the new account password into the database " + key, TAG, gdIllegalStateException);
                    result = 8;
                }
            }
        }

        // With no reply Messenger the work is still done, but the sender gets no result.
        final Messenger replyTo = msg.replyTo;
        if(replyTo != null) {

            final Message dataMessage = Message.obtain();
            dataMessage.what = ServiceCommand.EChangePassword.ordinal();

            // The account is left out of the reply when it could not be read, while the error code
            // is always set.
            if(account != null) {
                dataMessage.getData().
                        putParcelable(
                                BundleKey.EBundleKeyAccount.toString(),
                                account);
            }
            dataMessage.getData().
                    putInt(
                            BundleKey.EBundleKeyError.toString(),
                            result);

            try {
                replyTo.send(dataMessage);
            } catch (RemoteException RemoteException) {
                logger.error("REmote exception", TAG);
            }
        }
    }
}
