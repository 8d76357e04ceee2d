package com.ixreto.sso.login;

import com.ixreto.pinlock.view.PinLockView;

/**
 * Callbacks for the owner of an SSO session, adding a start trigger to PinLockView.
 */
public interface SsoSessionCallbacks extends PinLockView
{
    void startSession();
}
