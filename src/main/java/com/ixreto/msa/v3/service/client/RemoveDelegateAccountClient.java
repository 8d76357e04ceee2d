/*
 * Sends a request to remove a list of delegate accounts to a service over an Android Messenger and
 * passes the resulting error code to registered listeners. removeDelegateAccounts puts the account
 * list into a Message whose replyTo is this client's reply Messenger. The reply Handler reads only
 * the error code and calls each callback with it. Listeners stay registered across replies until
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Remove Delegate Account Client.
 */
public class RemoveDelegateAccountClient extends MessengerClient {

    private final String tag = "ANDROID_M_b_1";
    private Logger logger = LogManager.getLogger();

    public interface RemoveDelegateAccountCallback {
        void onResult(int errorCode);
    }

    /**
     * A HashSet: duplicates are ignored and the order of calls is unspecified.
     */
    private Set<RemoveDelegateAccountCallback> callbacks;
    private Messenger replyMessenger;

    public RemoveDelegateAccountClient(Messenger messenger) {
        super(messenger);
        callbacks = new HashSet<>();
        // Bound to the constructing thread's Looper; callbacks run there and should not change the
        // set during iteration.
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                msg.getData().setClassLoader(Entity.class.getClassLoader());
                // A reply without the error key reads as 0, which callbacks see as the only
                // result.
                int errorCode = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);
                for (RemoveDelegateAccountCallback callback : callbacks) {
                    callback.onResult(errorCode);
                }
            }
        });
    }
    /**
     * Add callback to retrieve the result of the remove account request.
     * @param callback on result callback.
     */
    public void addCallback(RemoveDelegateAccountCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Requests the removal of delegate accounts.
     * @param account remove delegate accounts.
     */
    public int removeDelegateAccounts(ArrayList<Entity> account, String taskTag) {
        // Returns 0 once the message is sent, or 24 if sending throws or no messenger is
        // connected; the removal outcome itself comes through the callbacks.
        int errorCode = -1;
        if (messenger != null) {
            final Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = ServiceCommand.ERemoveDelegateAccount.ordinal();
            // The whole list travels as one parcelable array list under a single key.
            msg.getData().putParcelableArrayList(BundleKey.EBundleKeyAccountArrayList.toString(), account);
            try {
                messenger.send(msg);
                errorCode = 0;
            } catch (RemoteException e) {
                logger.errorWithThrowable("Remove Delegate account service request", tag, e);
                errorCode = 24;
            }
        }
        else {
            logger.error("Remove Delegate account request not connected to service", tag);
            errorCode = 24;
        }
        return errorCode;
    }

    /**
     * Remove callback from retrieve the result of the remove delegate account request.
     * @param callback on result callback.
     */
    public void removeCallback(RemoveDelegateAccountCallback callback) {
        callbacks.remove(callback);
    }

}
