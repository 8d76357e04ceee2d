/*
 * Handles the full-reset command: it reads every root account from UserAccountDatabase, resets its
 * tables, then logs each of those accounts out through LoginClient. The accounts are loaded before
 * the reset so the logout list survives the wipe. If the load or the reset throws, nothing is
 * logged out and the reply carries 8; otherwise it carries 0.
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

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

/**
 * Full Reset Handler
 */
public class FullResetHandler {

	private static final String TAG = "ANDROID_m_l";

	/**
	 * Reset the database and log out all accounts
	 *
	 * @param context      Context
	 * @param msg          Message
	 * @param loginService LoginClient
	 * @param logger       Logger
	 */
	public static void handleFullReset(Context context, Message msg, LoginClient loginService, Logger logger) {
		int error;
		List<Entity> accounts = new ArrayList<Entity>();
		String taskTag;

		taskTag = msg.getData().getString(BundleKey.EBundleKeyTaskTag.toString());
		error = 0;
		// Order matters: loadRootAccounts must run before resetTables, or the list to log out
		// would be empty.
		try {
			UserAccountDatabase db = UserAccountDatabase.getInstance(context);
			// get all the accounts from database
			db.loadRootAccounts(accounts);
			// reset the database
			db.resetTables();
		} catch (SQLiteException e) {
			logger.errorWithThrowable("SQLiteException: Failed to reset accounts table", TAG, e);
			error = 8;
		} catch (SQLException e) {
			logger.errorWithThrowable("SQLiteException: Failed to reset account table", TAG, e);
			error = 8;
		} catch (IllegalStateException e) {
			logger.errorWithThrowable("IllegalStateException: Failed to reset accounts table", TAG, e);
			error = 8;
		}
		// Logout results are ignored, so the reply reflects only the database step.
		if (error == 0) {
			// logout each account
			for (Entity account : accounts) {
				// Each loaded Entity is cast to MailAccount; another type would throw
				// ClassCastException here.
				loginService.logout((MailAccount) account, taskTag);
			}
		}

		// send reply to client
		Messenger replyTo = msg.replyTo;
		if (replyTo != null) {
			Message reply = Message.obtain();
			// The reply is tagged with EDeleteAccount's ordinal, so the client receives it under
			// that command.
			reply.what = ServiceCommand.EDeleteAccount.ordinal();
			reply.getData().putInt(BundleKey.EBundleKeyError.toString(), error);
			try {
				replyTo.send(reply);
			} catch (RemoteException e) {
				logger.error("REmote exception", TAG);
			}
		}
	}

}
