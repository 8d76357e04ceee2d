/*
 * Supplies the Save and Refine commands for results of a recent search identified by its index.
 * Save opens the fragment's save dialog with this object as listener. onSaveConfirmed looks up the
 * recent query at that index and asks the SavedSearchLoader to store it under the entered name.
 * onSavedSearchResult hides progress, then on an accepted code removes the recent entry and hands
 * the response to the fragment. Refine passes the index back to the fragment, and cancel stops the
 * loader.
 */
package com.ixreto.presenter.emaillist.action;

import android.app.Activity;
import android.view.View;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.msa.v3.application.gui.view.email.fragment.SearchResultEmailListFragment;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.application.presentation.views.dialogs.SaveSearchDialogFragment;
import com.ixreto.savedsearch.callback.SavedSearchCallback;
import com.ixreto.search.SavedSearchLoader;
import com.ixreto.search.criteria.XmlQuery;
import com.ixreto.uem.search.recent.RecentSearches;

import java.util.List;

public class SaveSearchActions implements SearchAction, SaveSearchDialogFragment.SaveSearchListener, SavedSearchCallback{
    private SearchResultEmailListFragment fragment;
    private SavedSearchLoader saveDialog;
    /**
     * Index into RecentSearches.forCurrentUser(); -1 marks no entry.
     */
    private int savedSearchIndex = -1;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            fragment.showSaveSearchDialog(SaveSearchActions.this);
        }
    };
    private View.OnClickListener refineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            fragment.refineRecentSearch(savedSearchIndex);
        }
    };


    public SaveSearchActions(SearchResultEmailListFragment fragment, int searchIndex) {
        this.fragment = fragment;
        this.savedSearchIndex = searchIndex;
        saveDialog = new SavedSearchLoader(fragment.getActivity());
        saveDialog.setListener(this);
    }

    @Override
    public int getPrimaryTitleResId() {
        return R.string.uem_search_saved_command_save;
    }

    @Override
    public View.OnClickListener getPrimaryClickListener() {
        return saveClickListener;
    }

    @Override
    public int getSecondaryTitleResId() {
        return R.string.uem_search_saved_command_refine;
    }

    @Override
    public View.OnClickListener getSecondaryClickListener() {
        return refineClickListener;
    }

    @Override
    public void cancel() {
        saveDialog.cancelSearch();
    }

    @Override
    public void onSaveConfirmed(String savedSearchName) {
        List<XmlQuery> recentSearches = RecentSearches.forCurrentUser();
        // Example: with three recent searches, indexes 0 to 2 are saved; -1 or 3, or a null list,
        // do nothing and no progress is shown.
        if (recentSearches != null && savedSearchIndex >= 0 && savedSearchIndex < recentSearches.size()) {
            fragment.showProgress();
            saveDialog.loadSavedSearch(recentSearches.get(savedSearchIndex), savedSearchName);
        }
    }

    @Override
    public void onActionCancelled() {
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void onSavedSearchResult(int code, SavedSearchResponse response, XmlQuery searchCriteria) {
        fragment.hideProgress();
        //Remove from recent searches
        final Activity activity = fragment.getActivity();
        // The recent entry is removed and the fragment notified only while the activity is alive
        // and ApiErrorHandler accepts the code; progress is hidden in every case.
        if (activity != null && !activity.isFinishing() && ApiErrorHandler.handleApiError(activity, code)) {
            RecentSearches.removeAt(savedSearchIndex);
            fragment.onSearchSaved(response, searchCriteria);
        }
    }
}
