/*
 * Holds a process-wide, lazily created map of fetched message batch responses keyed by message
 * smash plus response id. The map is capped at 1000 entries by clearing everything when a new
 * batch would not fit.
 */
package com.ixreto.data.cache;

import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.account.async.TaskManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FetchedMessageCache {

    private static FetchedMessageCache instance;

    /**
     * Cache of all responses (1000 max)
     */
    private Map<String, FetchMessageBatchResponse> responseCache = new HashMap<>();


    private FetchedMessageCache(){}

    public static FetchedMessageCache getInstance() {
        if (instance == null)
            instance = new FetchedMessageCache();
        return instance;
    }

    public void clear() {
        responseCache.clear();
    }

    public FetchMessageBatchResponse getCachedResponse(String cachedKey) {
        return responseCache.get(cachedKey);
    }

    public boolean isOffline() {
        // Reports the inverse of the task manager's online flag.
        return !TaskManager.getInstance().isOnline();
    }

    public boolean isCached(String cacheKey) {
        return responseCache.containsKey(cacheKey);
    }

    public boolean hasCapacity(int capacity) {
        final int maxSize = 1000;
        // True only when the free slots exceed the requested count: with 990 cached, 9 fits but 10
        // does not.
        return maxSize - responseCache.size() > capacity;
    }

    public void cacheResponses(Collection<FetchMessageBatchResponse> responses) {
        // An overflowing batch empties the whole cache first rather than evicting single entries.
        if (responses != null && !hasCapacity(responses.size())) {
            clear();
        }

        if (responses != null) {
            for (FetchMessageBatchResponse response : responses) {
                MessageDetailResponse detail = response.getMessage();
                // Responses without a message detail, or whose detail is CCM, are never cached.
                if (responseCache != null && detail != null && !detail.isCcm()) {
                    String smash = detail.getSmash();
                    String id = response.getId();
                    if (smash != null && id != null) {
                        String cacheKey = smash + id;
                        // A key already present keeps its first response; later duplicates are
                        // dropped.
                        if (!isCached(cacheKey)) {
                            responseCache.put(cacheKey, response);
                        }
                    }
                }
            }
        }
    }
}
