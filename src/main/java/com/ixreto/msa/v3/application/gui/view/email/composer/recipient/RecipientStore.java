/*
 * Keeps the composer's recipients: read them as a string-keyed map, replace them all, or add and
 * remove single contacts.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.recipient;

import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.Contact;

import java.util.ArrayList;
import java.util.HashMap;

public interface RecipientStore {
    HashMap<String, Contact> getRecipients();

    void removeRecipient(Contact contact);

    void setRecipients(ArrayList<Contact> contacts);

    void addRecipient(Contact contact);
}
