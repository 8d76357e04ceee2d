/*
 * Fields are private and have only getters, so values come from deserialization. size is 0 if
 * never set. AdminOnHoldFullViewFragment copies all six values into an AttachmentResponse before
 * downloading.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

/**
 * One attachment of a held message, as listed in the message info. The id is the file id of the
 * message-finder get-file call.
 */
public class JSONAttachment {
    private String id;
    private String fileName;
    private String contentType;
    private long size;
    private String md5;
    private String sha256;

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public String getSha256() {
        return sha256;
    }
}
