/*
 * Asks a service over an Android Messenger for all stored accounts and passes the returned list to
 * registered listeners. readAccountList sends a Message with no payload, only the command and a
 * replyTo pointing at this client's reply Messenger. The reply Handler reads the error code and
 * the account list and calls each callback. Listeners stay registered across replies until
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
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Read Account List Client.
 */
public class ReadAccountListClient extends MessengerClient {

    private final String tag = "ANDROID_M_a_8";
    private Logger logger = LogManager.getLogger();

    public interface ReadAccountListCallback {
        void onResult(int error_code, Collection<Entity> account_array_list);
    }

    /**
     * A HashSet, so each callback is held once and the order of calls is unspecified.
     */
    private Set<ReadAccountListCallback> callbacks;
    private Messenger replyMessenger;

    public ReadAccountListClient(Messenger messenger) {
        super(messenger);
        callbacks = new HashSet<>();
        // Bound to the constructing thread's Looper; callbacks run there and should leave the set
        // unchanged while it is iterated.
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Needed so the Bundle can rebuild the Entity objects in the list.
                msg.getData().setClassLoader(Entity.class.getClassLoader());
                int errorCode = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);
                // Unlike the add-list client, the list is read for every error code, so callbacks
                // may get a list or null alongside a nonzero code.
                ArrayList<Entity> accounts = msg.getData().getParcelableArrayList(BundleKey.EBundleKeyAccountArrayList.toString());
                for (ReadAccountListCallback callback : callbacks) {
                    callback.onResult(errorCode, accounts);
                }
            }
        });
    }
    /**
     * Add callback to retrieve all accounts read from the service.
     * @param callback on result callback.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void addCallback(ReadAccountListCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Initiates a service request to read all stored accounts.
     */
    public int readAccountList() {
        // Returns 0 once the request is sent and 24 if sending throws or no messenger is
        // connected; the accounts arrive only through the callbacks.
        int errorCode = -1;
        if (messenger != null) {
            final Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = ServiceCommand.EReadAccountList.ordinal();
            try {
                messenger.send(msg);
                errorCode = 0;
            } catch (RemoteException e) {
                logger.errorWithThrowable("read all accounts service request", tag, e);
                errorCode = 24;
            }
        }
        else {
            logger.error("request to read all accounts is not connected to service", tag);
            errorCode = 24;
        }
        return errorCode;
    }

    public void removeCallback(ReadAccountListCallback callback) {
        callbacks.remove(callback);
    }

}
