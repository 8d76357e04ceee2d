/*
 * Connects a PinView to a PIN flow backed by PinLockPresenter. User input arrives through the
 * PinInput methods and is routed to the flow by its current step. The flow reports back through
 * the PinEvents methods, and each one forwards one-to-one to the view. Confirmation dialogs are
 * opened with this presenter as listener, and cancelling one restarts the flow.
 */
package com.ixreto.pin.view;

import android.content.Context;

import com.ixreto.pinlock.presenter.PinLockPresenter;
import com.ixreto.msa.v3.application.presentation.views.dialogs.ConfirmDialogFragment;

public class PinPresenter implements PinInput, PinEvents, ConfirmDialogFragment.ConfirmListener
{
    private PinView view;
    private PinFlow flow;

    public PinPresenter(PinView view, Context context)
    {
        this.view = view;
        // The flow is handed this presenter, so its event callbacks come back here and go on to
        // the view.
        flow = new PinLockPresenter(this,context);
    }

    /**
     * Every state other than NO_ENROLLED_PIN and CONFIRM_PIN falls through to verifyPin, and the
     * state is read afresh for each check.
     */
    @Override
    public void onPinEntered(String pin)
    {
        // The entered PIN is routed by the current step of the PIN flow
        if (flow.getState() == PinLockPresenter.PinState.NO_ENROLLED_PIN)
            flow.enrollPin(pin);
        else if (flow.getState() == PinLockPresenter.PinState.CONFIRM_PIN)
            flow.confirmPin(pin);
        else
            flow.verifyPin(pin);
    }

    @Override
    public void requestConfirm()
    {
        view.showConfirmDialog(this);
    }

    @Override
    public void enableBiometric(boolean enable)
    {
        flow.setBiometricEnabled(enable);
    }

    /**
     * Dismissing the confirmation dialog restarts the PIN flow, whereas onConfirm below leaves the
     * flow untouched.
     */
    @Override
    public void onCancel()
    {
        flow.restart();
    }

    @Override
    public void onUnlocked()
    {
        view.unlock();
    }

    @Override
    public void onMessage(String message)
    {
        view.showMessage(message);
    }

    @Override
    public void onPinStatus(String message, boolean show)
    {
        view.showPinStatus(message, show);
    }

    @Override
    public void onStateChanged(PinLockPresenter.PinState state)
    {
        view.setPinState(state);
    }

    @Override
    public void onFinished()
    {
        view.finish();
    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onConfirm()
    {

    }

}
