/*
 * Holds one id and returns it unchanged through getToken.
 */
package com.ixreto.android.uem2.application.rest.response;

public class UploadAttachmentResponse extends RestResponse {
    private String id;

    public String getToken() {
        return id;
    }
}
