/*
 * Loads sent items page by page through an OnlineSentItemsTask. Results return to onTaskFinished,
 * which first runs the base bookkeeping and then updates the shared message cache.
 */
package com.ixreto.email.list;

import android.app.Activity;

import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.data.cache.FetchedMessageCache;
import com.ixreto.api.onhold.OnlineSentItemsTask;
import com.ixreto.account.async.TaskManager;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;

import java.util.Map;

/**
 * Presents a paged message list for the views
 */
public class ListPager extends BasePagedLoader {

    /**
     * Object representing a type of message list page
     *
     * @param activity   Calling activity (used for background operations)
     */
    public ListPager(Activity activity) {
        super(activity);
    }

    @Override
    public void onTaskFinished(int result, Map<String, FetchMessageBatchResponse> batch) {
        // Base handling runs first, so the loading flag and seen-message tracker are updated
        // before the cache.
        super.onTaskFinished(result, batch);
        // Low memory clears the whole shared cache; otherwise successful non-empty batches are
        // added.
        if (DeviceInfo.getInstance().isLowMemory(activity)) {
            FetchedMessageCache.getInstance().clear();
        } else if (result == 0 && batch != null && !batch.isEmpty()) {
            FetchedMessageCache.getInstance().cacheResponses(batch.values());
        }
    }

    @Override
    public void reloadList() {
        TaskManager manager = TaskManager.getInstance();

        // Uses the inherited page token and tracker, and reports back to this object.
        this.pageTaskId = manager.submitTask(new OnlineSentItemsTask(activity, this.pageToken, this.getResultCache()), this);
     }

}
