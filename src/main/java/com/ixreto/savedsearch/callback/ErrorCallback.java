/*
 * Callback interface reporting an error as a status code plus message.
 */
package com.ixreto.savedsearch.callback;

public interface ErrorCallback {
    void onError(int result, String message);
}
