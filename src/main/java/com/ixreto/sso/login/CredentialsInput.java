/*
 * Credential input a login flow accepts on top of PinLockView: a username, a password and a chosen
 * SAML path.
 */
package com.ixreto.sso.login;

import com.ixreto.auth.CredentialSession;
import com.ixreto.pinlock.view.PinLockView;

public interface CredentialsInput extends PinLockView
{
    void onUsername(String username);

    void onPassword(String password);

    void onSamlPathSelected(CredentialSession paths);
}
