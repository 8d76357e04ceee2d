/*
 * Sends an authentication challenge answer for an account to a service over an Android Messenger
 * and passes the service's reply to every registered listener. sendAuthenticationChallengeAnswer
 * puts the account, the answer string and a task tag into a Message whose replyTo is this client's
 * reply Messenger. The reply Handler reads the account and error code and calls each callback in
 * the set. Callbacks stay registered across any number of replies until removeCallback takes them
 * out.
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
 * Authentication Challenge Client.
 */
public class AuthenticationChallengeClient extends MessengerClient {

    private final String tag = "ANDROID_M_a_2";
    private Logger logger = LogManager.getLogger();

    public interface AuthenticationChallengeCallback {
        void onResult(int error_code, Entity account);
    }

    /**
     * A HashSet, so adding the same callback twice registers it once, and the order of calls is
     * unspecified.
     */
    private Set<AuthenticationChallengeCallback> callbacks;
    private Messenger replyMessenger;

    public AuthenticationChallengeClient(Messenger messenger) {
        super(messenger);
        callbacks = new HashSet<>();
        // Runs on the constructing thread's Looper; callbacks should not add or remove callbacks
        // inside onResult, because the set is being iterated at that moment.
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                msg.getData().setClassLoader(Entity.class.getClassLoader());
                Entity account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());
                // A missing error key reads as 0, and the account is null if the reply has none.
                int errorCode = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);

                for (AuthenticationChallengeCallback callback : callbacks) {
                    callback.onResult(errorCode, account);
                }
            }
        });
    }

    public void addCallback(AuthenticationChallengeCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(AuthenticationChallengeCallback callback) {
        callbacks.remove(callback);
    }

    public int sendAuthenticationChallengeAnswer(Entity account, String challengeAnswer, String taskTag) {
        // Returns 0 once the message is sent and 24 if sending throws or no messenger is
        // connected; the outcome of the answer arrives later through the callbacks.
        int errorCode = -1;
        if (messenger != null) {
            final Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = ServiceCommand.EAuthenticationChallengeAnswer.ordinal();
            msg.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), account);
            msg.getData().putString(BundleKey.EBundleKeyAuthenticationChallengeAnswer.toString(), challengeAnswer);
            msg.getData().putString(BundleKey.EBundleKeyTaskTag.toString(), taskTag);

            try {
                messenger.send(msg);
                errorCode = 0;
            } catch (RemoteException e) {
                logger.errorWithThrowable("authentication challenge service request", tag, e);
                errorCode = 24;
            }
        }
        else {
            logger.error("authentication challenge request not connected to service", tag);
            errorCode = 24;
        }
        return errorCode;
    }

}
