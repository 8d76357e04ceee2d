/*
 * Handles the authentication-challenge-answer command. It reads an account, the answer text and a
 * task tag from the message and passes them to LoginClient.verifyAuthenticationChallengeAnswer. If
 * verification returns 0, it sets the account's timestamp to the current UTC time and checks
 * getLastUpdatedMillis against the local UserAccountDatabase. It then replies with the resulting
 * error code and the account. Bad input gives 7, -1 from the database gives 8, and database
 * exceptions give 24.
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
 * Authentication Challenge Answer Handler
 */
public class AuthenticationChallengeAnswerHandler {

	private static final String TAG = "ANDROID_m_h";

	/**
	 * Entrance handler of Authentication Challenge Answer with verification
	 *
	 * @param context      Context
	 * @param msg          Message
	 * @param loginService LoginClient
	 * @param logger       Logger
	 */
	public static void handleAuthenticationChallengeAnswer(Context context, Message msg, LoginClient loginService, Logger logger) {
		MailAccount account;
		String answer;
		String taskTag;
		int errorCode;

		// Lets the bundle rebuild the parcelled account as its Entity subclass.
		msg.getData().setClassLoader(Entity.class.getClassLoader());
		account = msg.getData().getParcelable(BundleKey.EBundleKeyAccount.toString());
		answer = msg.getData().getString(BundleKey.EBundleKeyAuthenticationChallengeAnswer.toString());
		taskTag = msg.getData().getString(BundleKey.EBundleKeyTaskTag.toString());
		// A null account or a null or empty answer skips verification entirely and replies 7.
		if (null != account && null != answer && answer.length() > 0) {
			try {
				// taskTag is forwarded as read and may be null if the bundle lacked it.
				errorCode = loginService.verifyAuthenticationChallengeAnswer(account, answer, taskTag);
				// The timestamp and database step only run after a successful verification, and a
				// -1 there turns that success into 8.
				if (0 == errorCode) {
					DateTime currentTime = new DateTime(DateTimeZone.UTC);
					account.setTimestamp(currentTime.getMillis());
					// insert the account into the local database
					UserAccountDatabase db = UserAccountDatabase.getInstance(context);
					long lastUpdatedTime = db.getLastUpdatedMillis(account);
					if (-1 == lastUpdatedTime) {
						errorCode = 8;
						logger.error("Failed to add account into database", TAG);
					}
				}
			} catch (SQLiteException e) {
				logger.errorWithThrowable("SQLiteException: Failed to add the account to the database" + account.getKey(), TAG, e);
				errorCode = 24;
			} catch (SQLException e) {
				logger.errorWithThrowable("SQLiteException: Failed to add the account to the database" + account.getKey(), TAG, e);
				errorCode = 24;
			} catch (IllegalStateException e) {
				logger.errorWithThrowable("SQLiteException: Failed to add the account to the database" + account.getKey(), TAG, e);
				errorCode = 24;
			}
		} else {
			errorCode = 7;
		}

		// Send reply to client
		Messenger replyTo = msg.replyTo;
		if (replyTo != null) {
			Message reply = Message.obtain();
			reply.what = ServiceCommand.EAuthenticationChallengeAnswer.ordinal();
			// On success the account goes back carrying its new timestamp.
			if (null != account) {
				reply.getData().putParcelable(BundleKey.EBundleKeyAccount.toString(), account);
			}
			reply.getData().putInt(BundleKey.EBundleKeyError.toString(), errorCode);
			try {
				replyTo.send(reply);
			} catch (RemoteException e) {
				logger.error("REmote exception", TAG);
			}
		}
	}

}
