/*
 * Callbacks through which a PIN flow reports unlocks, messages, PIN status, step changes and
 * completion.
 */
package com.ixreto.pin.view;

import com.ixreto.pinlock.presenter.PinLockPresenter;

public interface PinEvents
{
    void onUnlocked();
    void onMessage(String message);
    void onPinStatus(String message, boolean enabled);
    void onStateChanged(PinLockPresenter.PinState state);
    void onFinished();
}
