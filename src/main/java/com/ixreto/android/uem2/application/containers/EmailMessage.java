/*
 * Holds the parts of an outgoing email and writes them as JSON through its own Gson serializer.
 * The MessageBase setters fill it, either directly or through a SecureEmailMessage that wraps one.
 * serialize() emits only the parts that are set, turning attachments into AttachmentPayload
 * entries and bodies into Body objects. The two bodies and the header list are created on first
 * use.
 */
package com.ixreto.android.uem2.application.containers;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.rest.response.HeaderKeyValueResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EmailMessage extends MessageBase implements JsonSerializer<EmailMessage> {
    private List<AddressResponse> bccs;
    private List<AddressResponse> ccs;
    private Collection<AttachmentResponse> attachments;
    private AddressResponse from;
    private String subject;
    private Body plainTextBody = null;
    private Body htmlBody = null;
    private String messageId;
    private List<AddressResponse> tos;
    private List<HeaderKeyValueResponse> headers;

    // builds the payload entries for the attachments, wrapping bare content ids in angle brackets
    private Collection<AttachmentPayload> toAttachmentPayloads() {
        // A new list is built on each call. A null attachments collection would throw
        // NullPointerException in the loop, so serialize calls this only after its own null check.
        Collection<AttachmentPayload> payloads = new ArrayList<>();

        for (AttachmentResponse attachement : this.attachments) {
            AttachmentPayload i = new AttachmentPayload();
            i.fileName = attachement.getFileName();
            i.size = attachement.getSize();
            // The attachment's id is what gets sent as fileToken.
            i.fileToken = attachement.getId();
            String contentId = attachement.getContentId();
            // An id that already starts with "<" or ends with ">" is kept as is, and so is one for
            // which StringUtils.isEmpty is true. Otherwise it is wrapped, e.g. abc@host becomes <abc@host>.
            i.contentId = org.apache.commons.lang.StringUtils.isEmpty(contentId) ||
                    contentId.startsWith("<") ||
                    contentId.endsWith(">") ? attachement.getContentId() : "<" + attachement.getContentId() + ">";
            i.contentType = attachement.getContentType();
            i.md5 = attachement.getMd5();
            i.sha256 = attachement.getSHA256();
            payloads.add(i);
        }
        return payloads;
    }

    @Override
    public void addHeader(HeaderKeyValueResponse header) {
        // The header list stays null until the first header arrives; serialize leaves it out while
        // it is null or empty.
        if (this.headers == null) {
            this.headers = new ArrayList<>();
        }
        this.headers.add(header);
    }

    @Override
    public Collection<AttachmentResponse> getAttachments() {
        return this.attachments;
    }

    @Override
    public Body getHtmlBody() {
        return this.htmlBody;
    }

    @Override
    public void setAttachments(Collection<AttachmentResponse> attachments) {
        this.attachments = attachments;
    }

    @Override
    public void setBccs(List<AddressResponse> bccs) {
        this.bccs = bccs;
    }

    @Override
    public void setCcs(List<AddressResponse> ccs) {
        this.ccs = ccs;
    }

    @Override
    public void setFrom(AddressResponse from) {
        this.from = from;
    }

    @Override
    public void setHtmlText(Context ctx, String htmlText) {
        // An existing Body is reused, so a later call replaces its content instead of creating a
        // new object.
        if (this.htmlBody == null) {
            this.htmlBody = new Body();
        }
        this.htmlBody.content = htmlText;
    }

    @Override
    public boolean setPolicyId(String policyId) {
        // A plain email keeps no policy id and reports false; SecureEmailMessage's version stores
        // the id and returns true.
        return false;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public void setTos(List<AddressResponse> tos) {
        this.tos = tos;
    }

    // getters and setters
    public List<AddressResponse> getBccs() {
        return this.bccs;
    }

    public List<AddressResponse> getCcs() {
        return this.ccs;
    }

    public AddressResponse getFrom() {
        return this.from;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public Body getPlainTextBody() {
        return this.plainTextBody;
    }

    public String getSubject() {
        return this.subject;
    }

    public List<AddressResponse> getTos() {
        return this.tos;
    }

    /**
     * Reads this instance's fields, not src, so the output describes src only when both are the
     * same object, as in SecureEmailMessage's call message.serialize(message, ...).
     */
    @Override
    public JsonElement serialize(EmailMessage src, Type type, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        // The bcc and cc lists are written only when they are non-null and non-empty; the bcc list
        // goes under the key "bcs".
        if (this.getBccs() != null && this.getBccs().size() > 0) {
            jsonObject.add("bcs", context.serialize(this.getBccs()));
        }
        if (this.getCcs() != null && this.getCcs().size() > 0) {
            jsonObject.add("ccs", context.serialize(this.getCcs()));
        }
        if (this.getFrom() != null) {
            jsonObject.add("from", context.serialize(this.getFrom()));
        }
        // Each body is serialized as a Body object, so it appears as an object with a content
        // field rather than as a bare string.
        if (this.htmlBody != null) {
            jsonObject.add("htmlText", context.serialize(this.htmlBody));
        }
        if (this.plainTextBody != null) {
            jsonObject.add("plainText", context.serialize(this.plainTextBody));
        }
        // The subject is added in every case, even when it is null.
        jsonObject.add("subject", context.serialize(this.getSubject()));
        // Unlike bccs and ccs, the to list is written even when empty, as long as it is not null.
        if (this.getTos() != null) {
            jsonObject.add("tos", context.serialize(this.getTos()));
        }
        if (this.attachments != null) {
            // Attachments go through toAttachmentPayloads, which reshapes each entry and wraps
            // bare content ids.
            jsonObject.add("attachments", context.serialize(this.toAttachmentPayloads()));
        }
        if (this.headers != null && this.headers.size() > 0) {
            jsonObject.add("extraHeaders", context.serialize(this.headers));
        }

        return jsonObject;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setPlainText(String plainText) {
        // Creates the body on first use, as setHtmlText does; this setter takes no Context.
        if (this.plainTextBody == null) {
            this.plainTextBody = new Body();
        }
        this.plainTextBody.content = plainText;
    }

}
