/*
 * Runs on the service side: every message sent to the service arrives in handleMessage on the
 * looper's thread. The message's what value is turned back into a ServiceCommand, and the matching
 * static handler is called. The context, logger and a single LoginClient are handed to those
 * handlers. Each handler reads its own bundle keys and replies to msg.replyTo itself.
 */
package com.ixreto.msa.v3.service.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.api.service.LoginClient;
import com.ixreto.api.service.RemoteApi;
import com.ixreto.msa.v3.service.ServiceCommand;

/**
 * Handler for the event messages sent to the Service.
 */
public class ServiceMessageHandler extends Handler {

	private final Context context;
	/**
	 * One LoginClient created in the constructor and shared by every login-related command.
	 */
	private final LoginClient accountService;
	private Logger logger = LogManager.getLogger();

	/**
	 * Handler
	 *
	 * @param context Context
	 * @param looper  Service Looper
	 */
	public ServiceMessageHandler(Context context, Looper looper) {
		// Ties processing to the given looper, so messages are handled one at a time in arrival
		// order.
		super(looper);
		this.context = context;
		this.accountService = new LoginClient(context);
	}

	@Override
	public void handleMessage(Message msg) {
		// what must be a ServiceCommand ordinal, as the clients set it with ordinal(); a value
		// outside the enum's range throws ArrayIndexOutOfBoundsException before the switch.
		ServiceCommand cmd = ServiceCommand.values()[msg.what];
		switch (cmd) {
			case EAddAccountList:
				AddAccountListHandler.handleAddAccountList(context, msg, logger);
				break;

			case EDeleteAccount:
				DeleteAccountHandler.handleDeleteAccount(context, msg, accountService, logger);
				break;

			case EFullReset:
				FullResetHandler.handleFullReset(context, msg, accountService, logger);
				break;

			case ERefreshAccountBinding:
				RefreshAccountBindingHandler.handleRefreshAccountBinding(context, msg, accountService, logger);
				break;

			case ELoginAccount:
				LoginAccountHandler.handleLoginAccount(context, msg, accountService, logger);
				break;

			case ESAMLLoginAccount:
				SAMLLoginAccountHandler.handleSAMLLoginAccount(context, msg, accountService, logger);
				break;

			case EAuthenticationChallengeAnswer:
				AuthenticationChallengeAnswerHandler.handleAuthenticationChallengeAnswer(context, msg, accountService,
						logger);
				break;

			case EChangePassword:
				ChangePasswordHandler.handleChangePassword(context, msg, accountService, logger);
				break;

			case EDelegateAccountList:
				// This handler gets a new RemoteApi for each message and the database instance
				// passed in directly, instead of the shared LoginClient.
				DelegateAccountListHandler.handleDelegateAccountList(context, msg, logger, new RemoteApi(), UserAccountDatabase.getInstance(context));
				break;

			case EUpdateRegistrationTime:
				UpdateRegistrationTimeHandler.handleUpdateRegistrationTime(context, msg, logger);
				break;

			case EUpdateAccount:
				UpdateAccountHandler.handleUpdateAccount(context, msg, logger);
				break;

			case EReadAccountList:
				ReadAccountListHandler.handleReadAccountList(context, msg, logger);
				break;

			case EResetAllRegistrationTime:
				ResetAllRegistrationTimeHandler.handleResetAllRegistrationTime(context, msg, logger);
				break;

			case ERemoveDelegateAccount:
				RemoveDelegateAccountHandler.handleRemoveDelegateAccount(context, msg, logger);
				break;

			case EGoodSSOLoginAccount:
				GoodSsoLoginHandler.handleGoodSsoLogin(context, msg, accountService, logger);
				break;

			default:
				// Commands with no case here fall back to Handler's default, which does nothing,
				// so the sender gets no reply.
				super.handleMessage(msg);
				break;
		}
	}

}
