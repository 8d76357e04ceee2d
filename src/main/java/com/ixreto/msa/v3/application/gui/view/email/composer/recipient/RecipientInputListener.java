package com.ixreto.msa.v3.application.gui.view.email.composer.recipient;

/**
 * Reports recipient additions, the removal of the last recipient and whether the suggestions
 * list is showing.
 */
public interface RecipientInputListener {
    void onSuggestionsHidden(RecipientInputLayout recipientInputLayout);

    void onRecipientAdded();

    void onLastRecipientRemoved();

    void onSuggestionsShown(RecipientInputLayout recipientInputLayout);
}
