/*
 * Describes one body part of a forwarded message. The one-argument constructor sets only the
 * content and leaves charset, disposition, headers, id, transfer encoding and content type null.
 * The seven-argument constructor takes those values in that order and keeps the header list
 * reference it is given.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import java.util.List;

public class JSONBodyPart {
    private String charset;
    private String contentDisposition;
    private List<JSONHeader> extraHeaders;
    private String id;
    private String contentTransferEncoding;
    private String contentType;
    private String content;

    public JSONBodyPart(String content) {
        this.content = content;
    }

    /**
     * Every argument except extraHeaders is a String, so swapping two of them still compiles and
     * silently puts the values into the wrong fields.
     */
    public JSONBodyPart(String charset, String contentDisposition, List<JSONHeader> extraHeaders, String id, String contentTransferEncoding, String contentType, String content) {
        this.charset = charset;
        this.contentDisposition = contentDisposition;
        this.extraHeaders = extraHeaders;
        this.id = id;
        this.contentTransferEncoding = contentTransferEncoding;
        this.contentType = contentType;
        this.content = content;
    }
}
