/*
 * Results of login requests: SAML path responses, available account types, failures with a status
 * code, and verification results carrying the entity and any challenge.
 */
package com.ixreto.sso.login;

import com.ixreto.android.uem2.application.rest.response.SAMLPathsResponse;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.ArrayList;

public interface LoginEvents
{
    void onSamlResponse(int status, SAMLPathsResponse samlPathsResponse);

    void onAccounts(int status, ArrayList<AuthType> accounts);

    void onFailure(int status);

    void onVerificationResult(int status, Entity entity, Challenge challenge);
}
