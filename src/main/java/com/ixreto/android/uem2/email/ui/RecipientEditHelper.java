package com.ixreto.android.uem2.email.ui;

/**
 * Pending lookup helper an EditRecipient may hold; EditRecipient only checks whether one is set.
 */
public class RecipientEditHelper {
}
