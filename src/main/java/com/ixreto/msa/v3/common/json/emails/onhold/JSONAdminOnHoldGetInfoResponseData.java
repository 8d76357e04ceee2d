/*
 * Get-info result item that pairs a held message id with its recipient information, exposed
 * read-only.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

public class JSONAdminOnHoldGetInfoResponseData {
    private String id;
    private JSONRecipientInfo recipientInfo;

    public String getId() {
        return id;
    }

    public JSONRecipientInfo getRecipientInfo() {
        return recipientInfo;
    }
}
