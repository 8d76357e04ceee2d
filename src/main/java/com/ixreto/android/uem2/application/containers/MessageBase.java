/*
 * Shared setter and getter surface for outgoing messages, so callers can fill one without knowing
 * its concrete type. EmailMessage stores the values itself. SecureEmailMessage forwards them to an
 * inner EmailMessage and also keeps a policy id. setPolicyId returns whether the concrete type
 * accepted the id.
 */
package com.ixreto.android.uem2.application.containers;

import android.content.Context;

import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.rest.response.HeaderKeyValueResponse;

import java.util.Collection;
import java.util.List;

/**
 * Base class for message types.
 */
public abstract class MessageBase {
    public abstract void addHeader(HeaderKeyValueResponse header);

    public abstract Collection<AttachmentResponse> getAttachments();

    public abstract Body getHtmlBody();

    public abstract void setAttachments(Collection<AttachmentResponse> attachments);

    public abstract void setBccs(List<AddressResponse> bccs);

    public abstract void setCcs(List<AddressResponse> ccs);

    public abstract void setFrom(AddressResponse from);

    /**
     * The Context lets an implementation read resources, as SecureEmailMessage does for its banner
     * text.
     */
    public abstract void setHtmlText(Context context, String htmlText);

    public abstract boolean setPolicyId(String policyId);

    public abstract void setSubject(String subject);

    public abstract void setTos(List<AddressResponse> tos);
}
