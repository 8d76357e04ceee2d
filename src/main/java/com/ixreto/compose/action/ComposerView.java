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
 * Interface used for the composer list.
 */
public interface ComposerView extends PinLockView {

	/**
	 * Displays an email on the screen and enable edition of the values.
	 *
	 * @param toVos               recipients
	 * @param ccVos               CC
	 * @param bccVos              BCC
	 * @param composerAttachments total attachments
	 * @param subject             subject
	 * @param emailBody           email HTML body
	 * @param deliveryReceipt     delivery receipt flag
	 * @param encrypt             encryption flag
	 */
	void showComposer(List<? extends AddressResponse> toVos, List<? extends AddressResponse> ccVos, List<? extends AddressResponse> bccVos,
	                  String subject, List<? extends HeaderKeyValueResponse> customHeaders, String emailBody, Set<Map.Entry<Uri, AttachmentDataModel>> composerAttachments,
	                  List<AttachmentResponse> attachmentsAdapter, String encryptBody, boolean deliveryReceipt, boolean encrypt);

	/**
	 * Shows the subject.
	 *
	 * @param str subject
	 */
	void showSubject(String str);

	/**
	 * Refresh the composer.
	 */
	void refresh();

	/**
	 * Gets the attachments.
	 *
	 * @return attachments
	 */
	List<AttachmentResponse> getAttachments();

	/**
	 * Get attachment picker type.
	 *
	 * @return type
	 */
	MailActionTypes.ActionType getAttachmentPicker();

	/**
	 * Check status of message sending.
	 *
	 * @return true if is sending
	 */
	boolean isSending();

	/**
	 * Show progress bar.
	 */
	void showProgress();

	/**
	 * Hide progress bar.
	 */
	void hideProgress();

	/**
	 * Restore composer state.
	 *
	 * @param savedState state to restore
	 */
	void restoreState(final Bundle savedState);
}
