/*
 * Read-only body details for a held message: attachment list plus HTML and plain-text bodies, any
 * of which is null when the JSON lacks it.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import java.util.List;

public class JSONMessageInfo {
    private List<JSONAttachment> attachments;
    private String htmlBody;
    private String textBody;

    public List<JSONAttachment> getAttachments() {
        return attachments;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public String getTextBody() {
        return textBody;
    }
}
