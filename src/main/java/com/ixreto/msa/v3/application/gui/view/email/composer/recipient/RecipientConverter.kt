package com.ixreto.msa.v3.application.gui.view.email.composer.recipient

import com.ixreto.android.uem2.application.rest.response.AddressResponse
import com.ixreto.account.MessageInfo
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.Contact

/**
 * Converts server addresses and profiles to and from [Contact]s
 */
object RecipientConverter {


    /**
     * Turns a list of server's [AddressResponse] to [Contact],
     * skipping the ones without an email address
     */
    fun toContacts(anAddressResponseList: List<AddressResponse>): List<Contact> =
            mutableListOf<Contact>().apply {
                anAddressResponseList.forEach { response ->
                    if (!response.getEmailAddress().isNullOrEmpty()) {
                        // Responses with a null or empty email are skipped, so every returned
                        // contact has an address.
                        add(toContact(response))
                    }
                }
            }


    /**
     * Turns a server's [AddressResponse] to [Contact]
     */
    fun toContact(anAddressResponse: AddressResponse) =
            Contact("",
                    if (anAddressResponse.getDisplayableName().isNullOrEmpty()) anAddressResponse.getEmailAddress() else anAddressResponse.getDisplayableName(),
                    anAddressResponse.getEmailAddress(),
                    "")

    /**
     * Turns a map of [Contact]s to a list of server's [AddressResponse]
     */
    fun toAddressResponses(aContactMap: HashMap<String, Contact>) =
            arrayListOf<AddressResponse>().apply {
                // Only the values are used, and the list follows HashMap iteration order rather
                // than the order recipients were added.
                aContactMap.values.forEach { contact ->
                    add(AddressResponse(contact.email, contact.name))
                }
            }


    /**
     * Turns a map of [MessageInfo] to a list of [Contact]
     */
    fun profilesToContacts(aPersonProfileMap: Map<String, MessageInfo>): ArrayList<Contact> =
            arrayListOf<Contact>().apply {
                // Map keys are ignored, and unlike toContacts, profiles without an email are kept.
                for ((_, value) in aPersonProfileMap) {
                    val messageId = value.messageId
                    val name = value.recipient
                    val email = value.sender
                    val avatar = value.subject ?: ""
                    this += Contact(messageId, name, email, avatar)
                }
            }

    /**
     * Puts every profile that has an email address into [contactsByEmail], keyed by that address
     */
    fun addProfilesByEmail(
            contactsByEmail: HashMap<String, MessageInfo>?,
            aPersonProfileMap: Map<String, MessageInfo>?) {

        // A null target or source map makes the call do nothing.
        contactsByEmail ?: return
        aPersonProfileMap ?: return

        for (value in aPersonProfileMap.iterator()) {
            val email = value.value.sender
            if (!email.isNullOrEmpty()) {
                // Profiles sharing an email overwrite each other, so the last one iterated wins.
                contactsByEmail[email] = value.value
            }
        }
    }
}
