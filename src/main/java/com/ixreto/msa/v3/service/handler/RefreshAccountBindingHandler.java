/*
 * Refreshes or resets the binding of the account in a Message. It picks LoginClient.resetBinding
 * for enabled accounts and refreshBinding otherwise. On success it stores the account and
 * registers the device, and it also submits a RegisterDeviceTask that gets the sender's reply
 * Messenger. The reply carries the account when it was kept, together with a result code.
 */
package com.ixreto.msa.v3.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.dialogs.RegisterDeviceTask;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.service.response.RegisterDeviceResponse;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.account.async.TaskManager;
import com.ixreto.api.service.LoginClient;
import com.ixreto.api.service.RemoteApi;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

public class RefreshAccountBindingHandler {

    final private static String TAG = "ANDROID_m_p";
    static public void handleRefreshAccountBinding(
            final Context context,
            final Message msg,
            final LoginClient loginClient,
            final Logger logger) {

        // The reply Messenger is read first because it is also handed to the RegisterDeviceTask
        // below.
        final Messenger replyTo = msg.replyTo;
        msg.getData().setClassLoader(Entity.class.getClassLoader());
        MailAccount account = (MailAccount) msg.getData().
                getParcelable(BundleKey.EBundleKeyAccount.toString());

        final String taskId = msg.getData().getString(BundleKey.EBundleKeyTaskTag.toString());
        // The flag defaults to false when the sender did not set it.
        final boolean bindingIsDead = msg.getData().getBoolean(BundleKey.EBundleKeyIsBindingExpired.toString(), false);

        // The result starts at 24; a missing account changes it to 7 in the else branch below.
        int result = 24;
        if (account != null) {
            // Once the binding is stored the account is sent back even if registering the device fails
            boolean bindingStored = false;
            try {
                // Enabled accounts get resetBinding and all others get refreshBinding; the
                // returned code drives every branch below.
                if (account.isEnabled()) {
                    result = loginClient.resetBinding(account, taskId);
                } else {
                    result = loginClient.refreshBinding(account, taskId);
                }

                // going to verify the result code
                if (result == 0) {
                    // After a successful binding the account is marked non-primary before it is
                    // stored.
                    account.setPrimary(false);

                    final UserAccountDatabase userAccountDatabase =
                            UserAccountDatabase.getInstance(context);
                    userAccountDatabase.getLastUpdatedMillis(account);
                    bindingStored = true;
                }  else if (12 == result && bindingIsDead) {

                    // On binding expired the account is still kept and stored, set as primary account
                    if (!account.isEnabled()) {
                        account.setPrimary(true);
                        final UserAccountDatabase userAccountDatabase =
                                UserAccountDatabase.getInstance(context);
                        userAccountDatabase.getLastUpdatedMillis(account);
                    }
                }  else {
                    // Any other result drops the account, so the reply carries only the code.
                    account = null;
                }

                // Register the device once the binding has been stored
                if (bindingStored) {
                    final RegisterDeviceResponse regResponse =
                            RegisterDeviceTask.buildRegisterRequest(context);

                    // The registration result overwrites the binding result, so after a stored
                    // binding the reply code reflects device registration.
                    result = (new RemoteApi()).registerDevice(
                            context, account, regResponse, "RegisterDeviceTask");

                    final RegisterDeviceTask registerDeviceTask =
                            new RegisterDeviceTask(null, replyTo);

                    // The task is submitted after the direct registerDevice call and reports
                    // through the same reply Messenger.
                    TaskManager.getInstance().submitTask(registerDeviceTask,null);
                }
            } catch (SQLiteException sqliteException) {
                logger.errorWithThrowable("SQLiteException: Failed to refresh or reset binding for " + account.getKey(), TAG, sqliteException);
                // On an exception the result becomes 24. The account is kept for the reply only if
                // the binding had already been stored.
                result = 24;
                if (!bindingStored) {
                    account = null;
                }
            } catch (SQLException sqlException) {
                logger.errorWithThrowable("SQLiteException: Failed to refresh or reset binding for " + account.getKey(), TAG, sqlException);
                result = 24;
                if (!bindingStored) {
                    account = null;
                }
            } catch (IllegalStateException gdIllegalStateException) {
                logger.errorWithThrowable("IllegalStateException: Failed to refresh or reset binding for " + account.getKey(), TAG, gdIllegalStateException);
                result = 24;
                if (!bindingStored) {
                    account = null;
                }
            }
        } else {
            result = 7;
        }

        if (replyTo != null) {

            final Message dataMessage = Message.obtain();
            dataMessage.what = ServiceCommand.ERefreshAccountBinding.ordinal();
            // The account is included only when one of the branches above kept it.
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
                replyTo.send(dataMessage);
            } catch (RemoteException RemoteException) {
                // A failed send is only logged.
                logger.error("REmote exception", TAG);
            }
        }
    }

}
