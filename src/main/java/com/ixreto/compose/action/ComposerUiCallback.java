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
 * Calls from the composer's presenter to its screen: recipients, subject, body, embedded images,
 * attachments and policies, messages and dialogs, the sending progress and closing the composer.
 * showPolicies passes whether the account settings allow Stationery.AllowNoStationery. showDialog
 * takes title, message and button text as string resource ids, plus listeners for the button,
 * cancel and dismiss.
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
	 * Shows a message with a title.
	 *
	 * @param title   title
	 * @param message message
	 */
	void showTitledMessage(final String title, final String message);

	/**
	 * Sets the subject.
	 *
	 * @param string subject
	 */
	void showSubject(final String string);

	/**
	 * Shows a short notice as a toast.
	 *
	 * @param str notice text
	 */
	void showToast(final String str);

	/**
	 * Shows the policies.
	 *
	 * @param policies          maps the policy and a data file
	 * @param allowNoStationery true when the account settings allow Stationery.AllowNoStationery
	 */
	void showPolicies(final Map<PolicyType, DataSource> policies, final boolean allowNoStationery);

	/**
	 * Hands the original message's attachments to the body view, which looks its embedded images up
	 * in them.
	 *
	 * @param attachments attachments
	 */
	void setEmbeddedImages(final List<? extends AttachmentResponse> attachments);

	/**
	 * Shows an error message.
	 *
	 * @param messageResId string resource id of the message
	 */
	void showErrorMessage(int messageResId);

	/**
	 * Shows the dialog.
	 *
	 * @param title           string resource id of the title
	 * @param message         string resource id of the message
	 * @param button          string resource id of the button text
	 * @param positiveClicked fires when the button is clicked
	 * @param negativeClicked fires when click on Cancel
	 * @param showCancel      true to show a Cancel button
	 */
	void showDialog(int title, int message, int button, DialogInterface.OnClickListener positiveClicked,
	                DialogInterface.OnClickListener negativeClicked, boolean showCancel, DialogInterface.OnDismissListener dismissListener);

	/**
	 * Adds an attachment.
	 *
	 * @param uri the attachment URI
	 */
	void addAttachment(Uri uri);

	/**
	 * Adds an attachment of a known size.
	 *
	 * @param uri       the attachment URI
	 * @param streamLen the attachment data length
	 */
	void addAttachmentWithSize(Uri uri, final long streamLen);

	/**
	 * Hides the attach and policies buttons.
	 */
	void hideAttachAndPoliciesButtons();

	/**
	 * Shows the body.
	 *
	 * @param html     body HTML
	 * @param fromHtml true when the body came from HTML, false for text or a placeholder
	 */
	void showHtmlBody(final String html, boolean fromHtml);

	/**
	 * Shows the loading.
	 */
	void showLoading();

	/**
	 * Hide loading.
	 */
	void hideLoading();

	/**
	 * Shows an error message with a title.
	 *
	 * @param titleResId   string resource id of the title
	 * @param messageResId string resource id of the message
	 */
	void showTitledErrorMessage(int titleResId, int messageResId);

	/**
	 * Hides the body's loading indicator.
	 */
	void hideBodyLoading();

	/**
	 * Closes the composer.
	 */
	void closeComposer();
}
