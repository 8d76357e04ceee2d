/*
 * Asks a service over an Android Messenger to refresh an account's binding, with at most one
 * request in flight per client. refreshBinding sets bindingInProgress, makes a fresh timestamped
 * task tag and sends the account, the expiry flag and the tag. The reply Handler notifies the
 * callbacks, clears the callback set, resets the flag and removes the tagged task from
 * NetworkTaskQueue. Callbacks are therefore single-shot and must be added before each request,
 * while releaseBinding cancels the current tagged task through NetworkTaskQueue.
 */
package com.ixreto.msa.v3.service.client;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.HashSet;
import java.util.Set;

/**
 * Refresh Binding Client.
 */
public class RefreshBindingClient extends MessengerClient {

    private final String baseTag = "ANDROID_M_a_9";
    private Logger logger = LogManager.getLogger();
    /**
     * Starts as the prefix plus the construction time in milliseconds and is replaced on every
     * request that is sent, so replies, removal and cancellation all use the latest tag.
     */
    private String taskTag = "ANDROID_M_a_9_" + String.valueOf(System.currentTimeMillis());

    public interface RefreshBindingCallback {
        void onResult(int errorCode, Entity account);
    }

    /**
     * Guards against overlapping requests; set on send and cleared by the reply handler or by a
     * failed send.
     */
    private boolean bindingInProgress;
    private Set<RefreshBindingCallback> callbacks;
    private Messenger replyMessenger;

    public RefreshBindingClient(Messenger messenger) {
        super(messenger);
        callbacks = new HashSet<>();
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                msg.getData().setClassLoader(Entity.class.getClassLoader());
                Entity account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());
                int errorCode = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);
                if (26 == errorCode) {
                    if (!callbacks.isEmpty()) {
                        // For error code 26 only the first callback in the set's iteration order
                        // is told, and it receives a null account; the others get nothing before
                        // the set is cleared.
                        callbacks.iterator().next().onResult(26, null);
                    }
                } else {
                    for (RefreshBindingCallback callback : callbacks) {
                        callback.onResult(errorCode, account);
                    }
                }

                // Clearing after every reply makes each callback single-shot: a later
                // refreshBinding needs its listeners added again.
                callbacks.clear();

                bindingInProgress = false;
                // Task removal is keyed by the current taskTag, so it matches the tag sent with
                // the latest request.
                NetworkTaskQueue.removeTask(taskTag);
            }
        });
    }

    /**
     * Add client callback to retrieve result of refresh binding request.
     * @param callback on result callback.
     */
    public void addCallback(RefreshBindingCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Releases the binding state of the refresh binding client.
     */
    public void releaseBinding() {
        // Cancels by the current taskTag only; bindingInProgress and the callback set are not
        // changed here.
        NetworkTaskQueue.cancelTask(taskTag);
    }

    /**
     * Initiate a refresh binding request with the service.
     * @param account to refresh.
     * @param isBindingExpired can be used to expire already stored binding data.
     */
    public void refreshBinding(Entity account, boolean isBindingExpired) {

        // While a request is in flight, further calls return at once without sending anything or
        // calling any callback; a caller that added a callback still gets the pending request's
        // result.
        if (!bindingInProgress) {
            if (messenger != null) {
                bindingInProgress = true;
                // Example: a call at 1700000000000 ms gives "ANDROID_M_a_9_1700000000000", the
                // value the service receives and the reply handler later removes.
                taskTag = baseTag + "_" + String.valueOf(System.currentTimeMillis());
                final Message msg = Message.obtain();
                msg.replyTo = replyMessenger;
                msg.what = ServiceCommand.ERefreshAccountBinding.ordinal();
                msg.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(),
                        account != null ? account : AuthRegistry.getInstance().getAccount());
                msg.getData().putBoolean(BundleKey.EBundleKeyIsBindingExpired.toString(), isBindingExpired);
                msg.getData().putString(BundleKey.EBundleKeyTaskTag.toString(), taskTag);

                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    // The flag is reset so a later call can retry; the callbacks get 24 with a
                    // null account but stay registered, unlike after a reply.
                    bindingInProgress = false;
                    logger.errorWithThrowable("refresh binding service request", baseTag, e);
                    for (RefreshBindingCallback callback : callbacks) {
                        callback.onResult(24, null);
                    }
                }
            }
            else {
                // No messenger: the flag was never set, and callbacks are told 24 with a null
                // account.
                logger.errorUntagged("refresh binding service request failed, messenger is null");
                for (RefreshBindingCallback callback : callbacks) {
                    callback.onResult(24, null);
                }
            }
        }
    }
}
