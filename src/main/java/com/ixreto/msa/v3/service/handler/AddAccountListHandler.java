/*
 * Handles the add-account-list service command. It unpacks a list of Entity objects from the
 * message bundle, looks each keyed account up in UserAccountDatabase and, for each one not yet
 * stored, sets its timestamp to the current UTC time and checks getLastUpdatedMillis. It then
 * replies to the sender with one error code and the same list. ServiceMessageHandler calls it on
 * the service's handler thread.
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
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.ArrayList;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Handler for adding accounts in database
 */
public class AddAccountListHandler {
	private static final String TAG = "ANDROID_m_f";

	/**
	 * Handle Add Account List
	 *
	 * @param context Context
	 * @param msg     Message
	 * @param logger  Logger
	 */
	public static void handleAddAccountList(Context context, Message msg, Logger logger) {
		// 7 remains when the list is null or empty, or when no account has a key and is new. Each
		// new account overwrites error, so the last one decides: with three new accounts where the
		// first gives -1 and the third succeeds, the reply carries 0.
		int error = 7;
		// Needed before reading so the bundle can recreate Entity objects.
		msg.getData().setClassLoader(Entity.class.getClassLoader());
		ArrayList<Entity> accounts = msg.getData().getParcelableArrayList(BundleKey.EBundleKeyAccountArrayList.toString());
		if (accounts != null && !accounts.isEmpty()) {
			try {
				UserAccountDatabase db = UserAccountDatabase.getInstance(context);
				for (Entity account : accounts) {
					// at least the account must have a key
					if (null != account.getKey() && account.getKey().length() > 0) {
						Entity existingAccount = db.getAccount(account);
						// only accounts not yet stored are added
						if (existingAccount == null) {
							// Assumes each entity from the bundle is a MailAccount; any other
							// Entity type throws ClassCastException, which the catch blocks below
							// do not handle.
							MailAccount mailAccount = (MailAccount) account;
							DateTime currentTime = new DateTime(DateTimeZone.UTC);
							mailAccount.setTimestamp(currentTime.getMillis());

							long lastUpdatedTime = db.getLastUpdatedMillis(account);
							// -1 from getLastUpdatedMillis is taken as failure and sets 8.
							if (-1 == lastUpdatedTime) {
								error = 8;
								logger.error("Failed to add account into database", TAG);
							} else {
								error = 0;
							}
						}
					}
				}
			} catch (SQLiteException e) {
				logger.errorWithThrowable("Failed to add account into database", TAG, e);
			} catch (SQLException e) {
				logger.errorWithThrowable("Failed to add account into database", TAG, e);
			} catch (IllegalStateException e) {
				logger.errorWithThrowable("Failed to add account into database", TAG, e);
			}
		}


		// send the result back to the client.
		Messenger replyTo = msg.replyTo;
		// Without replyTo the result is discarded.
		if (replyTo != null) {
			Message reply = Message.obtain();
			reply.what = ServiceCommand.EAddAccountList.ordinal();
			reply.getData().putInt(BundleKey.EBundleKeyError.toString(), error);
			if (accounts != null) {
				// The list is returned with timestamps set on the accounts that were new.
				reply.getData().putParcelableArrayList(BundleKey.EBundleKeyAccountArrayList.toString(), accounts);
			}
			try {
				replyTo.send(reply);
			} catch (RemoteException e) {
				logger.error("Failed to add account into database", TAG);
			}
		}

	}
}
