/*
 * Builds the list of delegate sender accounts for the account in a Message. It asks
 * ManagedSenderOperations to fill a list of delegate names and wraps each non-empty name in a
 * TokenSession carrying the parent account's key. It passes each new session to
 * LastUpdatedProvider, then replies with the account list and the result code.
 */
package com.ixreto.msa.v3.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.account.database.LastUpdatedProvider;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.auth.CredentialSession;
import com.ixreto.api.service.ManagedSenderOperations;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;

public class DelegateAccountListHandler {

    final private static String TAG = "ANDROID_m_s";

    /**
     * Fetches the delegate accounts of the given account and returns them, together with
     * the account itself, to the sender as a parcelable array list.
     */
    static public void handleDelegateAccountList(
            final Context context,
            final Message msg,
            final Logger logger,
            final ManagedSenderOperations managedSenderOperations,
            final LastUpdatedProvider lastUpdatedProvider) {
        
        // This is a raw list that goes back to the sender. It holds the parent account first, then
        // one TokenSession per usable delegate. It is empty when the checks fail or the fetch
        // returns non-zero.
        final ArrayList arrAccounts = new ArrayList();
        msg.getData().setClassLoader(Entity.class.getClassLoader());
        final CredentialSession account = (CredentialSession) msg.getData().
                getParcelable(BundleKey.EBundleKeyAccount.toString());
        final String taskId = msg.getData().getString(BundleKey.EBundleKeyTaskTag.toString());
        // The result starts at 0, so a missing account or empty key still replies 0, but with an
        // empty list.
        int result = 0;

        if (account != null) {
            final String key = account.getKey();

            if (key != null && key.length() > 0) {

                // fetchSenderAddresses fills this list as an output parameter.
                List<String> delegates = new ArrayList<String>();

                try {
                    result = managedSenderOperations.fetchSenderAddresses(context, account, delegates, taskId);
                    if (result == 0) {

                        // The parent goes in first, so the receiver finds it at index 0 ahead of
                        // its delegates.
                        arrAccounts.add(account);
                        for (String delegate : delegates) {
                            // Null and empty names are skipped. For example, delegates {"d1", "",
                            // null, "d2"} give the list [account, d1, d2].
                            if (delegate != null && delegate.length() > 0) {
                                final TokenSession newAccount = new TokenSession(delegate);
                                // Each delegate session takes the parent account's key as its
                                // token.
                                newAccount.setToken(account.getKey());
                                lastUpdatedProvider.getLastUpdatedMillis(newAccount);
                                arrAccounts.add(newAccount);
                            }
                        }
                    }
                } catch (SQLException sqlException) {
                    logger.errorWithThrowable("SQLiteException: " +
                            "Failed retrieve and store list of delegate accounts for " + key, TAG, sqlException);
                } catch (IllegalStateException gdIllegalStateException) {
                    logger.errorWithThrowable("IllegalStateException: " +
                            "Failed retrieve and store list of delegate accounts for " + key, TAG, gdIllegalStateException);
                }
            }
        }

        final Messenger replyMessenger = msg.replyTo;
        if(replyMessenger != null) {

            Message dataMessage = Message.obtain();
            dataMessage.what = ServiceCommand.EDelegateAccountList.ordinal();
            // The list is always put in the reply, even when it is empty.
            dataMessage.getData().
                    putParcelableArrayList(
                            BundleKey.EBundleKeyAccountArrayList.toString(),
                            arrAccounts);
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
