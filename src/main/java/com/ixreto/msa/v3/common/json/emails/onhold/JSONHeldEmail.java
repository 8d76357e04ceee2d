/*
 * Read-only model of one held email as returned in JSON: envelope and header senders, recipients,
 * subject, times, size, status, routing, sender IP, hold reason, group and time, message info and
 * an attachment flag. There are no setters or constructor, so values arrive only through
 * reflective deserialization, and absent keys leave null, 0 or false.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import com.ixreto.msa.v3.common.json.account.JSONEmailAddress;

import java.util.List;

public class JSONHeldEmail {
    private JSONEmailAddress fromEnv;
    private JSONEmailAddress fromHdr;
    private List<JSONEmailAddress> to;
    private String subject;
    /**
     * The sent, received and heldSince times are kept as unparsed strings; callers must parse them
     * themselves.
     */
    private String sent;
    private String received;
    private long size;
    private String status;
    private String id;
    private String route;
    private String senderIP;
    private String heldReason;
    private String heldSince;
    private String heldGroup;
    private String messageInfo;
    private boolean attachments;

    public JSONEmailAddress getFromEnv() {
        return fromEnv;
    }

    public JSONEmailAddress getFromHdr() {
        return fromHdr;
    }

    public String getHeldGroup() {
        return heldGroup;
    }

    public String getHeldReason() {
        return heldReason;
    }

    public String getHeldSince() {
        return heldSince;
    }

    public String getId() {
        return id;
    }

    public String getMessageInfo() {
        return messageInfo;
    }

    public String getReceived() {
        return received;
    }

    public String getRoute() {
        return route;
    }

    public String getSenderIP() {
        return senderIP;
    }

    public String getSent() {
        return sent;
    }

    public long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public List<JSONEmailAddress> getTo() {
        return to;
    }

    /**
     * This reads the attachments field, so the JSON key is "attachments" despite the has-prefix.
     */
    public boolean hasAttachments() {
        return attachments;
    }
}
