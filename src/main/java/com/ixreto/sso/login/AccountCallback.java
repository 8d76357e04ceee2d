/*
 * Receives account results for flows built without a LoginScreen: entity details and the available
 * authentication types.
 */
package com.ixreto.sso.login;

import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.ArrayList;

public interface AccountCallback
{
    void onDetails(int status, Entity entity);
    void onAccountList(int status, ArrayList<AuthType> types);
}
