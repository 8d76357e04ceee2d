package com.ixreto.compose.action;

import com.ixreto.android.uem2.application.containers.MessageBase;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;

import java.util.List;

/**
 * Interface used to send the attachments events.
 */
public interface AttachmentListener {

	/**
	 * Sets the status listener to be used for the loaded attachments.
	 *
	 * @param statusListener listener
	 */
	void onAttachmentMenu(AttachmentStatusListener statusListener);

	/**
	 * On attachment uploaded event raised.
	 *
	 * @param messageBase    message
	 * @param attachmentUiId unique attachment ui ID
	 */
	void onAttachmentUploaded(MessageBase messageBase, String attachmentUiId);

	/**
	 * On attachments fetched event raised.
	 *
	 * @param sourceUri     source URI
	 * @param attachmentVoList attachment view objects list
	 */
	void onAttachmentsFetched(String sourceUri, List<? extends AttachmentResponse> attachmentVoList);

	/**
	 * On attachments cleared event raised.
	 */
	void onAttachmentsCleared();

	/**
	 * Called when there is an error.
	 *
	 * @param errorMessage description
	 */
	void showError(final String errorMessage);

	/**
	 * Called when a checkbox is toggled.
	 *
	 * @param messageBase message
	 * @param checked     checked state
	 */
	void onAttachmentToggled(MessageBase messageBase, boolean checked);

	/**
	 * On refresh event raised.
	 */
	void onRefresh();
}
