package com.ixreto.msa.v3.application.gui.view.email.composer.attachment

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.LinearLayout
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse

/**
 * A LinearLayout where your can add or remove attachments.
 */
class AttachmentsView : LinearLayout, ViewContainer {

	/**
	 * Every add is delegated here; the controller applies the disabled and duplicate checks.
	 */
	var attachmentsController: AttachmentsController

	constructor(aContext: Context, aAttributeSet: AttributeSet) : super(aContext, aAttributeSet) {
		attachmentsController = AttachmentsController(this)
	}

	/**
	 * Add a new attachment from an uri.
	 */
	fun addAttachment(aUri: Uri, aContext: Context) {
		attachmentsController.addAttachment(aUri, aContext)
	}

	/**
	 * Add a new attachment from the REST API responses.
	 */
	fun addAttachmentResponse(attachmentResponse: AttachmentResponse, aContext: Context) {
		attachmentsController.addAttachmentResponse(attachmentResponse, aContext)
	}

	/**
	 * Add a new attachment from an uri and with its weight already known.
	 */
	fun addAttachmentWithSize(aUri: Uri, aContext: Context, aKnownSize: Long) {
		attachmentsController.addAttachmentWithSize(aUri, aContext, aKnownSize)
	}

	override fun setEnabled(enabled: Boolean) {
		super.setEnabled(enabled)
		// Disabling the view also blocks adding and removing attachments, since the controller
		// checks this flag.
		attachmentsController.disabled = !enabled
	}
}
