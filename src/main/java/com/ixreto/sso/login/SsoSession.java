/*
 * A login session that can be started and later released.
 */
package com.ixreto.sso.login;

public interface SsoSession
{
    void release();
    void startSession();
}
