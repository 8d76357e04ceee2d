/*
 * Passes one pending search query between components through a process-wide enum singleton;
 * takePendingPayload returns the query and empties the slot, so each stored query is used once.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import com.ixreto.search.criteria.XmlQuery;

public enum PendingPayloadHolder
{
    INSTANCE;

    private XmlQuery pendingPayload;

    public static XmlQuery takePendingPayload() {
        XmlQuery payload = INSTANCE.pendingPayload;
        INSTANCE.pendingPayload = null;
        return payload;
    }

    public static boolean hasPendingPayload() {
        return INSTANCE.pendingPayload != null;
    }

    public static void setPendingPayload(XmlQuery payload) {
        INSTANCE.pendingPayload = payload;
    }
}
