/*
 * Drives the PIN lock flow: restart it, read its current step, verify, enroll or confirm a PIN,
 * and toggle biometrics.
 */
package com.ixreto.pin.view;

import com.ixreto.pinlock.presenter.PinLockPresenter;

public interface PinFlow
{
    void restart();
    PinLockPresenter.PinState getState();
    void verifyPin(String pin);
    void enrollPin(String pin);
    void confirmPin(String pin);
    void setBiometricEnabled(boolean enabled);
}
