/*
 * Sends an update-registration-time request for an account to the account service over Messenger
 * IPC and passes the reply to listeners. updateRegistrationTime posts an EUpdateRegistrationTime
 * message with the entity and sets replyTo to the messenger created in the constructor. That
 * messenger's handler reads the error code, unparcels the returned account only on success, and
 * calls every listener with both values. The return value of updateRegistrationTime reports only
 * whether the send succeeded; the service's result comes later through onResult.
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
 * Account Client Interface used to update the registration time of an account
 */
public class UpdateRegistrationTimeClient extends MessengerClient {

	/**
	 * Listeners get a null account whenever error is nonzero.
	 */
	public interface UpdateRegistrationTimeListener {
		/**
		 * On Result
		 *
		 * @param error   int
		 * @param account Entity
		 */
		void onResult(int error, Entity account);
	}

	private final String tag = "ANDROID_M_b_4";
	private Logger logger = LogManager.getLogger();
	private Set<UpdateRegistrationTimeListener> listeners = new HashSet<>();

	/**
	 * Reply Messenger
	 */
	private Messenger replyMessenger;

	/**
	 * UpdateRegistrationTimeClient
	 *
	 * @param messenger Messenger
	 */
	public UpdateRegistrationTimeClient(Messenger messenger) {
		super(messenger);

		// The no-argument Handler uses the constructing thread's Looper, so construction must
		// happen on a thread that has one, and callbacks run there.
		replyMessenger = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Entity account;
				int error = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);
				account = null;

				if (0 == error) {
					// The bundle needs Entity's class loader to rebuild the parcelled account;
					// this must be set before getParcelable.
					msg.getData().setClassLoader(Entity.class.getClassLoader());
					account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());
				}

				for (UpdateRegistrationTimeListener listener : listeners) {
					listener.onResult(error, account);
				}
			}
		});
	}

	/**
	 * Add Listener
	 *
	 * @param listener UpdateRegistrationTimeListener
	 */
	public void addListener(UpdateRegistrationTimeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove Listener
	 *
	 * @param listener UpdateRegistrationTimeListener
	 */
	public void removeListener(UpdateRegistrationTimeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Update Registration Time
	 *
	 * @param entity Entity
	 * @return errorId int
	 */
	public int updateRegistrationTime(Entity entity) {
		// Reads the service messenger fresh on every call; null means the service is not bound and
		// the method returns 24 without sending.
		messenger = TaskManager.getInstance().getMessenger();

		// not connected to service
		int errorId = 24;
		if (null != messenger) {
			Message msg = Message.obtain();
			msg.replyTo = replyMessenger;
			msg.what = ServiceCommand.EUpdateRegistrationTime.ordinal();
			msg.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), entity);
			try {
				messenger.send(msg);
				// Only confirms delivery to the service; the update itself may still fail and is
				// reported to listeners.
				errorId = 0;
			} catch (RemoteException e) {
				logger.errorWithThrowable("update registration time service request", tag, e);
			}
		} else {
			logger.error("registration update request not connected to service", tag);
		}
		return errorId;
	}

}
