/*
 * Lists the message attributes a search can target, each paired with a fixed lower-case key string
 * set through the constructor.
 */
package com.ixreto.search.criteria;

public enum SearchField
{
    MESSAGE_ID( "messageid" ),
    EXPIRY_DATE( "expirydate" ),
    RECEIVE_DATE( "receiveddate" ),
    SUBJECT( "subject" ),
    HEADER_FROM( "headerfrom" ),
    ENVELOPE_FROM( "envelopefrom" ),
    ALL_RECIPIENTS( "allrecipients" ),
    ATTACHMENT_NAME( "attachmentname" ),
    ATTACHMENT_CONTENT( "attachmentcontent" ),
    ATTACHMENT_EXTENSION( "attachmentextension" ),
    MESSAGE_BODY( "messagebody" ),
    HEADERS( "headers" ),
    TAGS( "tags" ),
    SMASH( "smash" ),
    ROUTING( "routing" ),
    IS_CCM( "isccm" ),
    ATTACHMENT_COUNT( "attachmentcount" );

    /**
     * Per-constant key string, assigned once when the constant is created.
     */
    private String key = null;

    SearchField(String key)
    {
        this.key = key;
    }
}
