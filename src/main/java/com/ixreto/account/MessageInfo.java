package com.ixreto.account;

/**
 * Message Info
 */
public class MessageInfo {

    /**
     * Plain value holder. Fields stay null, false or 0 until they are set.
     */
    private String subject;

    private boolean read;

    private String recipient;

    private long timestamp;

    private String sender;

    private String messageId;

    private String body;

    /**
     * Gets the body field
     *
     * @return String value
     */
    public String getBody() {
        return body;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Gets the recipient field.
     *
     * @return String value
     */
    public String getRecipient() {
        // Only the recipient getter turns null into "". The subject, sender, body and message id
        // getters can still return null.
        return recipient == null ? "" : recipient;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the sender field.
     *
     * @return String value
     */
    public String getSender() {
        return sender;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Is read.
     *
     * @return boolean
     */
    public boolean isRead() {
        return read;
    }

    /**
     * Sets body field.
     *
     * @param body String value
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Set subject field.
     *
     * @param subject String value
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Flag as read.
     *
     * @param read boolean
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Sets recipient field.
     *
     * @param recipient String value
     */
    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Sets sender field.
     *
     * @param sender String value
     */
    public void setSender(String sender) {
        // Stored as given, with no null or format check, unlike the recipient getter's null
        // handling.
        this.sender = sender;
    }

    public void setMessageId(String id) {
        messageId = id;
    }
}
