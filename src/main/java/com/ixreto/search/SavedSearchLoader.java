/*
 * Submits a CreateSavedSearchTask for an XmlQuery, excluding a given search id, and passes its
 * outcome to a SavedSearchCallback. The listener is read only when the task finishes, so
 * setListener may be called after loadSavedSearch, and a result is dropped if no listener is set
 * by then. The task id is kept so cancelSearch can stop the pending task.
 */
package com.ixreto.search;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.savedsearch.callback.SavedSearchCallback;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.savedsearch.task.CreateSavedSearchTask;
import com.ixreto.search.criteria.XmlQuery;

/**
 * This class is responsible to load the saved search
 */
public class SavedSearchLoader {

    private final Activity activity;
    private String searchTaskId;
    private SavedSearchCallback listener;

    public SavedSearchLoader(Activity activity) {
        this.activity = activity;
    }

    public void cancelSearch() {
        if (searchTaskId != null) {
            TaskManager.getInstance().cancelTask(searchTaskId);
            searchTaskId = null;
        }
    }

    public void loadSavedSearch(XmlQuery query, String excludeSearchId) {
        TaskCallback<Void, Pair<SavedSearchResponse, XmlQuery>> savedSearchTaskListener = new TaskCallback<Void, Pair<SavedSearchResponse, XmlQuery>>() {
            @Override
            public void onTaskInProgress(Void data) {
                //void
            }

            @Override
            public void onTaskFinished(int result, Pair<SavedSearchResponse, XmlQuery> data) {
                if (listener != null) {
                    // A null result pair still notifies the listener, with a null response and
                    // query, so the caller always receives the result code.
                    if (data == null) {
                        listener.onSavedSearchResult(result, null, null);
                    } else {
                        listener.onSavedSearchResult(result, data.first, data.second);
                    }
                }
            }
        };

        // A new call overwrites searchTaskId without cancelling the earlier task, so cancelSearch
        // then stops only the latest one.
        searchTaskId = TaskManager.getInstance().submitTask(new CreateSavedSearchTask(activity, query, excludeSearchId), savedSearchTaskListener);
    }

    public void setListener(SavedSearchCallback listener) {
        this.listener = listener;
    }
}
