/*
 * Presents the sent-items list with a ListPager titled "Sent Items" and opens tapped messages in
 * SentItemEmailDetailActivity. createDataSource builds the pager and registers this presenter as
 * its callbacks. loadSummaries then takes the cached summaries and batch responses from
 * SearchResultCache and passes the accompanying tracker to the pager, so the pager must exist
 * first. addExtras adds the CCM flag to the bundle for the detail screen.
 */
package com.ixreto.email.listpresenter;

import android.os.Bundle;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.AllowedActions;
import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.email.list.ListLoader;
import com.ixreto.email.list.ListPager;
import com.ixreto.email.list.SeenMessageTracker;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;
import com.ixreto.msa.v3.application.presentation.extras.SearchResultCache;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailDetailActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SentItemEmailDetailActivity;

import java.util.List;
import java.util.Map;

/**
 * A presenter for viewing sent items
 */
public class SentItemsPresenter extends EmailListPresenter {

    private ListPager presenter;

    public SentItemsPresenter(AbstractEmailPullListFragment listFragment) {
        super(listFragment);
    }

    @Override
    protected void addExtras(Bundle args, MessageDetailResponse msg) {
        // Example: allowed actions with canRecall true give true even if the user status is null;
        // with no allowed actions and a status that is neither recalled nor expired, the flag
        // stays false.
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

    @Override
    protected Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> loadSummaries() {
        // tracker[0] is read back after takeResultsInto, which receives the array as an out
        // parameter.
        SeenMessageTracker[] tracker = new SeenMessageTracker[1];
        Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> result = SearchResultCache.takeResultsInto(tracker);
        presenter.setResultCache(tracker[0]);
        return result;
    }

    @Override
    protected ListLoader createDataSource() {
        presenter = new ListPager(this.listFragment.getActivity());
        presenter.setPageCallback(this);
        presenter.setActionListener(this);
        presenter.setSectionTitle("Sent Items");
        return presenter;
    }

    @Override
    protected Class<? extends EmailDetailActivity> detailActivityClass() {
        return SentItemEmailDetailActivity.class;
    }
}
