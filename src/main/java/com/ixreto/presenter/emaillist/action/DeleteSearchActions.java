/*
 * Supplies the Delete and Edit commands for a result list opened from a saved search. Delete opens
 * the fragment's confirm dialog with this object as listener. onConfirm shows progress and asks
 * the SearchSuggestionLoader to act on the saved search name. The loader reports back through
 * onError, which hides progress and tells the fragment the search is deleted only when
 * ApiErrorHandler accepts the code. Edit sends the name to the fragment, and cancel stops the
 * loader.
 */
package com.ixreto.presenter.emaillist.action;

import android.view.View;

import com.ixreto.R;
import com.ixreto.msa.v3.application.gui.view.email.fragment.SearchResultEmailListFragment;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.application.presentation.views.dialogs.ConfirmDialogFragment;
import com.ixreto.savedsearch.callback.ErrorCallback;
import com.ixreto.search.SearchSuggestionLoader;

public class DeleteSearchActions implements SearchAction, ErrorCallback, ConfirmDialogFragment.ConfirmListener{
    private SearchResultEmailListFragment fragment;
    private SearchSuggestionLoader deleteDialog;
    private String savedSearchName;

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            fragment.showDeleteSearchDialog(DeleteSearchActions.this);
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            fragment.editSavedSearch(savedSearchName);
        }
    };

    public DeleteSearchActions(SearchResultEmailListFragment fragment, String savedSearchName) {
        this.fragment = fragment;
        this.savedSearchName = savedSearchName;
        deleteDialog = new SearchSuggestionLoader(fragment.getActivity());
        deleteDialog.setListener(this);
    }

    @Override
    public int getPrimaryTitleResId() {
        return R.string.uem_search_saved_command_delete;
    }

    @Override
    public View.OnClickListener getPrimaryClickListener() {
        return deleteClickListener;
    }

    @Override
    public int getSecondaryTitleResId() {
        return R.string.uem_command_edit;
    }

    @Override
    public View.OnClickListener getSecondaryClickListener() {
        return editClickListener;
    }

    /**
     * Called by SearchResultPresenter when this action is replaced or the list refreshes.
     */
    @Override
    public void cancel() {
        deleteDialog.cancel();
    }

    @Override
    public void onConfirm() {
        fragment.showProgress();
        deleteDialog.loadSuggestions(savedSearchName);
    }

    @Override
    public void onCancel() {
    }

    /**
     * This is the loader's only result path here, so it clears the progress shown by onConfirm
     * whatever the code is.
     */
    @Override
    public void onError(int code, String message) {
        fragment.hideProgress();

        if (ApiErrorHandler.handleApiError(fragment.getActivity(), code)) {
            fragment.onSearchDeleted();
        }
    }
}
