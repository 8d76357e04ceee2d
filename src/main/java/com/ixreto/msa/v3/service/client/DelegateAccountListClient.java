package com.ixreto.msa.v3.service.client;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.account.async.TaskManager;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Delegate Account List Client.
 */
public class DelegateAccountListClient extends MessengerClient {

    private final String tag = "ANDROID_M_a_3";
    private Logger logger = LogManager.getLogger();

    public interface DelegateAccountListCallback {
        void onResult(int error_code, Collection<Entity> account_array_list);
    }

    /**
     * Callbacks stay registered across replies until removeCallback. The set keeps a duplicate
     * registration only once.
     */
    private Set<DelegateAccountListCallback> callbacks;
    private Messenger replyMessenger;

    public DelegateAccountListClient(Messenger messenger) {
        super(messenger);
        callbacks = new HashSet<>();
        // The Handler binds to the constructing thread's Looper, and replies are delivered there.
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                msg.getData().setClassLoader(Entity.class.getClassLoader());
                int errorCode
                        = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);
                ArrayList<Entity> accounts = null;
                // Accounts are read only when the code is 0. On any error the callbacks get a null
                // collection.
                if (0 == errorCode) {
                    accounts = msg.getData().getParcelableArrayList(BundleKey.EBundleKeyAccountArrayList.toString());
                }
                // All callbacks receive every reply, whichever caller asked. Do not add or remove
                // callbacks inside onResult, or the HashSet iteration throws
                // ConcurrentModificationException.
                for (DelegateAccountListCallback callback : callbacks) {
                    callback.onResult(errorCode, accounts);
                }
            }
        });
    }

    /**
     * Add callback to get result of read delegate account list request.
     * @param callback on result callback.
     */
    public void addCallback(DelegateAccountListCallback callback) {
        callbacks.add(callback);
    }
    /**
     * Remove callback from get result of read delegate account list request.
     * @param callback on result callback.
     */
    public void removeCallback(DelegateAccountListCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Requests the list of delegate accounts of an account.
     * @param account account to request delegate accounts
     * @param taskTag request tag.
     */
    public int getDelegateAccounts(Entity account, String taskTag) {
        // take the current service messenger before each request
        messenger = TaskManager.getInstance().getMessenger();
        // The messenger was just replaced from TaskManager, so the constructor's messenger is not
        // what this request uses. If TaskManager returns null, this returns 24 even when the
        // constructor got a live messenger.
        int errorCode = -1;
        if (messenger != null) {
            final Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = ServiceCommand.EDelegateAccountList.ordinal();
            msg.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), account);
            msg.getData().putString(BundleKey.EBundleKeyTaskTag.toString(), taskTag);
            try {
                messenger.send(msg);
                errorCode = 0;
            } catch (RemoteException e) {
                logger.errorWithThrowable("get delegate accounts service request", tag, e);
                errorCode = 24;
            }
        }
        else {
            logger.error("delegate accounts request not connected to service", tag);
            errorCode = 24;
        }
        return errorCode;
    }

}
