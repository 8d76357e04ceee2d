package com.ixreto.msa.v3.application.gui.view.email.composer

import com.ixreto.android.uem2.application.rest.response.AttachmentResponse
import com.ixreto.compose.action.MailActionTypes

object EmbeddedAttachments {
    fun findByContentId(aContentID: String?, anAttachmentResponseList : List<AttachmentResponse>) : AttachmentResponse? {
        var embeddedAttachment: AttachmentResponse? = null
        // A null or empty content ID, or an empty list, gives null. A stored content ID matches
        // when it equals the given ID exactly or equals it wrapped in the embedded-image prefix
        // and suffix; the first match wins.
        if (aContentID != null && aContentID.isNotEmpty() && anAttachmentResponseList.isNotEmpty()) {
            embeddedAttachment = anAttachmentResponseList.firstOrNull {
                val attachmentContentID = it.contentId
                attachmentContentID != null && (
                        attachmentContentID == aContentID ||
                                attachmentContentID == MailActionTypes.ContentIdDelimiter.EMBEDDED_IMAGE_CONTENT_ID_PREFIX.value + aContentID + MailActionTypes.ContentIdDelimiter.EMBEDDED_IMAGE_CONTENT_ID_SUFFIX.value
                        )
            }
        }
        return embeddedAttachment
    }

    fun findById(aAttachmentId: String?, anAttachmentResponseList: List<AttachmentResponse>) : AttachmentResponse? {
        var embeddedAttachment: AttachmentResponse? = null
        if (aAttachmentId != null && aAttachmentId.isNotEmpty()) {
            var index = 0
            // Linear scan that stops at the first attachment whose id equals the given one; a null
            // or empty id gives null.
            while (embeddedAttachment == null && index < anAttachmentResponseList.size) {
                val attachment = anAttachmentResponseList[index++]
                if (aAttachmentId == attachment.id) {
                    embeddedAttachment = attachment
                }
            }
        }
        return embeddedAttachment
    }

    fun rewriteEmbeddedSrc(anAttachment: AttachmentResponse, htmlBody: String?): String? {
        var htmlBody = htmlBody
        // Non-embedded attachments and a null body are returned unchanged.
        if (htmlBody != null && anAttachment.isEmbedded) {
            var aID = anAttachment.id
            val attachmentIdLength = aID.length
            // file names are limited to 127 characters
            if (127 < attachmentIdLength) {
                // Truncated the same way as the file name BodyWebView opens, so the path built
                // below matches that file.
                aID = aID.substring(0, 127)
            }
            val toBeReplaced = "src=\"file://" + anAttachment.path + "/" + aID + "\""
            val contentID = anAttachment.contentId
            // Angle brackets are stripped, so content ID "<img1@x>" yields src="cid:img1@x"; every
            // exact occurrence of the file src is replaced.
            val replacement = "src=\"cid:" + contentID.replace("[<>]".toRegex(), "") + "\""
            htmlBody = htmlBody.replace(toBeReplaced, replacement)
        }
        return htmlBody
    }
}
