package com.ixreto.cache.search;

import android.content.ContentValues;

import com.ixreto.android.uem2.application.utils.JsonHelper;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.TokenSession;

import java.util.Map;

/**
 * Filter mapping helper for database.
 */
public class FilterMapper {

    /**
     * Filter values to store filters in database.
     * @return json filters representation
     */
    public static ContentValues toFilterValues( Entity account, Map<String, String> filters) {

        //parent token followed by the account key
        String accountName = null;
        // Builds the same owner key as getOwnerFilter. Both must agree, or stored filters will not
        // match later queries.
        if (null != account) {
            String key = account.getKey();
            String parentToken;
            if (account instanceof TokenSession) {
                parentToken = ((TokenSession) account).getToken();
            } else {
                parentToken = null;
            }
            if (null != key && key.length() > 0) {
                if (null != parentToken && parentToken.length() > 0) {
                    // The token goes before the key, e.g. token "AB" and key "Cd" give the owner
                    // "abcd" after lowercasing.
                    accountName = parentToken + key;
                } else {
                    accountName = key;
                }
            }
        }
        // A null account, or one with an empty key, shares the single "ALL" owner row.
        String ownerEmail = null != accountName && accountName.length() > 0 ? accountName.toLowerCase() : "ALL";

        String filterString = JsonHelper.toJson2(filters);


        ContentValues values = new ContentValues();
        values.put("ownerEmail", ownerEmail);
        values.put("stringValue", filterString);
        return values;
    }


    /**
     * Get the owner filter parameter to use it in all queries.
     * @param account for which filter will be used to get owner email
     * @return filter for query
     */
    public static String[] getOwnerFilter( Entity account ) {
        // A new array is built on each call, so callers can pass it straight to a query as its
        // where arguments.
        String[] ownerWhere = new String[1];

        //parent token followed by the account key
        String accountName = null;
        if (null != account) {
            String key = account.getKey();
            String parentToken;
            if (account instanceof TokenSession) {
                parentToken = ((TokenSession) account).getToken();
            } else {
                parentToken = null;
            }
            if (null != key && key.length() > 0) {
                if (null != parentToken && parentToken.length() > 0) {
                    accountName = parentToken + key;
                } else {
                    accountName = key;
                }
            }
        }
        if (null != accountName && accountName.length() > 0) {
            ownerWhere[0] = accountName.toLowerCase();
        } else {
            // Must match the "ALL" fallback in toFilterValues for accounts without a key.
            ownerWhere[0] = "ALL";
        }
        return ownerWhere;
    }
}
