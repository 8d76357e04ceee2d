package com.ixreto.android.uem2.email.ui;

/**
 * Lookup still pending for a recipient being typed; EditRecipient holds at most one.
 */
public class RecipientEditHelper {
}
