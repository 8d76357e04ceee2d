/*
 * Destinations the login UI can be sent to: reset, path selection and SAML paths, account
 * settings, password, username, and a progress state.
 */
package com.ixreto.sso.login;

import com.ixreto.auth.CredentialSession;
import com.ixreto.account.AccountSettings;

public interface AuthNavigator
{
    void reset();

    void showPaths(CredentialSession credentialSession);

    void showAccounts(AccountSettings accounts);

    void showPassword(String password);

    void showPathFor(CredentialSession samlPath, String username);

    void showPathSelection(CredentialSession credentialSession);

    void showProgress();

    void showUsername(String username);
}
