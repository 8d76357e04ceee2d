/*
 * Logs an account in with a SAML token taken from the Message. Any stored copy of the account is
 * deleted first, then LoginClient.loginSaml is called. On result 0 the account's last-sync value
 * is cleared and the account is handed to the database. The reply carries the account, when one
 * was received, and the result code.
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

public class SAMLLoginAccountHandler {

    final private static String TAG = "ANDROID_m_t";

    /**
     * Replaces any stored copy of the account, logs it in with the given SAML key and stores it
     * on success, then sends the result code back to the sender.
     */
    static public void handleSAMLLoginAccount(
            final Context context,
            final Message msg,
            final LoginClient loginClient,
            final Logger logger) {

        msg.getData().setClassLoader(Entity.class.getClassLoader());
        // The account is read as an Entity but is cast to MailAccount below, so the sender must
        // send a MailAccount.
        Entity account = (Entity) msg.getData().
                getParcelable(BundleKey.EBundleKeyAccount.toString());
        // The token travels under EBundleKeyKey and goes unchanged to loginSaml.
        final String token = msg.getData().getString(BundleKey.EBundleKeyKey.toString());
        final String taskId = msg.getData().getString(BundleKey.EBundleKeyTaskTag.toString());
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
                    // Unlike the non-SAML login, the lookup uses the received account object
                    // directly rather than a copy.
                    final Entity accountPrevious = userAccountDatabase.getAccount(account);

                    // Delete the existing account
                    if (accountPrevious != null) {
                        // The stored copy is removed before login, so a login that does not return
                        // 0 leaves no stored copy of this account.
                        userAccountDatabase.deleteMainAccount(accountPrevious);
                    }

                    arrChallenge = new Challenge[1];
                    // The code returned here becomes the reply code unless a database or state
                    // exception replaces it with 8.
                    result = loginClient.loginSaml((MailAccount) account, token, taskId);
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
                    logger.errorWithThrowable("SQLiteException: Failed to add account to database", TAG, sqlException);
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
                // This command identifies the reply as the result of a SAML login.
                dataMessage.what = ServiceCommand.ESAMLLoginAccount.ordinal();
            }

            // The account is returned whenever one was received, even if login failed.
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
                // A failed send is only logged.
                logger.error("REmote exception", TAG);
            }
        }
    }
}
