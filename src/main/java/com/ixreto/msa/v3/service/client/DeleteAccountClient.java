/*
 * Sends a delete-account request to a service over an Android Messenger and passes the service's
 * reply to registered listeners. deleteAccount puts the account and a task tag into a Message
 * whose replyTo is this client's reply Messenger. The reply Handler reads the returned account and
 * error code and calls every callback in the set. Listeners remain registered across replies until
 * removeCallback takes them out.
 */
package com.ixreto.msa.v3.service.client;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.HashSet;
import java.util.Set;

/**
 * Delete Account Client.
 */
public class DeleteAccountClient extends MessengerClient {

    private final String tag = "ANDROID_M_a_4";
    private Logger logger = LogManager.getLogger();

    public interface DeleteAccountCallback {
        void onResult(int error_code, Entity account);
    }

    /**
     * A HashSet: each callback is held once, and the order of calls is unspecified.
     */
    private Set<DeleteAccountCallback> callbacks;
    private Messenger replyMessenger;

    public DeleteAccountClient(Messenger messenger) {
        super(messenger);
        callbacks = new HashSet<>();
        // Runs on the constructing thread's Looper; adding or removing callbacks from inside
        // onResult would change the set while it is iterated.
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Lets the Bundle find the Entity class when unparcelling the account.
                msg.getData().setClassLoader(Entity.class.getClassLoader());
                Entity account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());
                // A missing error key reads as 0; the account is null when the reply carries none.
                int errorCode = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);

                for (DeleteAccountCallback callback : callbacks) {
                    callback.onResult(errorCode, account);
                }
            }
        });
    }
    /**
     * Add callback to retrieve the result of the delete account request.
     * @param callback on result callback.
     */
    public void addCallback(DeleteAccountCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Delete an account from the repository.
     * @param account delete account.
     * @param taskTag request tag.
     */
    public int deleteAccount(Entity account, String taskTag) {
        // The value returned is 0 once the message is sent, or 24 if sending throws or no
        // messenger is connected; the delete outcome arrives only through the callbacks.
        int errorCode = -1;
        if (messenger != null) {
            final Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = ServiceCommand.EDeleteAccount.ordinal();
            msg.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), account);
            msg.getData().putString(BundleKey.EBundleKeyTaskTag.toString(), taskTag);
            try {
                messenger.send(msg);
                errorCode = 0;
            } catch (RemoteException e) {
                logger.errorWithThrowable("DeleteAccount account service request", tag, e);
                errorCode = 24;
            }
        }
        else {
            logger.error("DeleteAccount account request not connected to service", tag);
            errorCode = 24;
        }
        return errorCode;
    }

    /**
     * Remove callback from retrieve the result of the delete account request.
     * @param callback on result callback.
     */
    public void removeCallback(DeleteAccountCallback callback) {
        callbacks.remove(callback);
    }

}
