/*
 * Keeps the bounced or rejected message list for one mailbox type and feeds it, filtered by a
 * search text, to the list fragment. The pager is created in attach and reports each loaded page
 * through onPageLoaded, which merges the page into the ordered list and the id map and redraws the
 * fragment. The paging flags (moreAvailable, pageFull, pendingLoad, loadInProgress, lastLoadIndex)
 * are shared by loadNextPage, refresh, reset, detach and setMoreAvailable to allow only one page
 * request at a time. openItem hands the current filtered list to the detail screen.
 */
package com.ixreto.email.listpresenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;
import com.ixreto.api.service.MessageApi.MailboxType;
import com.ixreto.email.list.BouncedRejectedPager;
import com.ixreto.msa.v3.application.gui.view.email.fragment.BouncedRejectedListFragment;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.application.presentation.extras.BouncedResultHolder;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.activities.BouncedRejectedDetailActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.pinlock.view.PinInputListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BouncedRejectedListPresenter implements BouncedRejectedPager.ResultListener, PinInputListener {
	/**
	 * Created only in attach, so refresh, reset, detach and loadNextPage need attach to have run
	 * first.
	 */
	private BouncedRejectedPager controller;
	// current selected folder
	private MailboxType folder;

	// all loaded messages
	private List<MessageBouncedRejectedResponse> messages = new ArrayList<MessageBouncedRejectedResponse>();
	/**
	 * Holds the latest copy of each message by id; only a refreshed page clears it, so entries
	 * survive first-page and next-page loads.
	 */
	private LinkedHashMap<String, MessageBouncedRejectedResponse> messagesById = new LinkedHashMap<String, MessageBouncedRejectedResponse>();
	// whether another page may be loaded
	private boolean moreAvailable = true;
	// whether the currently loaded page is full
	private boolean pageFull = true;
	// whether a load operation is pending
	private boolean pendingLoad = false;
	// whether an error happened when loading the messages
	private boolean errorHappened = false;
	// avoids loading again for the same position
	private int lastLoadIndex = -1;
	// whether a load operation is in progress
	private boolean loadInProgress = false;

	// search text (if not empty it filters the list)
	private String searchText;

	private BouncedRejectedListFragment fragment;

	public BouncedRejectedListPresenter(BouncedRejectedListFragment fragment) {
		this.fragment = fragment;
	}

	private boolean matchesSearch(MessageBouncedRejectedResponse message) {
		// case-insensitive match on sender, info, subject, bounce type, rejection description and queue type
		boolean match = searchText == null || searchText.isEmpty();
		// A null message never matches a non-empty search, and neither does any message once the
		// activity is gone or finishing.
		if (!match && message != null) {
			String searchText = this.searchText.toLowerCase();
			Activity activity = fragment.getActivity();
			if (activity != null && !activity.isFinishing()) {
				match = message.getFromAddress() != null && message.getFromAddress().toLowerCase().contains(searchText);
				if (!match) match = message.getInfo() != null && message.getInfo().toLowerCase().contains(searchText);
				if (!match) match = message.getSubject() != null && message.getSubject().toLowerCase().contains(searchText);
				if (!match) match = message.getBounceType() != null && message.getBounceType().toLowerCase().contains(searchText);
				if (!match) match = message.getRejectionDescription() != null && message.getRejectionDescription().toLowerCase().contains(searchText);
				if (!match) match = message.getQueueType() != null && message.getQueueType().toLowerCase().contains(searchText);
			}
		}
		return match;
	}

	/**
	 * Walks messages in load order but takes the map's entry for each id, so a message loaded
	 * again shows its newest copy; when the flag is set and more pages may follow, a trailing null
	 * item is added.
	 */
	private ArrayList<MessageBouncedRejectedResponse> filteredList(boolean filterSpam) {
		ArrayList<MessageBouncedRejectedResponse> list = new ArrayList<MessageBouncedRejectedResponse>(messages.size());
		for (MessageBouncedRejectedResponse response : messages) {
			MessageBouncedRejectedResponse message = messagesById.get(response.getId());
			if (message == null) {
				message = response;
			}
			if (matchesSearch(message)) {
				list.add(message);
			}
		}
		if (moreAvailable && filterSpam) {
			list.add(null);
		}
		return list;
	}

	/**
	 * Called when a message page was loaded
	 */
	@Override
	public void onPageLoaded(int i, LinkedHashMap<String, MessageBouncedRejectedResponse> messages, boolean refreshed, boolean nextPage, boolean firstPage) {
		if (fragment != null && fragment.isScreenActive()) {
			// A page of 25 or more messages counts as full; a page of 10 sets pageFull false,
			// which stops loadNextPage from asking for more.
			pageFull = messages != null && 25 <= messages.size();
			if (ApiErrorHandler.handleApiError(fragment.getActivity(), i)) {
				// A refresh or first-page load replaces the ordered list, while a next page is
				// appended to it.
				if (refreshed || !nextPage) {
					this.messages.clear();
				}
				if (refreshed) {
					messagesById.clear();
				}
				moreAvailable = true;
				if (messages != null && !messages.isEmpty()) {
					messagesById.putAll(messages);
					this.messages.addAll(messages.values());
				}
				List<MessageBouncedRejectedResponse> filteredList = filteredList(false);
				fragment.selectPositionOrDefault(fragment.addItems(filteredList, true));
				if (refreshed) {
					// stops pull to refresh progress
					fragment.stopRefreshing();
				} else {
					fragment.hideProgress();
				}

				if (filteredList == null || filteredList.isEmpty()) {
					fragment.showEmptyStateView();
				} else if (pendingLoad && pageFull) {
					if (loadInProgress) {
						loadInProgress = false;
						fragment.clearItems();
					}
					loadNextPage();
				}
			} else {
				// On an API error the spinners stop and paging is reopened so the user can retry;
				// a failed next-page load also drops its loading row and pending request.
				errorHappened = true;
				fragment.stopRefreshing();
				fragment.hideProgress();
				moreAvailable = true;
				loadInProgress = false;
				if (nextPage) {
					fragment.clearItems();
					pendingLoad = false;
				}
				if (this.messages == null || this.messages.isEmpty()) {
					fragment.showEmptyStateView();
				}
			}
		}
	}

	/**
	 * Must be called before any loading method; the section title depends on whether the mailbox
	 * is the bounced one.
	 */
	public void attach(MailboxType mailbox) {
		folder = mailbox;
		controller = new BouncedRejectedPager(fragment.getActivity());
		controller.setBounceType(folder);
		controller.setListener(this);
		controller.setSectionTitle(folder.equals(MailboxType.EBounced) ?
				"Bounced Messages" :
				"Rejected Messages");
	}

	@Override
	public void onCodeSubmitted(String query) {
		searchText = query;

		// Filtering is local only: the stored messages are re-filtered with the new text and no
		// page is requested.
		if (fragment.isScreenActive()) {
			List<MessageBouncedRejectedResponse> filteredList = filteredList(false);
			int position = fragment.addItems(filteredList, true);
			fragment.selectPositionOrDefault(position);
			if (filteredList == null || filteredList.isEmpty()) {
				fragment.showEmptyStateView();
			}
		}
	}

	public void refresh() {
		// disable items selection mode
		fragment.setMultiSelect(false);
		// With nothing loaded, moreAvailable is cleared so no next page is requested until the
		// reload's onPageLoaded reopens paging; otherwise only the local filter is reapplied.
		if (messages == null || messages.isEmpty()) {
			errorHappened = false;
			pageFull = true;
			pendingLoad = false;
			moreAvailable = false;
			fragment.showProgress();

			controller.reload();
		} else {
			// just filter the results locally
			ArrayList<MessageBouncedRejectedResponse> list = filteredList(false);
			fragment.selectPositionOrDefault(fragment.addItems(list, true));
			if (pendingLoad && moreAvailable) {
				loadNextPage();
			}
		}
	}

	/**
	 * Cancels the pager's pending work and reopens paging so the list can load again later.
	 */
	public void detach() {
		controller.cancel();
		if (loadInProgress) {
			loadInProgress = false;
			fragment.clearItems();
		}
		pageFull = true;
		moreAvailable = true;
	}

	public void openItem(int position) {
		// The position indexes the same filtered list the fragment shows, rebuilt here so that
		// both match.
		if (position >= 0) {
			List<MessageBouncedRejectedResponse> filteredList = filteredList(false);

			if (filteredList != null && position < filteredList.size()) {
				// set search result
				BouncedResultHolder.setResult(new Pair<Integer, List<MessageBouncedRejectedResponse>>(Integer.valueOf(position), filteredList));

				Bundle bundle = new Bundle();
				MessageBouncedRejectedResponse message = filteredList.get(position);
				if (message != null) {
					Activity activity = fragment.getActivity();
					if (activity instanceof MainActivity && fragment.isScreenActive()) {
						// put data
						if (((MainActivity) activity).getSupportActionBar() != null) {
							bundle.putCharSequence("emailFullViewMessageListTitle", ((MainActivity) activity).getSupportActionBar().getTitle());
						}
						bundle.putParcelable("bouncedRejectedMessage", message);

						bundle.putBoolean("emailFullViewMessageListErrorHappened", errorHappened);

						// Tablets show the detail inside MainActivity; phones start a separate
						// activity with the bundle and service messenger.
						if (DeviceInfo.getInstance().isTablet()) {
							((MainActivity) activity).showBouncedRejectedDetail(bundle);
						} else {
							// launch activity
							Intent intent = new Intent(activity, BouncedRejectedDetailActivity.class);
							intent.putExtra("service_messenger", ((ConnectableActivity) activity).getServiceMessenger());
							intent.putExtra("emailDetailBundleData", bundle);
							activity.startActivityForResult(intent, 1010);
							activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the next list page (if available)
	 */
	public void loadNextPage() {
		if (fragment.isScreenActive() && moreAvailable && pageFull) {
			// Clearing moreAvailable blocks a second request until onPageLoaded or
			// setMoreAvailable sets it again.
			moreAvailable = false;
			pendingLoad = false;

			// show loading item
			fragment.addItems(filteredList(false), moreAvailable);
			controller.loadNextPage();
			loadInProgress = true;
			fragment.reloadData();
		} else {
			pendingLoad = true;
			// if no load is in progress, check if additional content must be loaded
			if (!moreAvailable && pageFull && !loadInProgress) {
				int lastVisiblePos = fragment.getLastVisiblePosition();
				// Fires only when the last visible item is within 3 of the end. With
				// lastLoadIndex 40, the next trigger is at 65 or later.
				if (-1 != lastVisiblePos && lastVisiblePos >= fragment.getItemCount() - 3) {
					// don't load again until scrolled a page past the last load position
					if (-1 == lastLoadIndex || lastVisiblePos >= lastLoadIndex + 25) {
						lastLoadIndex = lastVisiblePos;
						loadInProgress = true;

						// show loading item
						fragment.reloadData();
					}
				}
			}
		}
	}

	/**
	 * Clears all paging state and the shown items, then asks the pager for the first page; does
	 * nothing while the screen is inactive.
	 */
	public void reset() {
		if (fragment.isScreenActive()) {
			errorHappened = false;
			pageFull = true;
			pendingLoad = false;
			moreAvailable = false;
			loadInProgress = false;
			lastLoadIndex = -1;
			fragment.clearItems();
			fragment.setFilterVisible(false);
			controller.loadFirstPage();
		}
	}

	public void setMoreAvailable(boolean moreAvailable) {
		// Acts only when the value changes, so repeated calls don't redraw the list or start extra
		// loads.
		if (this.moreAvailable != moreAvailable) {
			this.moreAvailable = moreAvailable;
			// when loading becomes possible again, refresh the list and continue a pending load
			if (moreAvailable && fragment.isScreenActive()) {
				List<MessageBouncedRejectedResponse> filteredList = filteredList(false);
				fragment.addItems(filteredList, true);

				if (filteredList == null || filteredList.isEmpty()) {
					fragment.showEmptyStateView();
				} else if (pendingLoad) {
					if (loadInProgress) {
						loadInProgress = false;
						fragment.clearItems();
					}
					loadNextPage();
				}
			}
		}
	}
}
