package com.ixreto.auth;

import com.ixreto.android.uem2.model.account.Entity;

/**
 * Base auth session object holding the current account and session.
 */
public abstract class AuthProvider implements AuthService {
    /**
     * AuthRegistry reads and writes these two fields directly.
     */
    protected CredentialSession currentAccount;
    protected Entity currentSession;
}
