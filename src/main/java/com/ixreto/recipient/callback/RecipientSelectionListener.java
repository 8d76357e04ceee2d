package com.ixreto.recipient.callback;

import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.RecipientData;

public interface RecipientSelectionListener {
    void onRecipientSelected(RecipientData contact);
}
