package com.ixreto.compose.action;

import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.utils.DataSource;
import com.ixreto.android.uem2.application.utils.PolicyType;
import com.ixreto.account.MessageInfo;

import java.util.List;
import java.util.Map;

/**
 * Interface to send the attachment status.
 */
public interface AttachmentStatusListener {

	/**
	 * Called when the contacts are loaded.
	 *
	 * @param fetchedEmails        recovered emails info
	 * @param fetchedEmailsWipeMap info for each recovered email
	 */
	void onRecipientsResolved(List<String> fetchedEmails, Map<String, ? extends MessageInfo> fetchedEmailsWipeMap);

	/**
	 * Called when the attachments are loaded through the listener.
	 *
	 * @param filteredAttachments filtered attachments
	 * @param showError           show error flag
	 */
	void onAttachmentsLoaded(Map<PolicyType, DataSource> filteredAttachments, boolean showError);

	/**
	 * Called when there is an error loading the attachments through the listener.
	 *
	 * @param errorMessage error message
	 */
	void onAttachmentError(int filterId, String errorMessage);

	/**
	 * Called when the associated attachment info is updated through the listener.
	 *
	 * @param filterId            filter ID this attachment belongs to
	 * @param attachmentWithError attachment with error
	 */
	void onAttachmentUpdated(int filterId, AttachmentResponse attachmentWithError);

	/**
	 * Called when the associated attachment is removed through the listener.
	 *
	 * @param filterId filter ID this attachment belongs to
	 */
	void onAttachmentRemoved(int filterId);
}
