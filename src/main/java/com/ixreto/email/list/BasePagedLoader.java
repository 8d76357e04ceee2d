/*
 * Keeps paged loads from the inherited list presenter in step with a SeenMessageTracker.
 * loadFirstPage and reload raise the loading flag and start a fresh tracker before delegating.
 * onTaskFinished lowers the flag, adds successful non-empty batches to the tracker, then passes
 * the result on.
 */
package com.ixreto.email.list;

import android.app.Activity;

import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;

import java.util.Map;

public abstract class BasePagedLoader extends EmailListPresenter {
    /**
     * Static, so one flag is shared by every loader instance; constructing any loader resets it
     * for all of them.
     */
    private static boolean loading;
    private SeenMessageTracker resultCache;

    protected BasePagedLoader(Activity activity) {
        super(activity);
        loading = false;
    }

    public static boolean isLoading() {
        return loading;
    }

    public static void setLoading(boolean loading) {
        BasePagedLoader.loading = loading;
    }

    public void setResultCache(SeenMessageTracker resultCache) {
        this.resultCache = resultCache;
    }

    @Override
    public void loadFirstPage() {
        loading = true;
        resultCache = new SeenMessageTracker();
        super.loadFirstPage();
    }

    @Override
    public void reload() {
        setLoading(true);
        resultCache = new SeenMessageTracker();
        super.reload();
    }

    @Override
    public void onTaskFinished(int result, Map<String, FetchMessageBatchResponse> batch) {
        loading = false;
        // Only result code 0 with at least one entry feeds the tracker; failures, null and empty
        // batches leave it unchanged.
        if (result == 0 && batch != null && !batch.isEmpty()) {
            resultCache.addKnownMessages(batch.values());
        }
        super.onTaskFinished(result, batch);
    }

    protected SeenMessageTracker getResultCache() {
        return resultCache;
    }
}
