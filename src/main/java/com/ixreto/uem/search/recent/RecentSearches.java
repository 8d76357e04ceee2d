/*
 * Keeps up to 25 recent queries per signed-in account in a static map keyed by the lower-cased
 * account key, newest first. forCurrentUser looks up or lazily creates the current account's list,
 * and add and removeAt change that live list in place; when no account with a key is signed in,
 * they do nothing.
 */
package com.ixreto.uem.search.recent;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.search.criteria.XmlQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RecentSearches
{
    private static Map<String, List<XmlQuery>> recentByUser = new TreeMap<String, List<XmlQuery>>();

    public static void add(XmlQuery query)
    {
        List<XmlQuery> userRecents = forCurrentUser();

        if( userRecents != null ) {
            userRecents.add(0, query);
            // Trims from the end, so a 26th add drops the oldest entry and leaves 25.
            while( 25 < userRecents.size() ) {
                userRecents.remove(userRecents.size()-1);
            }
        }
    }

    public static List<XmlQuery> forCurrentUser()
    {
        Entity account;
        String key;
        List<XmlQuery> userRecents;

        account = AuthRegistry.getInstance().getAccount();

        if( account == null ) {
            return null;
        }
        key = account.getKey();
        if( key == null || key.length() <= 0 ) {
            return null;
        }

        // Lower-casing the key makes accounts whose keys differ only in case share one list.
        userRecents = recentByUser.get(key.toLowerCase());
        if( userRecents == null ) {
            userRecents = new ArrayList<XmlQuery>();
            if( key.length() > 0 ) {
                recentByUser.put(key.toLowerCase(), userRecents);
            }
        }

        return userRecents;
    }

    public static void removeAt(int position)
    {
        List<XmlQuery> recents;

        recents = forCurrentUser();

        // Positions outside 0 to size-1 are ignored, as is the case of no signed-in account.
        if( recents == null || position < 0 || recents.size()<=position ) {
            return;
        }

        recents.remove(position);
    }
}
