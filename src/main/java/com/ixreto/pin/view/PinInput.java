/*
 * User actions a PIN screen forwards: lifecycle, entered PINs, confirmation requests and biometric
 * toggling.
 */
package com.ixreto.pin.view;

public interface PinInput
{
    void onResume();
    void onPinEntered(String pin);
    void onPause();
    void requestConfirm();
    void enableBiometric(boolean enabled);
}
