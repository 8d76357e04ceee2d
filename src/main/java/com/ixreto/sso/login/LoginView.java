/*
 * Receives the final login outcome: success, or an error result code.
 */
package com.ixreto.sso.login;

public interface LoginView
{
    void onSuccess();
    void showError(int result);
}
