/*
 * Callback that reports either one contact changed or all recipients cleared.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.recipient;

import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.Contact;

public interface RecipientChangeListener {
    void onRecipientUpdated(Contact contact);

    void onRecipientsCleared();
}
