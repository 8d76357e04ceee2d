/*
 * Wrapper that exposes a nested JSONMessageInfo object, null if absent.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

public class JSONRecipientInfo {
    private JSONMessageInfo messageInfo;

    public JSONMessageInfo getMessageInfo() {
        return messageInfo;
    }
}
