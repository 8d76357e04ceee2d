/*
 * Resets the last-sync value of every root account to 0 and writes each account back through
 * UserAccountDatabase, without calling any server. When an IllegalStateException's message
 * contains a certain marker, it also sets a boolean in private shared preferences. It replies with
 * 0, or 8 on any database or state exception.
 */
package com.ixreto.msa.v3.service.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

public class ResetAllRegistrationTimeHandler {

    final private static String TAG = "ANDROID_m_r";

    /**
     * a Non server command
     */
    static public void handleResetAllRegistrationTime(
            final Context context,
            final Message msg,
            final Logger loggger) {
        
        final List<Entity> masterList = new ArrayList<Entity>();
        // error switch
        int result = 0;
        try {
            final UserAccountDatabase userAccountDatabase =
                    UserAccountDatabase.getInstance(context);
            // Only root accounts are loaded here, not child accounts.
            userAccountDatabase.loadRootAccounts(masterList);

            // Every root entity must be a MailAccount, as the cast requires. If the loop throws
            // partway, the accounts handled before the throw keep their reset value.
            for (final Entity tmp : masterList) {
                ((MailAccount) tmp).setLastSync(0l);
                userAccountDatabase.getLastUpdatedMillis(tmp);
            }
        } catch (SQLiteException sqliteException) {
            loggger.errorWithThrowable("SQLiteException: Failed to reset all account registration times", TAG, sqliteException);
            result = 8;
        } catch (SQLException sqlException) {
            loggger.errorWithThrowable("SQLiteException: Failed to reset ass account registration time", TAG, sqlException);
            result = 8;
        } catch (IllegalStateException gdIllegalStateException) {
            loggger.errorWithThrowable("IllegalStateException: Failed to reset all account registration times", TAG, gdIllegalStateException);
            // Only state exceptions whose message contains this marker set the preference flag;
            // the rest are only logged.
            if (gdIllegalStateException.getMessage() != null
                    && gdIllegalStateException.getMessage().contains("GDNotAuthorizedError")) {
                loggger.errorWithThrowable("IllegalStateException: Failed to reset all account registration times", TAG, gdIllegalStateException);
                final SharedPreferences sharedPreferences = context.getSharedPreferences(
                        "RESET_DATABASE",
                        Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    // commit() writes synchronously, so the flag is already on disk when the reply
                    // is sent.
                    sharedPreferences.
                            edit().
                            putBoolean(
                                    "IS_RESETTING_REGISTRATION_TIME_NEEDED",
                                    true).
                            commit(); // drop the flag here
                }
            }
            // The result is 8 whether or not the flag was set.
            result = 8;
        }

        final Messenger replyMessenger = msg.replyTo;
        if(replyMessenger != null) {
            Message dataMessage = Message.obtain();
            dataMessage.what = ServiceCommand.EResetAllRegistrationTime.ordinal();
            dataMessage.getData().
                    putInt(
                            BundleKey.EBundleKeyError.toString(),
                            result);
            try {
                replyMessenger.send(dataMessage);
            } catch (RemoteException RemoteException) {
                loggger.error("REmote exception", TAG);
            }
        }
    }

}
