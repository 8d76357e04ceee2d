/*
 * Supplies the inbox list with a SimplePagedLoader titled "Inbox" and seeds it from results taken
 * out of SearchResultCache. createDataSource builds the loader and registers this presenter as its
 * page callback and action listener. loadSummaries then hands that loader the tracker that comes
 * with the cached results, so it relies on createDataSource having run first.
 */
package com.ixreto.email.listpresenter;

import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.email.list.ListLoader;
import com.ixreto.email.list.SeenMessageTracker;
import com.ixreto.email.list.SimplePagedLoader;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;
import com.ixreto.msa.v3.application.presentation.extras.SearchResultCache;

import java.util.List;
import java.util.Map;

/**
 * A presenter for viewing inbox
 */
public class InboxPresenter extends EmailListPresenter {

    private SimplePagedLoader presenter;

    public InboxPresenter(AbstractEmailPullListFragment listFragment) {
        super(listFragment);
    }

    @Override
    protected Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> loadSummaries() {
        // A one-element array acts as an out parameter: tracker[0] is read back after
        // takeResultsInto has received the array, while the summaries come back as the return
        // value.
        SeenMessageTracker[] tracker = new SeenMessageTracker[1];
        Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> result = SearchResultCache.takeResultsInto(tracker);
        presenter.setResultCache(tracker[0]);
        return result;
    }

    @Override
    protected ListLoader createDataSource() {
        presenter = new SimplePagedLoader(listFragment.getActivity());
        presenter.setPageCallback(this);
        presenter.setActionListener(this);
        presenter.setSectionTitle("Inbox");
        return presenter;
    }
}
