package com.ixreto.email.listpresenter;

import android.content.res.Resources;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.email.callback.EmailListCallback;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.extras.SearchResultCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles load logic for primary email list fragments.
 */
public abstract class EmailListPresenter extends BaseEmailListPresenter implements EmailListCallback {

	/**
	 * Instantiates a new Email list presenter.
	 *
	 * @param listFragment email list fragment
	 */
	public EmailListPresenter(AbstractEmailPullListFragment listFragment) {
		super(listFragment);
	}

	/**
	 * Append summaries to local messages.
	 *
	 * @param summaries folder summaries
	 */
	protected void appendSummaries(List<EmailSummaryResponse> summaries) {
		if (summaries == null || summaries.isEmpty()) {
			return; // No data
		}

		// Resources stay null unless the fragment view is ready and the fragment is added, so
		// conversion can get null.
		Resources r = null;

		if (listFragment != null && listFragment.isViewReady() && listFragment.isAdded()) {
			r = listFragment.getResources();
		}

		for (EmailSummaryResponse vo : summaries) {
			FetchMessageBatchResponse message = vo.convertToFetchMessageBatchResponse(r);

			// Every summary is appended; only ids missing from messageMap are marked pending.
			messages.add(message);

			// Mark as pending if not already present in messageMap
			if (messageMap.get(message.getId()) == null) {
				pendingIds.add(message.getId());
			}
		}
	}

	/**
	 * Load summaries.
	 *
	 * @return summaries and map of messages
	 */
	protected Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> loadSummaries() {
		return SearchResultCache.takeResults();
	}

	/**
	 * Show page and download pending messages if requested.
	 *
	 * @param pages   loaded page
	 * @param request first page
	 */
	@Override
	public void showEmails(List<EmailSummaryResponse> pages, boolean request, boolean fromCache, boolean fromList) {
		if (listFragment == null || !listFragment.isViewReady()) {
			return; // Fragment not available
		}

		// A first-page request or non-cached data replaces the list; cached data is appended to
		// it.
		if (request || !fromCache) {
			messages.clear();
			pendingIds.clear();
		}

		// messageMap is cleared only on a first-page request, so its entries survive later pages
		// and keep those ids out of pendingIds.
		if (request) {
			messageMap.clear();
		}

		listFragment.stopRefreshing();
		// More pages are expected only when pages is non-null and came from a list load.
		hasMore = (pages != null && fromList);

		appendSummaries(pages);

		ArrayList<FetchMessageBatchResponse> list = getMessages(false);

		if (request) {
			listFragment.onFirstPageLoaded();
		} else {
			listFragment.onPageLoaded();
		}

		pendingLoad = false;

		int selectedPosition = listFragment.addEmailBatch(list, copyIds(pendingIds), fromCache);

		// Notify and download if appropriate
		if (request || fromCache) {
			listFragment.selectPosition(selectedPosition);
		} else if (DeviceInfo.getInstance().isTablet()) {
			listFragment.selectItem(0);
		}

		if (list == null || list.isEmpty()) {
			listFragment.showList();
		}

		loadingMore = false;
	}

	/**
	 * Load local folder emails.
	 *
	 * @param request  first page
	 * @param folderID folder.
	 */
	@Override
	public void onFolderLoaded(boolean request, String folderID) {
		if (messages != null && !messages.isEmpty()) {
			ArrayList<FetchMessageBatchResponse> list = getMessages(false);
			int selectedPosition = listFragment.addEmailBatch(list, copyIds(pendingIds), true);

			listFragment.selectPosition(selectedPosition);
			listFragment.hideEmptyState();
			listFragment.setPullToRefreshEnabled(true);

			// Loading more runs only when a load was left pending and the presenter is idle.
			if (pendingLoad && idle) {
				loadMoreIfNeeded();
			}
		} else if (request && SearchResultCache.hasResults()) { // Show search results
			dataSource.setPageToken(folderID);
			// A non-empty folder id means more pages may follow.
			hasMore = (folderID != null && folderID.length() > 0);

			Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> pair = loadSummaries();

			appendSummaries(pair.first);
			mergeMessages(pair.second);

			listFragment.onPageLoaded();

			ArrayList<FetchMessageBatchResponse> list = getMessages(false);
			int selectedPosition = listFragment.addEmailBatch(list, copyIds(pendingIds), true);

			listFragment.selectPosition(selectedPosition);

			if (list == null || list.isEmpty()) {
				listFragment.showList();
			} else {
				listFragment.hideEmptyState();
				listFragment.setPullToRefreshEnabled(true);
			}
		} else { // No local data
			// Loading state is reset before the remote folder load, with hasMore true and idle
			// false.
			errorHappened = false;
			pendingLoad = false;
			hasMore = true;
			idle = false;

			listFragment.showProgress();

			pendingIds.clear();

			dataSource.loadFirstPage();
		}
	}
}
