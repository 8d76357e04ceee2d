package com.ixreto.keyboard;

/**
 * Interface to switch between values based on building type.
 */
public interface ClientConfig {

    /**
     * Gets the client id.
     * Set given value according to the building type.
     */
    String getClientId();

    /**
     * Gets the client secret.
     * Set given value according to the building type.
     */
    String getClientSecret();
}
