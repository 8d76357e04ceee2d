package com.ixreto.compose.action;

import com.ixreto.android.uem2.application.containers.MessageBase;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;

import java.util.List;

/**
 * The composer's interactor: loads the contacts, the policies, the original message body and its
 * embedded images, and sends the message. Results go back to the ComposerInteractorListener.
 */
public interface ComposerInteractor {

	/**
	 * Sets the listener that receives the results.
	 *
	 * @param listener listener
	 */
	void setPresenter(ComposerInteractorListener listener);

	/**
	 * Sends a held message on, as a forward of the original message.
	 *
	 * @param messageBase message
	 * @param messageId   id of the original held message
	 */
	void forwardHeldMessage(MessageBase messageBase, String messageId);

	/**
	 * Downloads one embedded image.
	 *
	 * @param embeddedImageId  id of the embedded image
	 * @param attachmentVoList attachments of the original message, searched for that id
	 */
	void downloadEmbeddedImage(String embeddedImageId, List<? extends AttachmentResponse> attachmentVoList);

	/**
	 * Loads the account's contacts.
	 */
	void loadContacts();

	/**
	 * Loads the original message body.
	 *
	 * @param bodyUri body link of the original message
	 */
	void loadMessageBody(final String bodyUri);

	/**
	 * Sends a message.
	 *
	 * @param messageBase message
	 * @param secure      true for the secure (ccm) send
	 */
	void sendMessage(MessageBase messageBase, boolean secure);

	/**
	 * Loads the policies of the current account.
	 */
	void loadPolicies();
}
