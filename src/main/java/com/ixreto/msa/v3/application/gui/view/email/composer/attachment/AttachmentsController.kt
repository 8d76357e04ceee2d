/*
 * Tracks the attachments of a view container in two stores: URI-based attachments as
 * AttachmentDataModel entries keyed by URI, and server-provided attachments as AttachmentResponse
 * objects. Each add method creates an AttachmentView, adds it to the container and records it.
 * onAttachmentRemoved is triggered by a card's close button and drops both the view and its
 * record. The disabled flag blocks URI adds and all removals.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.attachment

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse
import com.ixreto.attachment.AttachmentHelper

/**
 * Controller of Attachments in the UI.
 */
class AttachmentsController(private val aAttachmentsView: ViewContainer) : AttachmentRemovalListener {

	/**
	 * Keying by URI stops addAttachment and addAttachmentWithSize from adding the same URI twice.
	 */
	private val attachments: HashMap<Uri, AttachmentDataModel> = HashMap()
	var disabled: Boolean = false
	val responses: MutableList<AttachmentResponse> = ArrayList()


	override fun onAttachmentRemoved(v: AttachmentView) {
		if (!disabled) {
			// Cards with an https URI are treated as response attachments. Such a card is removed
			// only if some response's downloadUri parses to the same URI; otherwise the tap is
			// ignored.
			if (v.uri.scheme == "https") {
				val response = responses.firstOrNull { Uri.parse(it.downloadUri) == v.uri }
				if (response != null) {
					(v.parent as ViewGroup).removeView(v)
					responses.remove(response)
				}
			} else {
				(v.parent as ViewGroup).removeView(v)
				removeAttachmentModel(v.uri)
			}
		}
	}

	fun putAttachmentModel(aUri: Uri, aAttachmentData: AttachmentDataModel) {
		attachments.put(aUri, aAttachmentData)
	}

	fun hasAttachment(aUri: Uri): Boolean {
		return attachments.containsKey(aUri)
	}

	val attachmentEntries: Set<Map.Entry<Uri, AttachmentDataModel>>
		get() = attachments.entries

	fun removeAttachmentModel(aUri: Uri) {
		attachments.remove(aUri)
	}

	/**
	 * Add a new attachment from an uri.
	 */
	fun addAttachment(aUri: Uri, aContext: Context) {
		if (!disabled && !hasAttachment(aUri) && AttachmentHelper.canOpen(aUri, aContext)) {
			val item = AttachmentView(aContext, aUri, this)
			aAttachmentsView.addView(item)
			item.getAttachmentModel()?.let { putAttachmentModel(aUri, it) }
		}
	}

	/**
	 * Add a new attachment from the REST API responses.
	 */
	fun addAttachmentResponse(attachmentResponse: AttachmentResponse, aContext: Context) {
		// Unlike the URI adds, this path skips the disabled and duplicate checks and stores no
		// data model. The card's URI is the first link, and the response's file name and size are
		// passed as the name and aSize.
		val uri = Uri.parse(attachmentResponse.links[0].uri)
		val item = AttachmentView(aContext, uri, this, attachmentResponse.fileName, attachmentResponse.size)
		aAttachmentsView.addView(item)
		responses.add(attachmentResponse)
	}

	/**
	 * Add a new attachment from an uri and with its weight already known.
	 */
	fun addAttachmentWithSize(aUri: Uri, aContext: Context, aKnownSize: Long) {
		if (!disabled && !hasAttachment(aUri) && AttachmentHelper.canOpen(aUri, aContext)) {
			val item = AttachmentView(aContext, aUri, this, aKnownSize = aKnownSize)
			aAttachmentsView.addView(item)
			item.getAttachmentModel()?.let { putAttachmentModel(aUri, it) }
		}
	}

}
