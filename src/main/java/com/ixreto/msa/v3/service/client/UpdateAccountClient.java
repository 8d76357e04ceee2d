/*
 * Sends an update-account request to the account service over Android Messenger IPC and passes the
 * asynchronous reply to registered listeners. updateAccount takes the current service messenger
 * from TaskManager and posts an EUpdateAccount message carrying the entity, with replyTo set to
 * the messenger built in the constructor. When the service answers, that messenger's handler reads
 * the error code and calls every listener. The value returned by updateAccount only says whether
 * the request was sent; the outcome of the update arrives later through onResult.
 */
package com.ixreto.msa.v3.service.client;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.HashSet;
import java.util.Set;

/**
 * Account Client Interface used to update the account
 */
public class UpdateAccountClient extends MessengerClient {

	public interface UpdateAccountListener {
		/**
		 * On Result
		 *
		 * @param error int
		 */
		void onResult(int error);
	}

	private final String tag = "ANDROID_M_b_3";
	private Logger logger = LogManager.getLogger();
	/**
	 * A HashSet, so a listener added twice is registered once, and the order in which listeners
	 * are called is unspecified.
	 */
	private Set<UpdateAccountListener> listeners = new HashSet<>();

	/**
	 * Reply Messenger
	 */
	private Messenger replyMessenger;

	/**
	 * UpdateAccountClient
	 *
	 * @param messenger Messenger
	 */
	public UpdateAccountClient(Messenger messenger) {
		super(messenger);

		// Handler() with no arguments binds to the Looper of the constructing thread, so the
		// client must be created on a thread that has one; replies are delivered on that thread.
		replyMessenger = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A reply without an error entry is read as 0.
				int error = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);
				for (UpdateAccountListener listener : listeners) {
					listener.onResult(error);
				}
			}
		});
	}

	/**
	 * Add Listener
	 *
	 * @param listener UpdateAccountListener
	 */
	public void addListener(UpdateAccountListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove Listener
	 *
	 * @param listener UpdateAccountListener
	 */
	public void removeListener(UpdateAccountListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Update Account
	 *
	 * @param entity Entity
	 * @return errorId
	 */
	public int updateAccount(Entity entity) {
		// Replaces the inherited messenger with whatever TaskManager holds now, so a null there is
		// treated as not connected.
		messenger = TaskManager.getInstance().getMessenger();

		// not connected to service
		int errorId = 24;
		if (null != messenger) {
			Message msg = Message.obtain();
			msg.replyTo = replyMessenger;
			msg.what = ServiceCommand.EUpdateAccount.ordinal();
			msg.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), entity);
			try {
				messenger.send(msg);
				// 0 here only means the send did not throw; the service's own result comes back
				// through replyMessenger.
				errorId = 0;
			} catch (RemoteException e) {
				logger.errorWithThrowable("update account service request", tag, e);
			}
		} else {
			logger.error("account update request not connected to service", tag);
		}
		return errorId;
	}

}
