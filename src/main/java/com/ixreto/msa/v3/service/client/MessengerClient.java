/*
 * Holds the service Messenger that each concrete client sends its requests through.
 */
package com.ixreto.msa.v3.service.client;

import android.os.Messenger;

/**
 * Abstract Messenger Client.
 */
public abstract class MessengerClient {

    /**
     * May be null when no service is connected; each subclass checks for that before sending.
     */
    protected Messenger messenger;

    protected MessengerClient(Messenger messenger) {
        this.messenger = messenger;
    }
}
