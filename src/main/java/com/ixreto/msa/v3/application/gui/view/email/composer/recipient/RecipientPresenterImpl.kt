package com.ixreto.msa.v3.application.gui.view.email.composer.recipient

import com.ixreto.android.uem2.application.utils.EmailValidator
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.Contact

/**
 * Keeps the recipients shown by a [RecipientChangeListener]
 */
class RecipientPresenterImpl(aView: RecipientChangeListener) : RecipientStore {

    private val recipientMap = HashMap<String, Contact>()
    private var contactsByEmail: Map<String, Contact> = hashMapOf()
    private var view: RecipientChangeListener? = aView


    /**
     * @return the [Contact]s on the recipient group
     */
    override fun getRecipients(): HashMap<String, Contact> = recipientMap


    /**
     * Removes [rec] from the current recipients
     */
    override fun removeRecipient(rec: Contact) {
        // Keyed by email, so this drops whichever contact holds that address.
        recipientMap.remove(rec.email)
    }


    /**
     * Keeps the known contacts indexed by email
     */
    override fun setRecipients(aContactList: ArrayList<Contact>) {
        // For duplicate emails, associateBy keeps the last contact in the list.
        contactsByEmail = aContactList.associateBy { it.email }
    }


    /**
     * Adds a [contact] with a valid, not yet added email
     * to the recipients and notifies the view
     */
    override fun addRecipient(contact: Contact) {
        val email = contact.email
        val listener = view
        // Invalid or already present emails are ignored and the view gets no callback.
        if (EmailValidator.isValidEmail(email) && !recipientMap.containsKey(email) && listener != null) {
            recipientMap[email] = contact
            // The chip is added before the input is cleared, since clearing the input hides the
            // list.
            listener.onRecipientUpdated(contact)
            listener.onRecipientsCleared()
        }
    }
}
