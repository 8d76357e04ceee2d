/*
 * Adapts the shared on-hold list presenter: both reload methods show progress and reload the data
 * source, and a submitted query is stored and passed to the data source when it is an
 * EmailListPresenter.
 */
package com.ixreto.email.listpresenter;

import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.email.list.EmailListPresenter;
import com.ixreto.msa.v3.application.gui.view.email.fragment.OnHoldEmailListFragment;

public class OnHoldEmailListPresenter extends OnHoldEmailListPresenter2 {

	public OnHoldEmailListPresenter(OnHoldEmailListFragment listFragment) {
		super(listFragment);
	}

	public void reloadList() {
		if (dataSource != null && listFragment != null) {
			listFragment.showProgress();
			dataSource.reload();
		}
	}

	/**
	 * Behaves exactly like reloadList.
	 */
	public void resetList() {
		if (dataSource != null && listFragment != null) {
			listFragment.showProgress();
			dataSource.reload();
		}
	}

	@Override
	public void onCodeSubmitted(String query) {
		searchQuery = query;
		// set query
		if (dataSource instanceof EmailListPresenter) {
			((EmailListPresenter) dataSource).setSearchQuery(query);
		}
		if (listFragment != null && listFragment.isFragmentActive()) {
			listFragment.getItemCount();
		}
	}

	@Override
	protected boolean accept(FetchMessageBatchResponse message) {
		return true;
	}
}
