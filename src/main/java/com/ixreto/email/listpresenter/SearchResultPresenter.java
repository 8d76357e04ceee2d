/*
 * Presents search results through a SearchPager and swaps the pair of command buttons shown on the
 * result list. createDataSource builds the pager, which getCriteria and setCriteria then read and
 * write, so both need it to exist first. setSaveMode picks a save/refine or a delete/edit action
 * from the stored saved-search index or name, so those setters must be called beforehand. refresh
 * cancels and drops any current action.
 */
package com.ixreto.email.listpresenter;

import android.os.Bundle;

import com.ixreto.android.uem2.application.rest.response.AllowedActions;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.email.list.ListLoader;
import com.ixreto.email.list.SearchPager;
import com.ixreto.msa.v3.application.gui.view.email.fragment.SearchResultEmailListFragment;
import com.ixreto.presenter.emaillist.action.DeleteSearchActions;
import com.ixreto.presenter.emaillist.action.SaveSearchActions;
import com.ixreto.presenter.emaillist.action.SearchAction;
import com.ixreto.search.criteria.XmlQuery;

public class SearchResultPresenter extends EmailListPresenter {
    SearchPager presenter;
    String savedSearchName;
    /**
     * -1 means no recent-search slot; SaveSearchActions then skips saving because its bounds check
     * fails.
     */
    int savedSearchIndex = -1;
    SearchAction searchAction;
    SearchResultEmailListFragment fragment;

    public SearchResultPresenter(SearchResultEmailListFragment box) {
        super(box);
        fragment = box;
    }

    @Override
    protected void addExtras(Bundle args, MessageDetailResponse msg) {
        // The flag is true when the message may be extended or recalled, or when the user's status
        // is already recalled or expired; a null allowed-actions or status object simply leaves
        // its own check false.
        boolean isCCMAllowed = false;
        AllowedActions allowedActions = msg.getAllowedActions();
        if (allowedActions != null && (allowedActions.isCanExtend() || allowedActions.isCanRecall())) {
            isCCMAllowed = true;
        }
        if (msg.getUserStatus() != null && (msg.getUserStatus().isRecalled() || msg.getUserStatus().isExpired())) {
            isCCMAllowed = true;
        }
        args.putBoolean("BUNDLE_KEY_IS_CCM_ALLOWED", isCCMAllowed);
    }

    public  XmlQuery getCriteria() {
        return presenter.getSearchCriteria();
    }

    public void setCriteria(XmlQuery criteria) {
        presenter.setSearchCriteria(criteria);
    }

    public void setSaveMode(boolean isSaveMode) {
        // The previous action's pending request is cancelled before the new action is installed
        // and handed to the fragment.
        if (searchAction != null) {
            searchAction.cancel();
        }
        this.searchAction = isSaveMode ? new SaveSearchActions(fragment, savedSearchIndex) : new DeleteSearchActions(fragment, savedSearchName);
        fragment.updateCommands(this.searchAction);
    }

    public void setSavedSearchIndex(int savedSearchIndex) {
        this.savedSearchIndex = savedSearchIndex;
    }

    public void setSavedSearchName(String savedSearchName) {
        this.savedSearchName = savedSearchName;
    }

    @Override
    protected ListLoader createDataSource() {
        presenter = new SearchPager(this.listFragment.getActivity());
        presenter.setPageCallback(this);
        presenter.setActionListener(this);
        presenter.setSectionTitle("Search Results");
        return presenter;
    }

    @Override
    public void refresh() {
        super.refresh();
        if (searchAction != null) {
            searchAction.cancel();
            searchAction = null;
        }
    }
}
