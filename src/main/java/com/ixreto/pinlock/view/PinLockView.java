/*
 * View contract for showing a PIN prompt or an error, and for teardown.
 */
package com.ixreto.pinlock.view;

public interface PinLockView {
    void showPinPrompt();

    void showError();

    void onDestroy();
}
