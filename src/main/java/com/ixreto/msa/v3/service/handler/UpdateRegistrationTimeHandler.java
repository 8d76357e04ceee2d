/*
 * Handles a service command that stamps an account with the current UTC time through setLastSync
 * and then passes it to UserAccountDatabase's getLastUpdatedMillis. It replies through the
 * sender's Messenger, tagged with the ordinal of ServiceCommand.EUpdateRegistrationTime. The reply
 * holds an integer result and, only when that result is 0, the stamped account itself. The result
 * codes follow the same scheme as the plain account update: 7 for input that is not accepted, 8
 * for a caught database exception.
 */
package com.ixreto.msa.v3.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Stamps the account's registration time with the current time and stores the account, with no
 * server call. The reply carries the result code and, on success, the updated account.
 */
public class UpdateRegistrationTimeHandler {

    final private static String TAG = "ANDROID_m_i";

    static public void handleUpdateRegistrationTime(
            final Context context,
            final Message msg,
            final Logger logger) {

        // Setting the class loader first lets getParcelable rebuild the Entity, and any
        // MailAccount subclass of it, from the bundle.
        msg.getData().setClassLoader(Entity.class.getClassLoader());
        final Entity account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());

        int result = 7;
        // Only a MailAccount with a non-empty key is stamped; any other Entity, or a missing key,
        // leaves result at 7 and nothing reaches the database.
        if (account instanceof MailAccount && account.getKey() != null && account.getKey().length() > 0) {
            // The time is set on the account before the database call, so a database exception
            // leaves the in-memory account already stamped even though the result is 8.
            try {
                ((MailAccount) account).setLastSync(new DateTime(DateTimeZone.UTC).getMillis());
                UserAccountDatabase.getInstance(context).getLastUpdatedMillis(account);
                result = 0;
            } catch (SQLiteException sqliteException) {
                logger.errorWithThrowable("SQLiteException: Failed to update the account registration time", TAG, sqliteException);
                result = 8;
            } catch (SQLException sqlException) {
                logger.errorWithThrowable("SQLException: Failed to update the account registration time", TAG, sqlException);
                result = 8;
            } catch (IllegalStateException gdIllegalStateException) {
                logger.errorWithThrowable("IllegalStateException: Failed to update the account registration time", TAG, gdIllegalStateException);
                result = 8;
            }
        }

        final Messenger replyMessenger = msg.replyTo;
        if (replyMessenger != null) {
            Message dataMessage = Message.obtain();
            dataMessage.what = ServiceCommand.EUpdateRegistrationTime.ordinal();
            // The account is echoed back only on success, so the caller receives the stamped time;
            // replies with 7 or 8 carry the code alone.
            if (result == 0) {
                dataMessage.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), account);
            }
            dataMessage.getData().putInt(BundleKey.EBundleKeyError.toString(), result);
            try {
                replyMessenger.send(dataMessage);
            } catch (RemoteException remoteException) {
                logger.error("Remote exception", TAG);
            }
        }
    }
}
