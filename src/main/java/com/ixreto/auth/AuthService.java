/*
 * Contract for a provider that creates operation factories and exposes the current account and
 * session.
 */
package com.ixreto.auth;

import com.ixreto.sdk.core.auth.operations.OperationFactory;
import com.ixreto.android.uem2.model.account.Entity;

public interface AuthService {
    OperationFactory newStore();
    CredentialSession getAccount();
    void setSession(Entity account);
    Entity getSession();
}
