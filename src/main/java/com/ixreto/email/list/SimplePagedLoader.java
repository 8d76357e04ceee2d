/*
 * Loads inbox pages through an OnlineInboxTask. On finish it runs the base bookkeeping, then
 * caches successful non-empty batches, or clears the shared cache when memory is low.
 */
package com.ixreto.email.list;

import android.app.Activity;

import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.data.cache.FetchedMessageCache;
import com.ixreto.api.onhold.OnlineInboxTask;
import com.ixreto.account.async.TaskManager;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;

import java.util.Map;

/**
 * Pages through a message list, caching fetched batches
 * unless the device is low on memory.
 */
public class SimplePagedLoader extends BasePagedLoader {

    public SimplePagedLoader(Activity activity) {
        super(activity);
    }

    @Override
    public void onTaskFinished(int result, Map<String, FetchMessageBatchResponse> batch) {
        // The base runs first so the tracker is updated before the cache.
        super.onTaskFinished(result, batch);
        if (DeviceInfo.getInstance().isLowMemory(activity)) {
            FetchedMessageCache.getInstance().clear();
        } else if (result == 0 && batch != null && !batch.isEmpty()) {
            FetchedMessageCache.getInstance().cacheResponses(batch.values());
        }
    }

    @Override
    public void reloadList() {
        TaskManager manager = TaskManager.getInstance();

        // Sends the inherited page token and tracker; results come back here.
        this.pageTaskId = manager.submitTask(new OnlineInboxTask(activity, this.pageToken, this.getResultCache()), this);
    }

}
