/*
 * Sends a change-password request for an account to a service over an Android Messenger and passes
 * the reply to all registered listeners. changePassword puts the account, a task tag and the old
 * and new passwords into a Message whose replyTo is this client's reply Messenger. The service's
 * answer arrives in that Messenger's Handler, which reads the account and error code and calls
 * each callback. Listeners stay registered until removeCallback takes them out, so one listener
 * sees the replies to every request made through this client.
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
 * Change Password Client.
 */
public class ChangePasswordClient extends MessengerClient {

    private final String tag = "ANDROID_M_a_7";
    private Logger logger = LogManager.getLogger();

    public interface ChangePasswordCallback {
        void onResult(int error_code, Entity account);
    }

    /**
     * A HashSet: a duplicate add has no effect, and the order of calls is unspecified.
     */
    private Set<ChangePasswordCallback> callbacks;
    private Messenger replyMessenger;

    public ChangePasswordClient(Messenger messenger) {
        super(messenger);
        callbacks = new HashSet<>();
        // Bound to the constructing thread's Looper, so callbacks run there; they should not
        // change the set while it is iterated.
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Needed before getParcelable so the Bundle can rebuild the Entity.
                msg.getData().setClassLoader(Entity.class.getClassLoader());
                Entity account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());
                // A reply without the error key reads as 0.
                int errorCode = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);

                for (ChangePasswordCallback callback : callbacks) {
                    callback.onResult(errorCode, account);
                }
            }
        });
    }
    /**
     * Add callback to retrieve result of change password request.
     * @param callback on result callback.
     */
    public void addCallback(ChangePasswordCallback callback) {
        callbacks.add(callback);
    }

    /**
     * @param account change account
     * @param oldPassword old password
     * @param newPassword new password
     * @param taskTag request tag
     * @return error code
     */
    public int changePassword(Entity account, String oldPassword, String newPassword, String taskTag) {
        int errorCode = -1;
        if (messenger != null) {
            final Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = ServiceCommand.EChangePassword.ordinal();
            // Both passwords travel in one string list under a single key, old at index 0 and new
            // at index 1; only their position tells them apart.
            ArrayList<String> passwordArray = new ArrayList<String>();
            passwordArray.add(oldPassword);
            passwordArray.add(newPassword);
            msg.getData().putStringArrayList(BundleKey.EBundleKeyStringArrayListParameter.toString(), passwordArray);
            msg.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), account);
            msg.getData().putString(BundleKey.EBundleKeyTaskTag.toString(), taskTag);

            try {
                messenger.send(msg);
                // 0 means only that the message was handed to the service's Messenger; the
                // password change result comes through the callbacks.
                errorCode = 0;
            } catch (RemoteException e) {
                logger.errorWithThrowable("login account service request", tag, e);
                errorCode = 24;
            }
        }
        else {
            logger.error("login account request not connected to service", tag);
            // Without a connected messenger nothing is sent and 24 is returned, the same code as a
            // send failure.
            errorCode = 24;
        }
        return errorCode;
    }

    /**
     * Remove callback interface to retrieve the result of the change password request.
     * @param callback on result callback.
     */
    public void removeCallback(ChangePasswordCallback callback) {
        callbacks.remove(callback);
    }
}
