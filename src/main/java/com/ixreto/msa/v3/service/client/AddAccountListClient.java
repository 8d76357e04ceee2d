/*
 * Sends an add-account-list request to a service over an Android Messenger and hands the service's
 * reply to one callback. addAccountList puts the accounts into a Message whose replyTo is this
 * client's own reply Messenger. The service answers later through that Messenger's Handler, which
 * reads the error code and, on success, the returned accounts. The callback stored by setCallback
 * fires once and is then cleared, so it has to be set again before each request whose result
 * matters.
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

/**
 * Add Account List Client.
 */
public class AddAccountListClient extends MessengerClient {

    private final String tag = "ANDROID_M_a_1";
    private Logger logger = LogManager.getLogger();

    public interface AddAccountListCallback {
        void onResult(int error_code, ArrayList<Entity> account_array_list);
    }

    /**
     * Single-shot listener: the reply handler sets it back to null after one delivery.
     */
    private AddAccountListCallback callback;
    private Messenger replyMessenger;

    public AddAccountListClient(Messenger messenger) {
        super(messenger);
        // A Handler built without a Looper argument binds to the constructing thread's Looper, so
        // replies and the callback run on that thread.
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The class loader has to be set before reading parcelables so the Bundle can
                // rebuild Entity objects from the reply.
                msg.getData().setClassLoader(Entity.class.getClassLoader());
                int errorCode
                        = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);
                ArrayList<Entity> accounts = null;
                // Accounts are read only for error code 0; a reply without the error key also
                // counts as 0, so its account list is read.
                if (0 == errorCode) {
                    accounts = msg.getData().getParcelableArrayList(BundleKey.EBundleKeyAccountArrayList.toString());
                }

                if (callback != null) {
                    callback.onResult(errorCode, accounts);
                    // Cleared so that a later reply arriving without a new setCallback call is
                    // dropped.
                    callback = null;
                }
            }
        });
    }

    /**
     * Adds a list of accounts to the service repository.
     * @param accountArrayList add accounts.
     */
    public int addAccountList(ArrayList<Entity> accountArrayList) {
        // The return value only reports whether the message reached the service's Messenger: 0
        // when sent, 24 when sending throws or no messenger is connected; the add result itself
        // comes through the callback.
        int errorCode = -1;
        if (messenger != null) {
            final Message msg = Message.obtain();
            msg.what = ServiceCommand.EAddAccountList.ordinal();
            msg.replyTo = replyMessenger;
            msg.getData().putParcelableArrayList(BundleKey.EBundleKeyAccountArrayList.toString(), accountArrayList);

            try {
                messenger.send(msg);
                errorCode = 0;
            } catch (RemoteException e) {
                logger.errorWithThrowable("add account list service request", tag, e);
                errorCode = 24;
            }
        }
        else {
            logger.error("add account list request not connected to service", tag);
            errorCode = 24;
        }
        return errorCode;
    }

    /**
     * Set callback to get result of adding account list request.
     * @param callback on result callback.
     */
    public void setCallback(AddAccountListCallback callback) {
        this.callback = callback;
    }
}
