package com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact

import androidx.recyclerview.widget.DiffUtil

class ContactDiffCallback : DiffUtil.ItemCallback<Contact>() {
    /**
     * Data-class equality covers name and avatar, so changing either rebinds the row.
     */
    override fun areContentsTheSame(oldItem: Contact, newItem: Contact): Boolean = oldItem == newItem

    /**
     * Emails stand in for ids whenever either contact lacks one.
     */
    override fun areItemsTheSame(oldItem: Contact, newItem: Contact): Boolean {
        // If both items have non-null ids, compare the ids
        return if (oldItem.id != null && newItem.id != null) {
            oldItem.id == newItem.id
        } else {
            // If either item has a null id, compare the emails
            oldItem.email == newItem.email
        }
    }
}
