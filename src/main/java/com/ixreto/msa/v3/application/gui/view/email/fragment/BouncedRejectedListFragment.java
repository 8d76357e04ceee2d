/*
 * Shows a paged list of bounced or rejected messages in a RecyclerView and hands loading,
 * refreshing and item opening to a BouncedRejectedListPresenter created in onCreate. The integer
 * argument "bouncedRejectedType" is an index into MessageApi.MailboxType, and it chooses both the
 * presenter's mailbox and the adapter's display mode. onCreateView builds the views, routes
 * scroll, swipe, refresh and editor events back to this fragment, and asks the presenter to
 * refresh only once every view exists. Public methods such as addItems, showEmptyStateView and
 * stopRefreshing update the list and its empty view from outside. While the filter bar is shown,
 * the shared filterShowing flag stops paging and pull-to-refresh is turned off.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;
import com.ixreto.api.service.MessageApi;
import com.ixreto.email.listpresenter.BouncedRejectedListPresenter;
import com.ixreto.presenter.emaillist.action.SearchInputWatcher;
import com.ixreto.mailbox.search.SearchBar;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.mailbox.search.adapters.BouncedRejectedListAdapter;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.extras.DividerItemDecoration;
import com.ixreto.msa.v3.application.presentation.extras.EndlessScrollListener;
import com.ixreto.msa.v3.application.presentation.views.activities.NavigationManagerActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.SwipeTouchListener;

import java.util.List;

public class BouncedRejectedListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, EndlessScrollListener.ScrollCallback, SwipeTouchListener.SwipeCallback, SearchBar {

    /**
     * True only when the mailbox type is EBounced; configureAdapter turns it into display mode 1,
     * and any other type gets mode 2.
     */
    private boolean bouncedType;
    private BouncedRejectedListPresenter presenter;
    protected BouncedRejectedListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    protected boolean multiSelect;
    /**
     * Tells onPrepareOptionsMenu how to style the filter menu item; it is changed only through
     * setFilterVisible, so the menu is rebuilt whenever it changes.
     */
    private boolean filterEnabled;
    private View noEmailContainer;
    private View progressContainer;
    /**
     * Touch listener that reports clicks and swipes on rows; onScrollStateChanged and
     * setMultiSelect switch its behaviour on and off.
     */
    private SwipeTouchListener selectionAdapter;
    private EndlessScrollListener scrollListener;
    private View filterBar;
    private EditText filterInput;
    private View filterSeparator;
    private ImageView filterReset;
    /**
     * True while the filter bar is visible; onNearEnd reads it to skip loading more pages.
     */
    private boolean filterShowing;

    @Override
    public void closeSearch() {
        // Only empties the input; the bar's visibility is left as it is, and any watchers added
        // through addTextWatcher see the change.
        filterInput.setText("");
    }

    @Override
    public void clearQuery() {
        filterShowing = true;
        filterBar.setVisibility(View.VISIBLE);
        filterSeparator.setVisibility(View.VISIBLE);
        presenter.setMoreAvailable(false);
        filterInput.requestFocus();
        filterInput.setEnabled(true);
        filterReset.setEnabled(true);
        swipeRefresh.setEnabled(false);
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(filterInput, InputMethodManager.SHOW_IMPLICIT);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onRefresh() {
        hideProgress();
        presenter.reset();
    }

    public int getItemCount() {
        // Returns -1 before onCreateView has made an adapter, which keeps it apart from an empty
        // list's 0.
        return adapter != null ? adapter.getItemCount() : -1;
    }

    public int getLastVisiblePosition() {
        return layoutManager != null ? layoutManager.findLastVisibleItemPosition() : -1;
    }

    public void clearItems() {
        // Only the loading footer is removed; rows already in the adapter stay.
        adapter.hideLoadingFooter();
    }

    public void showEmptyState() {
        // addItems calls this when a non-empty page arrives: it enables the filter menu item and
        // hides the no-messages view.
        setFilterVisible(true);
        noEmailContainer.setVisibility(View.GONE);
    }

    @Override
    public void onNearEnd() {
        // Reached from the scroll listener or directly from addItems; no page is requested while
        // the filter bar is shown.
        if (!filterShowing) {
            presenter.loadNextPage();
        }
    }

    @Override
    public void onItemClicked(View itemView, int position) {
        // The adapter records the selected row before the presenter opens it, so the highlight is
        // already in place.
        adapter.setSinglePosition(position);
        presenter.openItem(position);
    }

    @Override
    public void onScrollStateChanged(int newState) {
        // Clicks and swipes are ignored while the user is dragging the list, so a scroll gesture
        // is not read as a row action.
        selectionAdapter.setInteractionEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);
    }

    public void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void openSearch() {
        // Reverses clearQuery: hides the bar, turns paging and pull-to-refresh back on and closes
        // the keyboard, but it does not rebuild the options menu.
        filterShowing = false;
        filterBar.setVisibility(View.GONE);
        filterSeparator.setVisibility(View.GONE);
        presenter.setMoreAvailable(true);
        swipeRefresh.setEnabled(true);
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(filterInput.getApplicationWindowToken(), 0);
    }

    public boolean isScreenActive() {
        Activity activity = getActivity();
        // All three checks must pass, so the result is false when the fragment is detached or its
        // activity is finishing.
        return activity != null && !activity.isFinishing() && isAdded();
    }

    public void selectItem(int position) {
        // An empty list is skipped; a non-empty one takes any position without a range check here.
        if (adapter.getItemCount() > 0) {
            adapter.setSinglePosition(position);
            presenter.openItem(position);
        }
    }

    @Override
    public void addTextWatcher(TextWatcher watcher) {
        // Null is ignored; each call adds one more listener to the input, and none are removed
        // here.
        if (watcher != null) {
            filterInput.addTextChangedListener(watcher);
        }
    }

    public void scrollToPosition(int position) {
        // Scrolling happens only on tablets and only when the list has rows.
        if (adapter.getItemCount() > 0 && DeviceInfo.getInstance().isTablet()) {
            recyclerView.scrollToPosition(position);
        }
    }

    public void hideProgress() {
        // Null until onCreateView runs, or if the layout has no such view; the check makes this a
        // no-op in that case.
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setActionClickListener(View.OnClickListener listener) {
        // The listener goes to the reset icon inside the filter bar.
        filterReset.setOnClickListener(listener);
    }

    public void showProgress() {
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    public void selectPositionOrDefault(int position) {
        // Works on tablets only. It uses the given position if it is in range, otherwise the
        // adapter's current selection, otherwise row 0. Example: with 5 rows, position 7 and no
        // current selection (-1), row 0 is selected; with no rows nothing happens.
        if (DeviceInfo.getInstance().isTablet()) {
            if (position >= 0 && position < adapter.getItemCount()) {
                selectItem(position);
            } else {
                if (adapter.getItemCount() > 0) {
                    if (adapter.getSinglePosition() != -1) {
                        selectItem(adapter.getSinglePosition());
                    } else {
                        selectItem(0);
                    }
                }
            }
        }
    }

    protected void configureAdapter(BouncedRejectedListAdapter adapter) {
        // Protected so that a subclass can choose a different mode; mode 1 is for bounced mail and
        // mode 2 for rejected.
        adapter.setDisplayMode(bouncedType ? 1 : 2);
    }

    public void setFilterVisible(boolean enabled) {
        // The menu is invalidated only on a real change, so repeated calls with the same value
        // cost nothing.
        if (filterEnabled != enabled) {
            filterEnabled = enabled;
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Swipes, closes and scroll-direction events are received but not acted on.
     */
    @Override
    public void onItemSwiped(View itemView, int position, int direction) {

    }

    @Override
    public void onItemClosed(View itemView, int position, int direction) {

    }

    @Override
    public void onScrolledDown(int dy) {

    }

    @Override
    public void onScrolledUp(int dy) {

    }

    @Override
    public void onSwipeStarted(View view, int itemPosition, int direction) {

    }

    /**
     * Any non-empty list first enables the filter; null or empty lists still go to setResponses,
     * and its returned index is passed back unchanged.
     */
    public int addItems(List<MessageBouncedRejectedResponse> messageList, boolean moreResultsAvailable) {
        if (messageList != null && !messageList.isEmpty()) {
            showEmptyState();
        }

        int newIndex = adapter.setResponses(messageList);
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        // If more results exist and the last row is already visible, onNearEnd is called
        // directly; it still does nothing while filtering. Example: 20 rows with last visible row
        // 19 gives 19 >= 19, so it fires.
        if (moreResultsAvailable && lastVisible >= adapter.getItemCount() - 1) {
            onNearEnd();
        }

        return newIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the presenter alive across configuration changes; the index
        // read below must be within MailboxType's range, or values() throws.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        presenter = new BouncedRejectedListPresenter(this);
        Bundle arguments = getArguments();
        MessageApi.MailboxType mailboxType = MessageApi.MailboxType.values()[arguments.getInt("bouncedRejectedType")];
        bouncedType = mailboxType.equals(MessageApi.MailboxType.EBounced);
        presenter.attach(mailboxType);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_bounced_rejected_toolbar, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the layout manager exists before the EndlessScrollListener that takes it,
        // the adapter is configured before it is attached, and presenter.refresh runs last once
        // every view is set.
        final View v = inflater.inflate(R.layout.fragment_emails_pulltorefresh, container, false);
        this.noEmailContainer = v.findViewById(R.id.noEmailContainerRL);
        this.progressContainer = v.findViewById(R.id.emailOperationProgressRL);
        this.swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.inboxSwipeContainer);
        this.swipeRefresh.setOnRefreshListener(this);
        this.layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView = (RecyclerView) v.findViewById(R.id.inboxSwipeRV);
        RecyclerView.ItemAnimator animator = this.recyclerView.getItemAnimator();
        // With change animations off, updated rows are rebound in place without the cross-fade.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setHasFixedSize(true);
        scrollListener = new EndlessScrollListener(this.layoutManager) {
        };
        scrollListener.setCallback(this);
        this.recyclerView.setOnScrollListener(scrollListener);
        selectionAdapter = new SwipeTouchListener(getActivity(), true, true);
        selectionAdapter.setCallback(this);
        this.recyclerView.addOnItemTouchListener(selectionAdapter);
        adapter = new BouncedRejectedListAdapter();
        configureAdapter(adapter);
        this.recyclerView.setAdapter(adapter);
        ((MainActivity) getActivity()).refreshComposeVisibility();
        filterBar = v.findViewById(R.id.msa_message_list_filter_actionbar);
        // filterInput, filterReset and the no-messages text are set only when the layout contains
        // the filter bar.
        if (filterBar != null) {
            filterInput = filterBar.findViewById(R.id.msa_message_list_filter_text);
            filterReset = filterBar.findViewById(R.id.msa_message_list_filter_reset);
            if (filterInput != null) {
                filterInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Next, Done or a hardware Enter key-down only hides the keyboard and
                        // consumes the event; no search is started here.
                        if (actionId == EditorInfo.IME_ACTION_NEXT ||
                                actionId == EditorInfo.IME_ACTION_DONE ||
                                event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                            return true;
                        }
                        return false;
                    }
                });
            }

            final TextView noEmailText = v.findViewById(R.id.noEmailTV);
            if (noEmailText != null) {
                noEmailText.setText(getResources().getString(R.string.all_no_messages));
            }

        }

        filterSeparator = v.findViewById(R.id.msa_message_list_actionbar_separator);
        presenter.refresh();
        return v;
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached together with the views, and the navigation drawer is turned
        // back on unless the activity is finishing.
        super.onDestroyView();
        presenter.detach();
        Activity activity = getActivity();
        if (activity instanceof NavigationManagerActivity && !activity.isFinishing()) {
            ((NavigationManagerActivity) activity).setDrawerEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each tap on the filter item attaches a new SearchInputWatcher, tied to the presenter, to
        // this SearchBar; the super result is returned, so the tap is not marked as handled here.
        if (R.id.action_filter == item.getItemId()) {
            SearchInputWatcher watcher = new SearchInputWatcher(presenter);
            watcher.attach(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Activity activity = getActivity();
        // The filter item is styled only while the fragment is attached to a running activity.
        if (activity != null && !activity.isFinishing() && isAdded()) {
            MenuItem filterItem = menu.findItem(R.id.action_filter);
            MenuItemStyler.applyMenuItemState(getResources(), filterItem, filterEnabled);
        }
    }

    public void setMultiSelect(boolean multiSelect) {
        // Selection mode and row swiping are switched on and off together.
        this.multiSelect = multiSelect;
        selectionAdapter.setSwipeEnabled(multiSelect);
    }

    public void reloadData() {
        // Only the loading footer is shown; the presenter fetches the data.
        adapter.showLoadingFooter();
    }

    public void showEmptyStateView() {
        // Shows the no-messages view, clears the detail pane on tablets hosted by MainActivity,
        // refreshes the adapter's selection and turns off the filter menu item.
        noEmailContainer.setVisibility(View.VISIBLE);
        if (DeviceInfo.getInstance().isTablet() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showEmptyDetail();
        }
        adapter.refreshSingle();
        setFilterVisible(false);
    }
}
