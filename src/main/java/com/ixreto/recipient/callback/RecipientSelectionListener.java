/*
 * Callback that receives the Contact a user picked as a recipient.
 */
package com.ixreto.recipient.callback;

import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.Contact;

public interface RecipientSelectionListener {
    void onRecipientSelected(Contact contact);
}
