/*
 * Sends a full-reset request to a service over an Android Messenger and passes the resulting error
 * code to registered listeners. reset puts a task tag into a Message whose replyTo is this
 * client's reply Messenger. The reply Handler reads only the error code and calls each callback
 * with it. Listeners stay registered across replies until removeCallback takes them out.
 */
package com.ixreto.msa.v3.service.client;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.HashSet;
import java.util.Set;

/**
 * Reset Client in MSA
 */
public class ResetClient extends MessengerClient {

    private final String tag = "ANDROID_M_a_5";
    private Logger logger = LogManager.getLogger();

    public interface ResetCallback {
        void onResult(int error_code);
    }

    /**
     * A HashSet: each callback is held once and the order of calls is unspecified.
     */
    private Set<ResetCallback> callbacks;
    private Messenger replyMessenger;

    public ResetClient(Messenger messenger) {
        super(messenger);
        callbacks = new HashSet<>();
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // No class loader is set because only an int is read; a missing key reads as 0.
                int errorCode = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);
                for (ResetCallback callback : callbacks) {
                    callback.onResult(errorCode);
                }
            }
        });
    }

    /**
     * Necessary to capture return result from full reset request.
     * @param callback on result callback.
     */
    public void addCallback(ResetCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ResetCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Requests a full reset from the service.
     */
    public int reset(String taskTag) {
        // Returns 0 once the request is sent, and 24 if sending throws or no messenger is
        // connected; the reset outcome comes only through the callbacks.
        int errorCode = -1;
        if (messenger != null) {
            final Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = ServiceCommand.EFullReset.ordinal();
            msg.getData().putString(BundleKey.EBundleKeyTaskTag.toString(), taskTag);
            try {
                messenger.send(msg);
                errorCode = 0;
            } catch (RemoteException e) {
                logger.errorWithThrowable("Reset service request failed", tag, e);
                errorCode = 24;
            }
        }
        else {
            logger.error("Service reset request not connected to service", tag);
            errorCode = 24;
        }
        return errorCode;
    }
}
