/*
 * Shows contacts in a RecyclerView, narrows them by search text and reports taps on rows. The
 * adapter keeps the full list it was built with. filter derives a subset from that list and passes
 * it to submitList, where ContactDiffCallback decides which rows changed. Each view holder keeps
 * the listener that was set when the holder was created, so setListener must be called before rows
 * are created.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.ixreto.R
import com.ixreto.recipient.callback.RecipientSelectionListener
import com.ixreto.view.util.ViewUtils
import com.ixreto.android.uem2.email.ui.CustomCircleImageView

class ContactListAdapter(private val mainContactList: ArrayList<Contact>) :
    ListAdapter<Contact, ContactListAdapter.ContactViewHolder>(ContactDiffCallback()) {

    private var listener: RecipientSelectionListener? = null

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.contact_list_item, parent, false)
        // The listener is captured by value here, so a later setListener call does not reach
        // holders that already exist.
        return ContactViewHolder(view, listener)
    }

    fun filter(textToSearch: String) {
        // Empty text submits the whole stored list, which brings back every contact.
        val filteredList = if (textToSearch.isEmpty()) {
            mainContactList
        } else {
            mainContactList.filter { contact ->
                contact.name.lowercase().contains(textToSearch.lowercase()) ||
                        contact.email.contains(textToSearch.lowercase())
            }
        }

        submitList(filteredList)
    }


    fun setListener(aListener: RecipientSelectionListener) {
        this.listener = aListener
    }

    class ContactViewHolder(itemView: View, val listener: RecipientSelectionListener?) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(contact: Contact) {
            itemView.findViewById<TextView>(R.id.contact_list_item_name).text = contact.name
            itemView.findViewById<TextView>(R.id.contact_list_item_email).text = contact.email
            // An empty avatar string shows the placeholder drawable instead of a decoded bitmap.
            if (contact.avatarBase64.isNotEmpty()) {
                val bitmap = ViewUtils.decodeBitmap(contact.avatarBase64)
                itemView.findViewById<CustomCircleImageView>(R.id.contact_list_item_avatar).setImageBitmap(bitmap)
            } else {
                itemView.findViewById<CustomCircleImageView>(R.id.contact_list_item_avatar)
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            itemView.context,
                            R.drawable.person_placeholder
                        )
                    )
            }

            // Binding again resets the click handler, so a recycled row reports the contact it now
            // shows. If no listener is set, taps do nothing.
            itemView.setOnClickListener { listener?.onRecipientSelected(contact) }
        }
    }
}
