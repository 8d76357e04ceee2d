/*
 * Receives an integer count, as relayed by SingleActionHandler.
 */
package com.ixreto.pinlock.view.listener;

public interface IndexResultListener {
    void onIndexResult(int count);
}
