/*
 * Handles the Good SSO login command. It reads an account, a key from EBundleGDKey and a task tag.
 * It deletes any stored copy of the account from UserAccountDatabase, then calls
 * LoginClient.loginGoodSso. On success it stamps the account with the current UTC time and calls
 * getLastUpdatedMillis. It replies with the error code and the account; a missing key gives 7 and
 * database exceptions give 8.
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

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Good SSO Login Handler
 */
public class GoodSsoLoginHandler {

	private static final String TAG = "ANDROID_M_d_5";

	/**
	 * Login given account with given key.
	 * Reply the result message to the client.
	 *
	 * @param context      Context
	 * @param msg          Message
	 * @param loginService LoginClient
	 * @param logger       Logger
	 */
	public static void handleGoodSsoLogin(Context context, Message msg, LoginClient loginService, Logger logger) {
		Entity account;
		String gdKey;
		String taskTag;
		int error;

		msg.getData().setClassLoader(Entity.class.getClassLoader());
		account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());
		gdKey = msg.getData().getString(BundleKey.EBundleGDKey.toString());
		taskTag = msg.getData().getString(BundleKey.EBundleKeyTaskTag.toString());
		// 8 is the starting value, but it is replaced by the login result once the try block
		// reaches the login call.
		error = 8;
		// The account must have valid key
		if (null != account && null != account.getKey() && account.getKey().length() > 0) {
			try {
				UserAccountDatabase db = UserAccountDatabase.getInstance(context);

				// delete the stored account before logging in again
				Entity accountFromWebpass = db.getAccount(account);
				// The stored copy is removed before login, so after a failed login the database no
				// longer holds this account.
				if (accountFromWebpass != null) {
					db.deleteMainAccount(accountFromWebpass);
				}
				// Casts to MailAccount and forwards gdKey and taskTag even if either is null.
				error = loginService.loginGoodSso((MailAccount) account, gdKey, taskTag);
				// Only a successful login updates the timestamp and touches the database again.
				if (0 == error) {
					DateTime currentTime = new DateTime(DateTimeZone.UTC);
					account.setTimestamp(currentTime.getMillis());

					// insert the account into the local database
					db.getLastUpdatedMillis(account);
				}
			} catch (SQLiteException e) {
				error = 8;
				logger.errorWithThrowable("SQLiteException: Failed to add the account to the database " + account.getKey(), TAG, e);
			} catch (SQLException e) {
				error = 8;
				logger.errorWithThrowable("SQLiteException: Failed to add the account to the database" + account.getKey(), TAG, e);
			} catch (IllegalStateException e) {
				error = 8;
				logger.errorWithThrowable("IllegalStateException: Failed to add the account to the database " + account.getKey(), TAG, e);
			}
		} else {
			error = 7;
		}

		// Send reply message to the client
		Messenger replyTo = msg.replyTo;
		if (replyTo != null) {
			Message reply = Message.obtain();
			reply.what = ServiceCommand.EGoodSSOLoginAccount.ordinal();
			if (null != account) {
				// The reply includes the account, with its new timestamp on success.
				reply.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), account);
			}
			reply.getData().putInt(BundleKey.EBundleKeyError.toString(), error);
			try {
				replyTo.send(reply);
			} catch (RemoteException e) {
				logger.error("REmote exception", TAG);
			}
		}
	}

}
