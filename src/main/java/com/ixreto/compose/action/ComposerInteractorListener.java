package com.ixreto.compose.action;

import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.utils.DataSource;
import com.ixreto.android.uem2.application.utils.PolicyType;
import com.ixreto.account.MessageInfo;

import java.util.List;
import java.util.Map;

/**
 * Results of the composer's interactor: the contacts, the policies, the original message body,
 * each embedded image and the send result.
 */
public interface ComposerInteractorListener {

	/**
	 * Called when the contacts are loaded.
	 *
	 * @param fetchedEmails        recovered emails info
	 * @param fetchedEmailsWipeMap info for each recovered email
	 */
	void onRecipientsResolved(List<String> fetchedEmails, Map<String, ? extends MessageInfo> fetchedEmailsWipeMap);

	/**
	 * Called when the policies of the current account are loaded.
	 *
	 * @param policies          the account's policies
	 * @param allowNoStationery true when the account settings allow Stationery.AllowNoStationery
	 */
	void onPoliciesLoaded(Map<PolicyType, DataSource> policies, boolean allowNoStationery);

	/**
	 * Called when loading the original message body has finished.
	 *
	 * @param resultCode result code of the load, 0 on success
	 * @param body       the body text
	 */
	void onBodyLoaded(int resultCode, String body);

	/**
	 * Called when downloading one embedded image has finished.
	 *
	 * @param resultCode result code of the download, 0 on success
	 * @param attachment the embedded image's attachment
	 */
	void onEmbeddedImageLoaded(int resultCode, AttachmentResponse attachment);

	/**
	 * Called when sending the message has finished.
	 *
	 * @param resultCode result code of the send request, 0 on success
	 */
	void onSendFinished(int resultCode);
}
