package com.ixreto.msa.v3.application.gui.view.email.composer.recipient;

/**
 * Reports recipient additions and removals and whether the suggestions list is showing.
 */
public interface RecipientInputListener {
    void onRecipientAdded(RecipientInputLayout recipientInputLayout);

    void onSuggestionsShown();

    void onSuggestionsHidden();

    void onRecipientRemoved(RecipientInputLayout recipientInputLayout);
}
