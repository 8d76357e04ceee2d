/*
 * Loads every stored account from UserAccountDatabase and replies to the sender with the list and
 * a result code. No server call is made; the code is 0 when the load returns normally and 8 when
 * it throws.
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

public class ReadAccountListHandler {

    final private static String TAG = "ANDROID_m_o";
    /**
     *  here we deal with the read account list command, we don't need to
     * call the server on this one
     */
    static public void handleReadAccountList(
            final Context context,
            final Message msg,
            final Logger logger) {

        final ArrayList<Entity> arrayList = new ArrayList<Entity>();
        // The result starts at 8 and becomes 0 only once loadAllAccounts returns without throwing.
        int result = 8;
        try {
            final UserAccountDatabase userAccountDatabase =
                    UserAccountDatabase.getInstance(context);
            userAccountDatabase.loadAllAccounts(arrayList);
            result = 0;
        }  catch (SQLiteException sqliteException) {
            logger.errorWithThrowable("SQLiteException: Failed to read all accounts", TAG, sqliteException);
        } catch (SQLException sqlException) {
            logger.errorWithThrowable("SQLiteException: Failed to read all accounts", TAG, sqlException);
        } catch (IllegalStateException gdIllegalStateException) {
            logger.errorWithThrowable("IllegalStateException: Failed to read all accounts", TAG, gdIllegalStateException);
        }

        final Messenger replyMessenger = msg.replyTo;
        if (replyMessenger != null) {
            Message dataMessage = Message.obtain();
            dataMessage.what = ServiceCommand.EReadAccountList.ordinal();
            // The error code is set even on failure, so the receiver must check it before trusting
            // the list.
            dataMessage.getData().
                    putInt(
                            BundleKey.EBundleKeyError.toString(),
                            result);
            // The list is sent in every case, including after a failed load.
            dataMessage.getData().
                    putParcelableArrayList(
                            BundleKey.EBundleKeyAccountArrayList.toString(),
                            arrayList);
            try {
                replyMessenger.send(dataMessage);
            } catch (RemoteException RemoteException) {
                // A failed send is only logged.
                logger.error("REmote exception", TAG);
            }
        }

    }

}
