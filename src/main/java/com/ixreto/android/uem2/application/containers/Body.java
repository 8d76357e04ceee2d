package com.ixreto.android.uem2.application.containers;

/**
 * Container class for the message body.
 */
public class Body {
    /**
     * Written by Gson as the htmlText or plainText value of EmailMessage.
     */
    public String content;
}
