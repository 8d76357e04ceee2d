package com.ixreto.compose.action;

import android.content.DialogInterface;
import android.net.Uri;

import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.utils.DataSource;
import com.ixreto.android.uem2.application.utils.PolicyType;
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Callbacks from the composer to its screen: addresses, title, body and attachments display,
 * dialogs, loading and progress, and the send, draft and back actions. showAttachments tells the
 * screen whether attachments are already uploading. onProgressChanged reports the index of the
 * attachment being sent against the size of all attachment data. showDialog takes title, message
 * and icon as int values, plus listeners for yes, cancel and dismiss.
 */
public interface ComposerUiCallback {
	/**
	 * Show addresses.
	 *
	 * @param toVos  to
	 * @param ccVos  cc
	 * @param bccVos bcc
	 */
	void showAddresses(final List<Contact> toVos, final List<Contact> ccVos, final List<Contact> bccVos);

	/**
	 * Show recipients.
	 *
	 * @param data recipients
	 */
	void showRecipients(final ArrayList<Contact> data);

	/**
	 * Shows an error depending on the type.
	 *
	 * @param creator who called the method (composer or recipient)
	 * @param str     email
	 */
	void showAddressError(final String creator, final String str);

	/**
	 * Sets the title of the action bar.
	 *
	 * @param string string
	 */
	void showTitle(final String string);

	/**
	 * Shows the body.
	 *
	 * @param str body
	 */
	void showBody(final String str);

	/**
	 * Show the attachments.
	 *
	 * @param filteredAttachments maps the policy and a data file
	 * @param isUploading         true if is already uploading attachments
	 */
	void showAttachments(final Map<PolicyType, DataSource> filteredAttachments, final boolean isUploading);

	/**
	 * Sets the attachments.
	 *
	 * @param attachments attachments
	 */
	void onAttachmentsSet(final List<? extends AttachmentResponse> attachments);

	/**
	 * Called when a dialog is selected.
	 *
	 * @param result selection
	 */
	void onDialogSelected(int result);

	/**
	 * Shows the dialog.
	 *
	 * @param title           title
	 * @param message         message
	 * @param icon            icon
	 * @param positiveClicked fires when click on Yes
	 * @param negativeClicked fires when click on Cancel
	 */
	void showDialog(int title, int message, int icon, DialogInterface.OnClickListener positiveClicked,
	                DialogInterface.OnClickListener negativeClicked, boolean cancelable, DialogInterface.OnDismissListener dismissListener);

	/**
	 * Called when an image is selected.
	 *
	 * @param selectedImage the selected image URI
	 */
	void onImageSelected(Uri selectedImage);

	/**
	 * Called when an attachment is added.
	 *
	 * @param uri       the attachment URI
	 * @param streamLen the attachment data length
	 */
	void onAttachmentAdded(Uri uri, final long streamLen);

	/**
	 * Called if the user is attempting to send an email.
	 */
	void onSendClicked();

	/**
	 * Called when the signature has changed.
	 *
	 * @param signature signature
	 * @param usedSign  true if it's selected
	 */
	void onSignatureChanged(final String signature, boolean usedSign);

	/**
	 * Shows the loading.
	 */
	void showLoading();

	/**
	 * Hide loading.
	 */
	void hideLoading();

	/**
	 * Notifies the composer of the attachments progress.
	 *
	 * @param indexOfAttachment index of the attachment being sent.
	 * @param sizeOfAttachments size of the complete attachments data.
	 */
	void onProgressChanged(int indexOfAttachment, int sizeOfAttachments);

	/**
	 * Notifies the composer of the backpress event.
	 */
	void onBackPressed();

	/**
	 * Called if the user is attempting to save the composition as a draft.
	 */
	void onDraftSaved();
}
