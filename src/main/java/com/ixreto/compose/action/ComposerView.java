package com.ixreto.compose.action;

import android.net.Uri;
import android.os.Bundle;

import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.rest.response.HeaderKeyValueResponse;
import com.ixreto.pinlock.view.PinLockView;
import com.ixreto.msa.v3.application.gui.view.email.composer.attachment.AttachmentDataModel;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The composer's presenter, as the composer screen and its body view use it: it loads the
 * contacts, policies, original body and embedded images, and sends the message. showError, from
 * PinLockView, pre-fills the recipients, subject and attachments.
 */
public interface ComposerView extends PinLockView {

	/**
	 * Builds the message and sends it. Unless skipSecureChecks is set, a secure message with Bcc
	 * recipients is refused and a non-secure reply to a secure message asks for confirmation first.
	 *
	 * @param to                  recipients
	 * @param cc                  CC
	 * @param bcc                 BCC
	 * @param subject             subject
	 * @param policyHeaders       policy headers added to the message
	 * @param policyId            policy id
	 * @param attachments         attachments added in the composer
	 * @param attachmentResponses attachments that belong to the composer body
	 * @param body                email HTML body
	 * @param ccm                 true for a secure (ccm) message
	 * @param skipSecureChecks    true to send without the secure-message checks
	 */
	void sendEmail(List<? extends AddressResponse> to, List<? extends AddressResponse> cc, List<? extends AddressResponse> bcc,
	               String subject, List<? extends HeaderKeyValueResponse> policyHeaders, String policyId, Set<Map.Entry<Uri, AttachmentDataModel>> attachments,
	               List<AttachmentResponse> attachmentResponses, String body, boolean ccm, boolean skipSecureChecks);

	/**
	 * Queues one embedded image of the original message for download.
	 *
	 * @param embeddedImageId id of the embedded image
	 */
	void requestEmbeddedImage(String embeddedImageId);

	/**
	 * Loads the policies of the current account.
	 */
	void loadPolicies();

	/**
	 * Gets the attachments.
	 *
	 * @return attachments
	 */
	List<AttachmentResponse> getAttachments();

	/**
	 * Gets the composer's action type (new message, reply, forward and so on).
	 *
	 * @return type
	 */
	MailActionTypes.ActionType getActionType();

	/**
	 * Tells whether the original message was a secure (ccm) message.
	 *
	 * @return true if the original message was secure
	 */
	boolean isOriginalSecure();

	/**
	 * Loads the original message body.
	 */
	void loadOriginalBody();

	/**
	 * Loads the account's contacts.
	 */
	void loadContacts();

	/**
	 * Restore composer state.
	 *
	 * @param savedState state to restore
	 */
	void restoreState(final Bundle savedState);
}
