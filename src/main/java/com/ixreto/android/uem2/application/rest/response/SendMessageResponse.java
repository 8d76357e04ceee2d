/*
 * Holds the sent message's id and date header as returned, with getters and no setters.
 */
package com.ixreto.android.uem2.application.rest.response;

public class SendMessageResponse extends RestResponse {
    private String messageDateHeader;
    private String messageId;

    public String getMessageDateHeader() {
        return messageDateHeader;
    }

    public String getMessageId() {
        return messageId;
    }
}
