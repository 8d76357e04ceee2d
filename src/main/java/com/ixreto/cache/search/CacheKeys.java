/*
 * Holds a fixed array of two cache key names and a callback interface for reporting loaded message
 * lists with their count.
 */
package com.ixreto.cache.search;

import java.util.List;

import com.ixreto.account.MessageInfo;

public class CacheKeys {

    public static final String[] KEYS = {
            "email",
            "avatarSize",
    };

    public interface ResultListener {
        boolean hasData();

        int getCount();

        void onItemsLoaded(List<MessageInfo> messageInfos);
    }

}
