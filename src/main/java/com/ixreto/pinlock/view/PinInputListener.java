/*
 * Callback for a submitted code; ManagedSenderPresenter treats it as filter text.
 */
package com.ixreto.pinlock.view;

public interface PinInputListener {
    public void onCodeSubmitted(String code);
}
