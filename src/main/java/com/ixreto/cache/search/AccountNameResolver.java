package com.ixreto.cache.search;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.TokenSession;

/**
 * Resolves the username under which an account's data is stored.
 */
public class AccountNameResolver{

    /**
     * Entity username - account name on which credentials is stored.
     *
     * @param account to extract entity username
     * @return parent token, else the account key, null for no account
     */
    public static String getUsername(Entity account) {

        String parentToken = null;
        if (null != account) {
            if (account instanceof TokenSession) {
                parentToken = ((TokenSession) account).getToken();
            }
        }

        //without a parent token use the account key
        if (null == parentToken || parentToken.length() <= 0) {
            if (null != account) {
                parentToken = account.getKey();
            }
        }

        return parentToken;
    }
}
