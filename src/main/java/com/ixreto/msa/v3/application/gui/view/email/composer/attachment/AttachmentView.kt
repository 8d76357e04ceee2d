/*
 * Builds a card for one attachment URI. The constructor inflates the layout and works out the MIME
 * type, directory, name, size and a preview drawable, mostly through the content resolver.
 * bindViews then pushes these values into the child views. Passing a name or size skips the
 * matching resolver lookup. The close button hands this view to the removal listener, and
 * getAttachmentModel exports the collected fields as an AttachmentDataModel.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.attachment

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.ixreto.R
import com.ixreto.attachment.AttachmentHelper
import java.io.FileNotFoundException

/**
 * View displaying an attachment.
 *
 * Supports display the right icon for its type and to display an image preview in gallery if possible.
 */
class AttachmentView(aContext: Context, aUri: Uri, aPresenter: AttachmentRemovalListener, aName: String? = null, aSize: Long? = null, aKnownSize: Long? = null) : ConstraintLayout(aContext), View.OnClickListener {

	val uri: Uri
	private var name: String = ""
	private var sizeText: String = ""
	private var directory: String? = ""
	private var icon: Drawable? = null
	private var showImage: Boolean = false
	private var size: Long? = null
	private var previewImage: Drawable? = null

	private val presenter: AttachmentRemovalListener

	init {
		this.presenter = aPresenter
		this.uri = aUri
		ViewGroup.inflate(aContext, R.layout.attachment_widget, this)
		val mimeType = AttachmentHelper.getMimeType(aUri, context.getContentResolver())
		if (mimeType != null) {
			icon = AppCompatResources.getDrawable(context, AttachmentHelper.getIconResource(mimeType))
			// Any MIME type containing "image", such as "image/png", turns on the preview area;
			// every other type leaves it hidden in bindViews.
			if (mimeType.contains("image")) {
				showImage = true
			}
		}
		val path = aUri.path
		if (path != null) {
			// The directory is the path minus its last segment. For example, "/docs/a.pdf" with
			// the 5-character segment "a.pdf" gives "/docs/".
			val noFileLength = aUri.lastPathSegment!!.length
			directory = aUri.path?.substring(0, path.length - noFileLength)
		}
		name = if (aName != null) aName else AttachmentHelper.getDisplayName(aUri, context.getContentResolver())
		// Size is taken from aSize first, then aKnownSize, then the resolver. It may stay null, in
		// which case sizeText stays empty.
		if (aSize != null) size = aSize else if (aKnownSize != null) size = aKnownSize else size = AttachmentHelper.getSize(aUri, context.getContentResolver())

		if (size != null) {
			sizeText = AttachmentHelper.formatSize(size!!)
		}
		try {
			// Only FileNotFoundException is caught. stream.use closes the stream after decoding,
			// and previewImage stays null when the content cannot be decoded as a drawable.
			val stream = aContext.getContentResolver().openInputStream(aUri)
			previewImage = stream.use { Drawable.createFromStream(it, aUri.toString()) }

		} catch (fnfe: FileNotFoundException) {
			System.out.print("Preview could not be loaded")
		}
		bindViews()
	}

	private fun bindViews() {
		findViewById<TextView>(R.id.attachment_widget_size).setText(sizeText)
		findViewById<TextView>(R.id.attachment_widget_name).setText(ellipsize(name))
		if (icon != null) {
			findViewById<ImageView>(R.id.attachment_widget_icon).setImageDrawable(icon)
		}
		findViewById<MaterialButton>(R.id.attachment_widget_close).setOnClickListener(this)
		val imageView = findViewById<ImageView>(R.id.attachment_widget_preview)
		// Non-image attachments hide the preview. An image whose preview failed to load keeps the
		// preview view visible but leaves it without a drawable.
		if (!showImage) {
			imageView.visibility = View.GONE
		} else if (previewImage != null) {
			imageView.setImageDrawable(previewImage)
			imageView.setClipToOutline(true)
		}
	}

	/**
	 * Make the name fit within the width of the screen.
	 */
	private fun ellipsize(name: String): String {
		val displayMetrics: DisplayMetrics? = context.resources.displayMetrics
		var res = name
		if (displayMetrics != null) {
			try {
				val screenWidth = displayMetrics.widthPixels
				val density = displayMetrics.density
				// The width in dp divided by 12 estimates how many characters fit on the screen.
				// For example, 1080 px at density 2.625 is about 411 dp, which gives 34; 95% of
				// that is 32. A longer name then keeps its first 16 and last 16 characters around
				// "...".
				val fixedFontLength = ((screenWidth / density) / 12).toInt()
				val max = (fixedFontLength * 0.95).toInt()
				if (max < res.length) {
					res = res.substring(0, max / 2) + "..." + res.substring(res.length - max / 2)
				}
			} catch (e: StringIndexOutOfBoundsException) {
				// Just in case!
			}

		}
		return res
	}

	override fun onClick(view: View?) {
		// The listener decides whether the view is actually removed; this method only reports the
		// tap.
		presenter.onAttachmentRemoved(this)
	}

	/**
	 * A URI with no path leaves directory as the empty string, so a model is still built in that
	 * case.
	 */
	fun getAttachmentModel(): AttachmentDataModel? {
		return if (directory != null) {
			AttachmentDataModel(showImage, icon, directory!!, name, size, previewImage)
		} else null
	}
}
