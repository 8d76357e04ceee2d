/*
 * Delivers a session result code together with the account settings and entity it produced.
 */
package com.ixreto.sso.login;

import android.util.Pair;

import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;

public interface ResultCallback
{
    void onResult(int result, Pair<AccountSettings, Entity> account);
}
