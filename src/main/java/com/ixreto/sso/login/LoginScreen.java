/*
 * What the login flow drives on screen: progress on and off, code and detail results with a
 * challenge, SAML login and path responses, account type lists, and a retry prompt.
 */
package com.ixreto.sso.login;

import com.ixreto.android.uem2.application.rest.response.SAMLPathsResponse;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.ArrayList;

public interface LoginScreen
{
    void showCodeResult(int status, Entity entity);

    void showSamlLogin();

    void showSamlResponse(int status, SAMLPathsResponse samlPathsResponse);

    void showAccounts(int status, ArrayList<AuthType> accounts);

    void showDetails(Entity entity, Challenge challenge);

    void hideProgress();

    void showProgress();

    void showRetry();
}
