/*
 * Turns an EmailMessage into the JSON body for forwarding it. build converts the recipients and
 * sender from AddressResponse to JSONEmailAddress, puts the message id into the ids list and
 * copies the subject. It then attaches the HTML and plain bodies, each wrapped in a content-only
 * JSONBodyPart. Optional parts are set through private chained setters only when the message has
 * them, so absent ones stay null.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import com.ixreto.android.uem2.application.containers.EmailMessage;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.msa.v3.common.json.account.JSONEmailAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JSONForwardMessageRequest {
    private List<JSONEmailAddress> to;
    private JSONEmailAddress from;
    private List<JSONEmailAddress> cc;
    private List<JSONEmailAddress> bcc;
    private String subject;
    private JSONBodyPart plainBody;
    private JSONBodyPart htmlBody;
    private List<String> ids;

    public JSONForwardMessageRequest(List<JSONEmailAddress> to, List<String> ids, String subject) {
        this.to = to;
        this.ids = ids;
        this.subject = subject;
    }

    /**
     * Private fluent setters whose only caller is build; each returns this, although build ignores
     * the returned value.
     */
    private JSONForwardMessageRequest addBCC(List<JSONEmailAddress> bcc) {
        this.bcc = bcc;
        return this;
    }

    private JSONForwardMessageRequest addCC(List<JSONEmailAddress> cc) {
        this.cc = cc;
        return this;
    }

    private JSONForwardMessageRequest addFrom(JSONEmailAddress from) {
        this.from = from;
        return this;
    }

    private JSONForwardMessageRequest addHtmlBody(JSONBodyPart htmlBody) {
        this.htmlBody = htmlBody;
        return this;
    }

    private JSONForwardMessageRequest addPlainBody(JSONBodyPart plainBody) {
        this.plainBody = plainBody;
        return this;
    }

    public static JSONForwardMessageRequest build(EmailMessage message) {
        // The to list is never null, even when the message has no recipients, because the
        // converter returns an empty list for null input. Arrays.asList gives a fixed-size,
        // one-element ids list.
        JSONForwardMessageRequest request = new JSONForwardMessageRequest(convertAddressResponseListToJSONEmailAddressList(message.getTos()),
                Arrays.asList(message.getMessageId()),
                message.getSubject());

        // Cc and bcc are converted only when present, so a missing list stays null instead of
        // becoming empty like to.
        if (message.getFrom() != null) {
            AddressResponse messageFrom = message.getFrom();
            request.addFrom(new JSONEmailAddress(messageFrom.getEmailAddress(), messageFrom.getDisplayableName()));
        }

        if (message.getCcs() != null) {
            request.addCC(convertAddressResponseListToJSONEmailAddressList(message.getCcs()));
        }

        if (message.getBccs() != null) {
            request.addBCC(convertAddressResponseListToJSONEmailAddressList(message.getBccs()));
        }

        // Only the content of each body is forwarded; charset, content type and the other part
        // fields are left unset.
        if (message.getHtmlBody() != null) {
            request.addHtmlBody(new JSONBodyPart(message.getHtmlBody().content));
        }

        if (message.getPlainTextBody() != null) {
            request.addPlainBody(new JSONBodyPart(message.getPlainTextBody().content));
        }

        return request;
    }

    /**
     * Maps each address to a JSONEmailAddress with its email and display name, keeping list order.
     * Null or empty input gives a new empty list, never null, while a null element inside the list
     * throws when its getters are called.
     */
    private static List<JSONEmailAddress> convertAddressResponseListToJSONEmailAddressList(List<AddressResponse> addressResponses) {
        List<JSONEmailAddress> jsonEmailAddressList = new ArrayList<>();
        boolean isListNotNull = addressResponses != null;
        if (isListNotNull && !addressResponses.isEmpty()) {
            for (AddressResponse addressResponse : addressResponses) {
                jsonEmailAddressList.add(new JSONEmailAddress(addressResponse.getEmailAddress(), addressResponse.getDisplayableName()));
            }
        }
        return jsonEmailAddressList;
    }

}
