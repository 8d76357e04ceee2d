/*
 * Holds what one attachment card shows (image flag, icon, directory, name, size, preview) as a
 * read-only value with hand-written equality, so that a controller can store it per URI. Two
 * models are equal only when all six fields match.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.attachment

import android.graphics.drawable.Drawable

/**
 * Contains all the information to display an attachment in the UI.
 */
class AttachmentDataModel(
		val aShowImage: Boolean,
		val aIcon: Drawable?,
		val aDirectory: String,
		val aName: String,
		val aSize: Long?,
		val aPreviewImage: Drawable?) {

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is AttachmentDataModel) return false

		if (aShowImage != other.aShowImage) return false
		if (aIcon != other.aIcon) return false
		if (aDirectory != other.aDirectory) return false
		if (aName != other.aName) return false
		if (aSize != other.aSize) return false
		if (aPreviewImage != other.aPreviewImage) return false

		return true
	}

	override fun hashCode(): Int {
		// The hash uses the same six fields in the same order as equals. It starts from 1 or 0 for
		// the flag and adds 0 for each null, so equal models always get equal hashes.
		var result = if (aShowImage) 1 else 0
		result = 31 * result + (aIcon?.hashCode() ?: 0)
		result = 31 * result + aDirectory.hashCode()
		result = 31 * result + aName.hashCode()
		result = 31 * result + (aSize?.hashCode() ?: 0)
		result = 31 * result + (aPreviewImage?.hashCode() ?: 0)
		return result
	}

	override fun toString(): String {
		return "AttachmentDataModel(aShowImage=$aShowImage, aIcon=$aIcon, aDirectory=$aDirectory, aName=$aName, aSize=$aSize, aPreviewImage=$aPreviewImage)"
	}
}
