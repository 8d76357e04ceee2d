/*
 * Shows one recipient Contact as a closable Material chip. Setting contact fills the chip's text
 * with the contact's name and its icon with a circular avatar. A click on the close icon is passed
 * to the OnRemoveListener given through setOnRemoveListener. That listener must be set before the
 * close icon can be clicked, and contact must be set before it is read.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.recipient

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.google.android.material.chip.Chip
import com.ixreto.R
import com.ixreto.view.util.ViewUtils
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.Contact

class RecipientChip : Chip {

    /**
     * Stays uninitialized until setOnRemoveListener runs, and the close-icon handler reads it
     * without a check.
     */
    private lateinit var listener: OnRemoveListener

    private lateinit var currentContact: Contact

    /**
     * Reference to the contact
     * associated to the chip
     */
    var contact: Contact
        get() = currentContact
        set(aContact) {
            currentContact = aContact

            setText(aContact.name)

            // Starts from the placeholder avatar, which stays when avatarBase64 is null or empty
            // or does not decode to a bitmap.
            var roundedDrawable: RoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(
                    resources, BitmapFactory.decodeResource(resources, R.drawable.person_placeholder))

            aContact.avatarBase64?.let {
                if (it.isNotEmpty()) {
                    val bitmap = ViewUtils.decodeBitmap(it)
                    bitmap?.let { bmp ->
                        roundedDrawable = RoundedBitmapDrawableFactory.create(resources, bmp)
                    }
                }
            }
            // Applied after the choice, so the placeholder and the decoded avatar are both cropped
            // to a circle.
            roundedDrawable.isCircular = true
            chipIcon = roundedDrawable
        }

    constructor(
            context: Context) : this(context, null)

    constructor(
            context: Context,
            attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(
            context: Context,
            attributeSet: AttributeSet?,
            defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {

        // Shows the close icon, which is the only way to remove the chip, and keeps a click from
        // toggling a checked state.
        isCloseIconEnabled = true
        isClickable = true
        isCheckable = false
        setEnsureMinTouchTargetSize(false)
        setTextAppearance(android.R.style.TextAppearance_Small)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Notifies the click of the remove icon to the listener
        setOnCloseIconClickListener { listener.onRemove(this) }
    }

    fun setOnRemoveListener(aListener: OnRemoveListener) {
        listener = aListener
    }


    interface OnRemoveListener {
        fun onRemove(recipientChip: RecipientChip)
    }
}
