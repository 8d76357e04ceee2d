/*
 * Build the client on a thread with a Looper, then register listeners, then call loginAccount.
 * loginAccount posts one message to the service with replyTo set to this client's reply Messenger.
 * The service's reply returns on that thread, where the handler unpacks the account, error and any
 * challenge and passes them to every listener. Listeners are kept in a plain HashSet, so add and
 * remove them on the handler's thread. A reply that arrives while no listener is registered is
 * lost.
 */
package com.ixreto.msa.v3.service.client;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.HashSet;
import java.util.Set;

/**
 * Account Client Interface used at a service level to login the account
 */
public class SAMLLoginAccountClient extends MessengerClient {

	/**
	 * Callback for login replies; every registered listener receives each reply.
	 */
	public interface LoginAccountListener {
		/**
		 * OnResult
		 *
		 * @param error     int
		 * @param entity    Entity
		 * @param challenge Challenge
		 */
		void onResult(int error, Entity entity, Challenge challenge);
	}

	/**
	 * Log tag passed with every log call in this class.
	 */
	private final String tag = "ANDROID_M_b_2";
	private Logger logger = LogManager.getLogger();
	/**
	 * A set, so a listener added twice still gets one callback per reply; callbacks run in no
	 * fixed order.
	 */
	private Set<LoginAccountListener> listeners = new HashSet<>();

	/**
	 * Reply Messenger
	 */
	private Messenger replyMessenger;

	/**
	 * SAMLLoginAccountClient
	 *
	 * @param messenger Messenger
	 */
	public SAMLLoginAccountClient(Messenger messenger) {
		// The inherited messenger field holds the service Messenger; null means there is no
		// service connection.
		super(messenger);

		// The Handler binds to the Looper of the constructing thread, so the client must be built
		// on a thread that has one; replies are handled there.
		replyMessenger = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Null if the reply carries no account.
				Entity account;
				Challenge challenge;
				// Set before reading the parcelable so the bundle can unmarshal the Entity class.
				msg.getData().setClassLoader(Entity.class.getClassLoader());
				account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());
				// A reply without an error value reads as 0.
				int error = msg.getData().getInt(BundleKey.EBundleKeyError.toString(), 0);
				challenge = null;
				// error 17 comes with an authentication challenge
				if (17 == error) {
					// For any other error, challenge stays null even if the bundle holds one.
					challenge = msg.getData().getParcelable(BundleKey.EBundleKeyAuthenticationChallenge.toString());
				}
				// Listeners must not add or remove themselves from onResult; changing the set
				// during this loop throws ConcurrentModificationException.
				for (LoginAccountListener listener : listeners) {
					// Every listener gets the same three values, including replies to requests it
					// did not send itself.
					listener.onResult(error, account, challenge);
				}
			}
		}
		);
	}

	/**
	 * Add Listener
	 *
	 * @param listener LoginAccountListener
	 */
	public void addListener(LoginAccountListener listener) {
		// Adding a listener that is already present changes nothing.
		listeners.add(listener);
	}

	/**
	 * Login Account
	 *
	 * @param entity  Entity
	 * @param key     Key
	 * @param taskTag Task Tag
	 * @return Error ID
	 */
	public int loginAccount(Entity entity, String key, String taskTag) {
		// not connected to service
		int errorId = 24;
		// Uses the messenger given at construction; it is not fetched again here.
		if (null != messenger) {
			// Taken from the framework's message pool instead of being allocated.
			Message msg = Message.obtain();
			// Without replyTo the service would have no Messenger to answer, and the listeners
			// would never run.
			msg.replyTo = replyMessenger;
			// The command is sent as an enum ordinal, so both sides must use the same
			// ServiceCommand order.
			msg.what = ServiceCommand.ESAMLLoginAccount.ordinal();
			// The entity, key and task tag travel in the message data under the BundleKey names
			// the service reads.
			msg.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), entity);
			msg.getData().putString(BundleKey.EBundleKeyKey.toString(), key);
			msg.getData().putString(BundleKey.EBundleKeyTaskTag.toString(), taskTag);
			try {
				messenger.send(msg);
				// 0 only means the request was sent; the login result arrives later through the
				// listeners.
				errorId = 0;
			} catch (RemoteException e) {
				// After a failed send, errorId stays 24, the same code as not being connected.
				logger.errorWithThrowable("login account service request", tag, e);
			}
		} else {
			logger.error("login account request not connected to service", tag);
		}
		// Returns 0 or 24 only; any login error comes later as onResult's error.
		return errorId;
	}

	/**
	 * Remove Listener
	 *
	 * @param listener LoginAccountListener
	 */
	public void removeListener(LoginAccountListener listener) {
		// Removing a listener that was never added does nothing.
		listeners.remove(listener);
	}

}
