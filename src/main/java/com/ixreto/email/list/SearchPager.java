/*
 * Loads saved-search results through a RetrieveSearchResultsTask built from the current XmlQuery.
 * Results return to onTaskFinished, which runs the base bookkeeping and then updates the shared
 * message cache.
 */
package com.ixreto.email.list;

import android.app.Activity;

import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.data.cache.FetchedMessageCache;
import com.ixreto.account.async.TaskManager;
import com.ixreto.savedsearch.task.RetrieveSearchResultsTask;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.search.criteria.XmlQuery;

import java.util.Map;

/**
 * Defines a presenter object for Search list(s)
 * in the project.
 */
public class SearchPager extends BasePagedLoader {
    /**
     * Protected so subclasses can build and replace the query directly.
     */
    protected XmlQuery searchCriteria;
    public SearchPager(Activity activity) {
        super(activity);
    }

    public XmlQuery getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(XmlQuery searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    /**
     * Sets the next-page token; ignored for search lists
     *
     * @param token next-page token
     */
    @Override
    public void setPageToken(String token) {
    }

    @Override
    public void onTaskFinished(int result, Map<String, FetchMessageBatchResponse> batch) {
        // The base runs first, so the tracker and loading flag change before the cache does.
        super.onTaskFinished(result, batch);
        // Low memory clears the whole shared cache; otherwise only successful non-empty batches
        // are added.
        if (DeviceInfo.getInstance().isLowMemory(activity)) {
            FetchedMessageCache.getInstance().clear();
        } else if (result == 0 && batch != null && !batch.isEmpty()) {
            FetchedMessageCache.getInstance().cacheResponses(batch.values());
        }
    }

    @Override
    public void reloadList() {
        TaskManager manager = TaskManager.getInstance();
        // The criteria are passed as they stand and may still be null if never set.
        this.pageTaskId = manager.submitTask(new RetrieveSearchResultsTask(activity, this.searchCriteria,
                this.pageToken, this.getResultCache()), this);
    }
}
