/*
 * Sends a login request for an account to a service over an Android Messenger and passes the
 * reply, possibly with an authentication challenge, to registered listeners. loginAccount puts the
 * account and a task tag into a Message whose replyTo is this client's reply Messenger. The reply
 * Handler reads the account and error code and, only when the code is 17, also a Challenge object.
 * Each callback in the set then receives all three values. A caller that gets a challenge can
 * answer it through a separate challenge client.
 */
package com.ixreto.msa.v3.service.client;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.HashSet;
import java.util.Set;

/**
 * Login Account Client.
 */
public class LoginAccountClient extends MessengerClient {

    private final String tag = "ANDROID_M_a_6";
    private Logger logger = LogManager.getLogger();

    public interface LoginAccountCallback {
        void onResult(int error_code, Entity account, Challenge auth_challenge);
    }

    /**
     * A HashSet: duplicates are ignored and the order of calls is unspecified.
     */
    private Set<LoginAccountCallback> callbacks;
    private Messenger replyMessenger;

    public LoginAccountClient(Messenger messenger) {
        super(messenger);
        callbacks = new HashSet<>();
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // One class loader serves both Entity and Challenge here; the Bundle needs it
                // before either getParcelable call.
                msg.getData().setClassLoader(Entity.class.getClassLoader());
                Entity account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());
                // A reply without the error key reads as 0, which never yields a challenge.
                int errorCode = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);
                Challenge challenge = null;
                // Error code 17 is the only case in which a Challenge is read; for every other
                // code, 0 included, callbacks receive a null challenge.
                if (17 == errorCode) {
                    challenge = msg.getData().getParcelable(BundleKey.EBundleKeyAuthenticationChallenge.toString());
                }

                // Iterates on the constructing thread's Looper; callbacks should not add or remove
                // callbacks inside onResult.
                for (LoginAccountCallback callback : callbacks) {
                    callback.onResult(errorCode, account, challenge);
                }
            }
        });
    }

    /**
     * Add callback interface to retrieve the result of the login account request.
     * @param callback on result callback.
     */
    public void addCallback(LoginAccountCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Requests a login for an account.
     * @param account to login.
     * @param taskTag request tag.
     */
    public int loginAccount(Entity account, String taskTag) {
        // Returns 0 once the message is sent, and 24 if sending throws or no messenger is
        // connected; the login result comes through the callbacks.
        int errorCode = -1;
        if (messenger != null) {
            final Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = ServiceCommand.ELoginAccount.ordinal();
            msg.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), account);
            msg.getData().putString(BundleKey.EBundleKeyTaskTag.toString(), taskTag);
            try {
                messenger.send(msg);
                errorCode = 0;
            } catch (RemoteException e) {
                logger.errorWithThrowable("login account service request", tag, e);
                errorCode = 24;
            }
        }
        else {
            logger.error("login account request not connected to service", tag);
            errorCode = 24;
        }
        return errorCode;
    }
    /**
     * Remove callback interface to retrieve the result of the login account request.
     * @param callback on result callback.
     */
    public void removeCallback(LoginAccountCallback callback) {
        callbacks.remove(callback);
    }
}
