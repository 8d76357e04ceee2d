/*
 * Recipient contact record: id may be null, and name and avatar default to empty.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact

data class Contact(
    val id: String?,
    val name: String = "",
    val email: String,
    val avatarBase64: String = ""
)
