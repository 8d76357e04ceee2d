/*
 * Screen side of the PIN lock: it shows messages and PIN status, reflects the flow's step, opens a
 * confirmation dialog, and unlocks or closes.
 */
package com.ixreto.pin.view;

import com.ixreto.pinlock.presenter.PinLockPresenter;
import com.ixreto.msa.v3.application.presentation.views.dialogs.ConfirmDialogFragment;

public interface PinView
{
    void showMessage(String message);
    void setPinState(PinLockPresenter.PinState state);
    void showConfirmDialog(ConfirmDialogFragment.ConfirmListener listener);
    void showPinStatus(String message, boolean enabled);
    void finish();
    void unlock();
}
