/*
 * Callback with separate entry points for result codes and error codes.
 */
package com.ixreto.sdk.core.auth.session.listeners;

public interface ResultListener {
    void onResult(int resultCode);
    void onError(int errorCode);
}
