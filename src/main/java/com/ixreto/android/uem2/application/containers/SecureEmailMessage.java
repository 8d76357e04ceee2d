/*
 * Wraps an EmailMessage and adds a policy id. MessageBase calls are forwarded to the inner
 * message, except two. setHtmlText prefixes the HTML with a banner string from resources, and
 * setPolicyId stores the id here. serialize nests the inner message's JSON under "message" and
 * adds "policyId" when it is non-empty.
 */
package com.ixreto.android.uem2.application.containers;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.rest.response.HeaderKeyValueResponse;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

public class SecureEmailMessage extends MessageBase implements JsonSerializer<SecureEmailMessage> {
    public EmailMessage message;
    public String policyId;

     public SecureEmailMessage() {
        super();
        // The inner message exists from construction, so the forwarding methods call it without a
        // null check; the field is public and non-final, so serialize still checks it.
        this.message = new EmailMessage();
    }

    @Override
    public void addHeader(HeaderKeyValueResponse header) {
        this.message.addHeader(header);
    }

    @Override
    public Collection<AttachmentResponse> getAttachments() {
        return this.message.getAttachments();
    }

    @Override
    public Body getHtmlBody() {
        return this.message.getHtmlBody();
    }

    @Override
    public void setAttachments(Collection<AttachmentResponse> attachments) { this.message.setAttachments(attachments); }

    @Override
    public void setBccs(List<AddressResponse> bccs) {
        this.message.setBccs(bccs);
    }

    @Override
    public void setCcs(List<AddressResponse> ccs) {
        this.message.setCcs(ccs);
    }

    @Override
    public void setFrom(AddressResponse from) {
        this.message.setFrom(from);
    }

    @Override
    public void setHtmlText(Context ctx, String htmlText) {
        // The banner is prepended with no separator: banner "B" and htmlText "<p>x</p>" store
        // "B<p>x</p>", and a null htmlText becomes "Bnull".
        this.message.setHtmlText(ctx, String.format("%s%s", ctx.getResources().getString(R.string.message_body_secure_banner), htmlText));

    }

    @Override
    public boolean setPolicyId(String policyId) {
        this.policyId = policyId;
        // Every id is accepted, unlike in EmailMessage.
        return true;
    }

    @Override
    public void setSubject(String subject) {
        this.message.setSubject(subject);
    }

    @Override
    public void setTos(List<AddressResponse> tos) {
        this.message.setTos(tos);
    }

    @Override
    public JsonElement serialize(SecureEmailMessage src, Type type, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        if (this.message != null) {
            // EmailMessage.serialize is called directly on the inner message, so its JSON comes
            // from that method no matter which adapters the context holds.
            jsonObject.add("message", this.message.serialize(message, type, context));
        }

        // TextUtils.isEmpty is true for both null and "", so in either case the policyId key is
        // left out.
        if (!TextUtils.isEmpty(this.policyId)) {
            jsonObject.add("policyId", context.serialize(policyId));
        }

        return jsonObject;
    }

}
