/*
 * Handles the delete-account command. It removes a MailAccount from UserAccountDatabase and, only
 * if that succeeded, logs it out through LoginClient. It then replies to the sender with the error
 * code and the account. The database step comes first; its failure code 8 prevents the logout
 * call, while a successful delete hands the final code to the logout result.
 */
package com.ixreto.msa.v3.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixreto.logging.Logger;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.LoginClient;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

/**
 * Delete Account Handler
 */
public class DeleteAccountHandler {

	private static final String TAG = "ANDROID_m_k";

	/**
	 * Delete given account from the database and log it out. Reply service message to the client
	 *
	 * @param context      Context
	 * @param msg          Message
	 * @param loginService LoginClient
	 * @param logger       Logger
	 */
	public static void handleDeleteAccount(Context context, Message msg, LoginClient loginService, Logger logger) {
		// Stays 0 when the account fails the check below: nothing is deleted or logged out, yet
		// the reply reports 0.
		int error = 0;
		Entity account;
		String taskTag;
		// Required so the bundle can recreate the Entity subclass.
		msg.getData().setClassLoader(Entity.class.getClassLoader());
		account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());
		taskTag = msg.getData().getString(BundleKey.EBundleKeyTaskTag.toString());
		// instanceof also rejects null, so inside this branch account is non-null and the
		// MailAccount cast is valid.
		if (account instanceof MailAccount && null != account.getKey() && account.getKey().length() > 0) {
			try {
				UserAccountDatabase db = UserAccountDatabase.getInstance(context);
				// Use account to access the database
				db.deleteMainAccount(account);
			} catch (SQLiteException e) {
				// Any database failure sets 8, which in turn skips the logout step.
				error = 8;
				logger.errorWithThrowable("SQLiteException: Failed to forget account " + account.getKey(), TAG, e);
			} catch (SQLException e) {
				error = 8;
				logger.errorWithThrowable("SQLiteException: Failed to forget account" + account.getKey(), TAG, e);
			} catch (IllegalStateException e) {
				error = 8;
				logger.errorWithThrowable("IllegalStateException: Failed to forget account " + account.getKey(), TAG, e);
			}
			if (error == 0) {
				// Runs only after the stored account is gone; its return code becomes the reply's
				// error.
				error = loginService.logout((MailAccount) account, taskTag);
			}
		}

		// Send reply to client
		Messenger replyTo = msg.replyTo;
		if (replyTo != null) {
			Message reply = Message.obtain();
			reply.what = ServiceCommand.EDeleteAccount.ordinal();
			reply.getData().putInt(BundleKey.EBundleKeyError.toString(), error);
			// The account may be null here if the bundle did not contain one.
			if (null != account) {
				reply.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), account);
			}
			try {
				replyTo.send(reply);
			} catch (RemoteException e) {
				logger.error("REmote exception", TAG);
			}
		}
	}

}
