/*
 * Logs an account in on behalf of a Message sender. It looks up and deletes any stored copy of the
 * account, then calls LoginClient.loginV2 with a one-slot challenge array. On result 0 it clears
 * the last-sync value and hands the account to the database. The reply is either an
 * authentication-challenge message or a login result, and each one carries the account and the
 * code.
 */
package com.ixreto.msa.v3.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.api.service.LoginClient;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LoginAccountHandler {

    final private static String TAG = "ANDROID_m_m";

    /**
     * Replaces any stored copy of the account, logs it in and stores it on success,
     * then sends the result code (and the challenge, if one is required) back to the sender.
     */
    static public void handleLoginAccount(
            final Context context,
            final Message msg,
            final LoginClient loginClient,
            final Logger logger) {

        msg.getData().setClassLoader(Entity.class.getClassLoader());
        // The account is read as an Entity but is cast to MailAccount below, so the sender must
        // send a MailAccount.
        Entity account = (Entity) msg.getData().
                getParcelable(BundleKey.EBundleKeyAccount.toString());
        final String requestHttpCallback = msg.getData().getString(BundleKey.EBundleKeyTaskTag.toString());
        // The result stays 7 when there is no account or its key is null or empty.
        int result = 7;
        Challenge[] arrChallenge = null;
        if (account != null) {
            final String key = account.getKey();
            if (key != null && key.length() > 0) {
                try {
                    // Retrieve the user account from the database
                    final UserAccountDatabase userAccountDatabase =
                            UserAccountDatabase.getInstance(context);
                    // The lookup is done with a new MailAccount built from the received one, not
                    // with the received object itself.
                    final Entity accountPrevious = userAccountDatabase.getAccount(
                            new MailAccount((MailAccount) account));
                    // Delete the existing account
                    if (accountPrevious != null) {
                        // The stored copy is removed before login, so a login that does not return
                        // 0 leaves no stored copy of this account.
                        userAccountDatabase.deleteMainAccount(accountPrevious);
                    }

                    // This is a one-slot output array that loginV2 may fill with a challenge at
                    // index 0.
                    arrChallenge = new Challenge[1];
                    result = loginClient.loginV2(
                            (MailAccount) account, arrChallenge, requestHttpCallback);
                    // going verify the result code
                    if (result == 0) {
                        ((MailAccount) account).setLastSync(0);
                        // The account is stored only on result 0, with no last sync yet, so the
                        // main screen's first bind runs the refresh at once.
                        userAccountDatabase.getLastUpdatedMillis(account);
                    }
                } catch (SQLiteException sqliteException) {
                    logger.errorWithThrowable("SQLiteException: Failed to add the account to the database " + key, TAG, sqliteException);
                    // Any database or state exception, whether from the lookup, the delete or the
                    // store, turns the result into 8.
                    result = 8;
                } catch (SQLException sqlException) {
                    logger.errorWithThrowable("SQLiteException: Failed to add the account to the database" + key, TAG, sqlException);
                    result = 8;
                } catch (IllegalStateException gdIllegalStateException) {
                    logger.errorWithThrowable("IllegalStateException: Failed to add the account to the database " + key, TAG, gdIllegalStateException);
                    result = 8;
                }
            }
        }

        final Messenger replyMessenger = msg.replyTo;
        if (replyMessenger != null) {
            Message dataMessage = Message.obtain();

            // A challenge reply is sent only when the result is 17 and loginV2 put a challenge in
            // slot 0. A result of 17 with an empty slot falls through to an ordinary ELoginAccount
            // reply.
            if ((17
                    == result)
                    &&
                    (arrChallenge != null)
                    &&
                    (arrChallenge.length > 0)
                    &&
                    (arrChallenge[0] != null)) {
                dataMessage.what = ServiceCommand.EAuthenticationChallenge.ordinal();
                dataMessage.getData().putParcelable(
                        BundleKey.EBundleKeyAuthenticationChallenge.toString(),
                        arrChallenge[0]);
            } else {
                dataMessage.what = ServiceCommand.ELoginAccount.ordinal();
            }

            // The account is added to both kinds of reply whenever it was received.
            if (account != null) {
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
                replyMessenger.send(dataMessage);
            } catch (RemoteException RemoteException) {
                logger.error("REmote exception", TAG);
            }
        }
    }

}
