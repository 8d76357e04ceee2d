/*
 * Base for email list screens: a pull-to-refresh RecyclerView of messages whose loading, paging
 * and opening are driven by a presenter that the subclass supplies through createPresenter.
 * onCreate builds the presenter once and retains the fragment instance. onCreateView then inflates
 * the layout, wires the scroll, swipe and refresh listeners back to this fragment, creates the
 * adapter and asks the presenter to load the folder. Results come back through public methods such
 * as addEmailBatch, the progress and empty-state methods and onPageLoaded, and scrolling near the
 * end asks the presenter for more. Swipe gestures reveal per-row action buttons gated by
 * permission checks, and whether swiping is allowed comes from combining swipeEnabled,
 * composeEnabled and refreshEnabled.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.email.listpresenter.BaseEmailListPresenter;
import com.ixreto.mailbox.search.adapters.EmailListAdapter;
import com.ixreto.msa.v3.application.gui.view.email.fragment.toolbar.ToolbarButtons;
import com.ixreto.msa.v3.application.gui.view.util.adapter.SelectableListAdapter;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.extras.DividerItemDecoration;
import com.ixreto.msa.v3.application.presentation.extras.EndlessScrollListener;
import com.ixreto.msa.v3.application.presentation.views.activities.NavigationManagerActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.SwipeTouchListener;
import com.ixreto.msa.v3.application.presentation.views.custom.ToastUtils;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractEmailPullListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
            EndlessScrollListener.ScrollCallback,
            SwipeTouchListener.SwipeCallback {


    //views
    protected View progressContainer;
    /**
     * Empty-folder placeholder; hideEmptyState hides it, and addEmailBatch calls that for any
     * non-empty batch.
     */
    private View noEmailContainer;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    //models
    protected EmailListAdapter listAdapter;
    /**
     * Shared by the RecyclerView and the EndlessScrollListener; addEmailBatch and
     * getLastVisiblePosition read the last visible row from it.
     */
    private LinearLayoutManager layoutManager;
    protected SwipeTouchListener swipeTouchHelper;
    //data presenters
    protected BaseEmailListPresenter presenter;
    //listeners
    private EndlessScrollListener scrollListener;
    //saved state passed to the latest onCreateView
    private Bundle savedSelectionState;

    //boolean
    protected boolean swipeEnabled;//swipe returns by presenter logic
    /**
     * Set true in each onCreateView and overwritten by setSelectionEnabled; swiping is allowed
     * only when this is true and swipeEnabled or composeEnabled is true.
     */
    protected boolean refreshEnabled;
    /**
     * Taken from the compose permission; refreshPullState uses it to allow the left swipe
     * direction.
     */
    protected boolean composeEnabled;

    public void onSelectionChanged(boolean enabled) {}

    public void onSearchStateChanged(boolean enabled) {}

    /**
     * Showing the filter calls onFilterShown and hiding it calls resetFilterState; both are empty
     * here, so subclasses decide what each does.
     */
    public void onFilterChanged(boolean enabled) {
        if (enabled) {
            onFilterShown();
        } else {
            resetFilterState();
        }
    }

    public void onFilterShown() {}

    public void resetFilterState() {}

    /**
     * Reads the selection from the saved instance state under the key that onSaveInstanceState
     * writes to outState. Does nothing if the fragment is detached, the adapter is missing or no
     * bundle is stored.
     */
    private void restoreSelection() {
        Bundle selection = null;
        if (!this.isFragmentActive() || this.listAdapter == null) {
            return;
        }
        // savedSelectionState is assigned in onCreateView just before this runs, so this reads the
        // bundle of the latest recreation, not the fragment arguments.
        Bundle arguments = this.savedSelectionState;
        if (arguments != null) {
            selection = arguments.getBundle("InboxSwipeListFragmentSelection");
        }

        if (selection == null) {
            return;
        }
        this.listAdapter.restoreInstanceState(selection);
    }

    public void setNavigationVisible(boolean visible) {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing() || !this.isAdded()) {
            return;
        }
        if (visible) {
            ((MainActivity) activity).setFabVisible(false);
            return;
        }

        ((MainActivity) activity).setFabVisible(true);
    }

    @Override
    public void onItemClosed(View view, int adapterPosition, int direction) {
        // Moves the adapter back to selection mode 1 from mode 3, which onItemSwiped sets, once
        // the swiped row closes.
        this.listAdapter.setSelectionMode(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the presenter across configuration changes, so only the
        // views are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Built here rather than in onCreateView so it exists before onFolderLoaded is called; a
        // subclass's createPresenter therefore runs inside super.onCreate, before the rest of that
        // subclass's onCreate.
        this.presenter = this.createPresenter();
    }

    /**
     * Returns the adapter's count of added items. If more pages exist and the last visible row is
     * at or past the final item, for example 20 items with row 19 visible, the list cannot scroll
     * further to trigger paging, so onNearEnd asks for the next page at once.
     */
    public int addEmailBatch(List<FetchMessageBatchResponse> responses, Set<String> ids, boolean isComplete) {
        if (responses != null && !responses.isEmpty()) {
            this.hideEmptyState();
        }

        int addedCount = this.listAdapter.setResponses(responses, ids);
        int visiblePosition = this.layoutManager.findLastVisibleItemPosition();
        if (!isComplete && visiblePosition >= this.listAdapter.getItemCount() - 1) {
            this.onNearEnd();
        }

        return addedCount;
    }

    protected abstract BaseEmailListPresenter createPresenter();

    @Override
    public void onRefresh() {
        // The overlay is hidden so only the pull spinner shows while the presenter reloads from
        // the start.
        this.hideProgress();
        this.presenter.reset();
    }

    protected void setMenuItemEnabled(MenuItem item, boolean enabled) {
        if (item != null) {
            item.setEnabled(enabled);
            // 255 is full opacity; 128 dims a disabled icon to about half.
            item.getIcon().setAlpha(enabled ? 255 : 128);
        }
    }

    @Override
    public void onScrolledDown(int distance) {

    }

    @Override
    public void onNearEnd() {
        // Reached from EndlessScrollListener near the bottom and from addEmailBatch; the presenter
        // decides whether another page is fetched.
        this.presenter.loadMoreIfNeeded();
    }

    @Override
    public void onScrolledUp(int distance) {

    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        // The flag is kept in refreshEnabled, which onScrollStateChanged and refreshPullState
        // combine with the swipe and compose flags in the same way.
        this.refreshEnabled = selectionEnabled;
        this.swipeTouchHelper.setSwipeEnabled((swipeEnabled || composeEnabled) && selectionEnabled);
    }

    public void clearSelection() {
        this.listAdapter.showLoadingFooter();
    }

    /**
     *
     * @param messageRes - string resource of the message
     * @param isError - determines the type of message : ToastUtils or AlertDialog
     */
    public void showMessage(int messageRes, boolean isError) {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing() || !this.isAdded()) {
            return;
        }

        if (isError) {
            MessageAlertDialog.showResMessage(activity, messageRes);
            return;
        }

        String message = this.getResources().getString(messageRes);
        // Texts longer than 25 characters, for example one of 30, pass true as ToastUtils' third
        // argument.
        ToastUtils.showToast(activity, message, message.length() > 25);
    }

    public void showList() {
        this.noEmailContainer.setVisibility(View.VISIBLE);
        Activity parent = this.getActivity();
        // On tablets the detail pane of MainActivity is cleared too.
        if (DeviceInfo.getInstance().isTablet() && parent instanceof MainActivity) {
            ((MainActivity) parent).showEmptyDetail();
        }
        this.listAdapter.refreshSingle();
    }

    public void resetSwipeState() {
        // Closes any open row and clears the anchor recorded by onItemSwiped, so no row stays
        // marked as swiped.
        this.swipeTouchHelper.resetSwipe();
        this.listAdapter.resetAnchor();
    }

    @Override
    public void onSwipeStarted(View view, int adapterPosition, int direction) {
        // Runs at each swipe start, so the revealed buttons are bound to the current
        // adapterPosition; reply, reply-all and forward each follow their own compose permission.
        ImageButton replyButton = view.findViewById(R.id.emailAdapterSwipeReplyIB);
        ToolbarButtons.configure(this.getActivity(), replyButton, AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose.Reply"), this.presenter, adapterPosition, R.string.reply);
        ImageButton replyAllButton = view.findViewById(R.id.emailAdapterSwipeReplyAllIB);
        ToolbarButtons.configure(this.getActivity(), replyAllButton, AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose.ReplyAll"), this.presenter, adapterPosition, R.string.reply_all);
        ImageButton forwardButton = view.findViewById(R.id.emailAdapterSwipeForwardIB);
        ToolbarButtons.configure(this.getActivity(), forwardButton, AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose.Forward"), this.presenter, adapterPosition, R.string.uem_email_details_reply_forward);
        boolean isBlockEnabled = AuthRegistry.getInstance().isAllowed("Gateway.Block.ReportSpam");
        boolean canBlock = this.presenter.canBlockAddress();
        // One-button mode needs both the one-button and the managed-senders permissions.
        boolean isOneButton = AuthRegistry.getInstance().isAllowed("Gateway.SpamPhishing.OneButtonExperience") && AuthRegistry.getInstance().isAllowed("Gateway.Block.ManagedSenders");
        // Blocking needs the report-spam permission and a message that was not sent by the current
        // user.
        if (isBlockEnabled) {
            isBlockEnabled = this.presenter.isNotSentByMe(adapterPosition);
        }
        // In one-button mode the spam slot becomes an always-enabled report button and phishing is
        // disabled; otherwise spam follows isBlockEnabled and phishing follows canBlockAddress.
        if (isOneButton) {
            ImageButton oneButtonButton = view.findViewById(R.id.emailAdapterReportSpamIB);
            ToolbarButtons.configure(this.getActivity(), oneButtonButton, true, this.presenter, adapterPosition, R.string.toolbar_action_one_button_report);
            ImageButton phishingButton = view.findViewById(R.id.emailAdapterReportPhishingIB);
            ToolbarButtons.configure(this.getActivity(), phishingButton, false, this.presenter, adapterPosition, R.string.uem_email_details_more_report_phishing);
            return;
        }
        ImageButton spamButton = view.findViewById(R.id.emailAdapterReportSpamIB);
        ToolbarButtons.configure(this.getActivity(), spamButton, isBlockEnabled, this.presenter, adapterPosition, R.string.uem_email_details_more_block);
        ImageButton phishingButton = view.findViewById(R.id.emailAdapterReportPhishingIB);
        ToolbarButtons.configure(this.getActivity(), phishingButton, canBlock, this.presenter, adapterPosition, R.string.uem_email_details_more_report_phishing);
    }

    public void closeSwipe() {
        this.swipeTouchHelper.resetSwipe();
    }

    public void applyFilter(Set<String> excluded, Set<String> want) {
        this.listAdapter.collectSelection(excluded, want);
    }

    @Override
    public void onScrollStateChanged(int newState) {
        // State 1 is RecyclerView.SCROLL_STATE_DRAGGING, so swipe interaction is off while the
        // user drags the list and back on when it is idle or settling.
        this.swipeTouchHelper.setInteractionEnabled(newState != 1);
        // Swipe enablement is recomputed and any open row closed only while pull-to-refresh is
        // enabled.
        if (this.swipeRefreshLayout.isEnabled()) {
            SwipeTouchListener swipeTouchListener = this.swipeTouchHelper;
            boolean isNotScrolling = newState != 1;
            swipeTouchListener.setSwipeEnabled(((swipeEnabled || composeEnabled) && this.refreshEnabled) && isNotScrolling);
            this.resetSwipeState();
        }
    }

    /**
     * -1 means no adapter exists yet, that is, before onCreateView.
     */
    public int getItemCount() {
        EmailListAdapter view = this.listAdapter;
        if (view != null) {
            return view.getItemCount();
        }
        return -1;
    }

    /**
     * -1 before onCreateView; findLastVisibleItemPosition also returns -1 (NO_POSITION) for an
     * empty list.
     */
    public int getLastVisiblePosition() {
        LinearLayoutManager manager = this.layoutManager;
        if (manager != null) {
            return manager.findLastVisibleItemPosition();
        }
        return -1;
    }

    public View getViewAt(int position) {
        RecyclerView list = this.recyclerView;
        // Null when the list is missing or the row is not currently laid out, for example when it
        // is scrolled off screen.
        RecyclerView.ViewHolder holder = list != null ? list.findViewHolderForAdapterPosition(position) : null;
        return holder != null ? holder.itemView : null;
    }

    public void resetAdapter() {
        this.listAdapter.hideLoadingFooter();
    }

    public void hideProgress() {
        if (this.progressContainer != null) {
            this.progressContainer.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        if (this.progressContainer != null) {
            this.progressContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSwiped(View view, int adapterPosition, int direction) {
        // Puts the adapter in selection mode 3 and records the open row and direction;
        // resetSwipeState clears that anchor later.
        this.listAdapter.setSelectionMode(3);
        this.listAdapter.setAnchor(adapterPosition, direction);
    }

    public void hideEmptyState() {
        this.noEmailContainer.setVisibility(View.GONE);
    }

    public void stopRefreshing() {
        this.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * True once onCreateView has built the list, until the view is destroyed.
     */
    public boolean isViewReady() {
        return this.listAdapter != null && this.getView() != null;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setEnabled(enabled);
        }
    }

    /**
     * The first page replaces the list: the pull spinner, the overlay and any loading footer go.
     */
    public void onFirstPageLoaded() {
        this.stopRefreshing();
        this.onPageLoaded();
    }

    /**
     * A further page arrived: the overlay and the loading footer go.
     */
    public void onPageLoaded() {
        this.hideProgress();
        // isLoaded reports whether the adapter is showing its loading footer, and the footer is
        // hidden only in that case.
        if (this.isLoaded()) {
            this.resetAdapter();
        }
    }

    public void clearMessages() {
        // An empty list with an empty id set empties the adapter; the empty-state view is left as
        // it is.
        this.listAdapter.setResponses(new ArrayList<FetchMessageBatchResponse>(), new HashSet<String>());
    }

    public boolean isLoaded() {
        EmailListAdapter view = this.listAdapter;
        if (view != null) {
            return view.isLoadingShown();
        }
        return false;
    }

    public boolean isFragmentActive() {
        Activity parent = this.getActivity();
        if (parent == null || parent.isFinishing() || !this.isAdded()) {
            return false;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // 2 and 1 are Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT; on either, a
        // row left open in selection mode 3 is closed.
        if (orientation == 2 || orientation == 1) {
            SelectableListAdapter view = this.listAdapter;
            if (view != null && view.getSelectionMode() == 3) {
                this.resetSwipeState();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Flags are recomputed for each new view because the retained fragment outlives its views,
        // and refreshEnabled starts as true again.
        this.swipeEnabled = isPresenterEnabled();
        this.composeEnabled = isComposeEnabled();
        this.refreshEnabled = true;
        View view = inflater.inflate(R.layout.fragment_emails_pulltorefresh, container, false);
        this.noEmailContainer = view.findViewById(R.id.noEmailContainerRL);
        this.progressContainer = view.findViewById(R.id.emailOperationProgressRL);
        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.inboxSwipeContainer);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        this.layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView = (RecyclerView) view.findViewById(R.id.inboxSwipeRV);
        RecyclerView.ItemAnimator animator = this.recyclerView.getItemAnimator();
        // Turning off change animations stops rows from cross-fading when their content updates.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setHasFixedSize(true);
        // An anonymous subclass of EndlessScrollListener; paging events reach this fragment
        // through setCallback(this).
        this.scrollListener = new EndlessScrollListener(layoutManager) {
        };
        this.scrollListener.setCallback(this);
        this.recyclerView.setOnScrollListener(this.scrollListener);
        // The swipe helper gets the initial flags here; refreshPullState later sets each swipe
        // direction separately.
        this.swipeTouchHelper = new SwipeTouchListener(this.getActivity(), this.swipeEnabled, this.composeEnabled);
        this.swipeTouchHelper.setCallback(this);
        this.recyclerView.addOnItemTouchListener(this.swipeTouchHelper);
        this.listAdapter = new EmailListAdapter();
        // Hook for subclasses; the default sets display mode 1.
        this.setupAdapter(this.listAdapter);
        this.recyclerView.setAdapter(this.listAdapter);
        String nextPageToken = null;
        boolean addedBySearch = false;
        // Arguments are read only on first creation, so after a recreation the presenter gets a
        // null token and false.
        if (savedInstanceState == null) {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                nextPageToken = bundle.getString("OBJECT_NEXT_PAGE_TOKEN");
                addedBySearch = bundle.getBoolean("BUNDLE_KEY_IS_ADDED_ACCOUNT");
            }
        }
        ((MainActivity) this.getActivity()).refreshComposeVisibility();
        // Loading starts as soon as the view exists, using the presenter built in onCreate.
        this.presenter.onFolderLoaded(addedBySearch, nextPageToken);
        // Must be assigned after the adapter exists and before restoreSelection, which reads it.
        this.savedSelectionState = savedInstanceState;
        this.restoreSelection();
        return view;
    }

    protected void setupAdapter(EmailListAdapter adapter) {
        adapter.setDisplayMode(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs at every view teardown, including rotation of the retained fragment; the drawer is
        // re-enabled only while the activity is not finishing.
        this.presenter.refresh();
        Activity activity = this.getActivity();
        if (activity instanceof NavigationManagerActivity && !activity.isFinishing()) {
            ((NavigationManagerActivity) activity).setDrawerEnabled(true);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SelectableListAdapter adapter = this.listAdapter;
        Bundle selection = adapter != null ? adapter.saveInstanceState() : null;
        // Written under the key that restoreSelection reads; the stored bundle is null if the
        // adapter never existed.
        outState.putBundle("InboxSwipeListFragmentSelection", selection);
    }

    @Override
    public void onItemClicked(View view, int adapterPosition) {
        // The tapped row becomes the single selection before the presenter opens it.
        this.listAdapter.setSinglePosition(adapterPosition);
        this.presenter.openMessage(adapterPosition);
    }

    /**
     * Check if compose is active
     */
    protected boolean isComposeEnabled() {
        return AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose");
    }

    public boolean isRefreshing() {
        SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
        if (refreshLayout != null) {
            return refreshLayout.isRefreshing();
        }
        return false;
    }

    /**
     * Check if swipe is active
     */
    protected boolean isPresenterEnabled() {
        BaseEmailListPresenter view = this.presenter;
        // Right swipe depends on the presenter allowing address blocking; false before
        // createPresenter has run.
        return view != null && view.canBlockAddress();
    }

    public void refreshPullState() {
        // Re-reads the permissions and presenter state, so it must be called again after either
        // changes; left swipe follows compose and right swipe follows blocking.
        this.swipeEnabled = isPresenterEnabled();
        this.composeEnabled = isComposeEnabled();
        SwipeTouchListener swipeTouchListener = this.swipeTouchHelper;
        if (swipeTouchListener != null) {
            swipeTouchListener.setSwipeEnabled(((swipeEnabled || composeEnabled) && refreshEnabled));
            this.swipeTouchHelper.setLeftSwipeEnabled(composeEnabled);
            this.swipeTouchHelper.setRightSwipeEnabled(swipeEnabled);
            resetSwipeState();
        }
        // On tablets the stored selection is reopened so the detail pane matches it; -1 means no
        // row is selected.
        if (DeviceInfo.getInstance().isTablet() && this.listAdapter != null && this.listAdapter.getSinglePosition() != -1) {
            this.selectItem(this.listAdapter.getSinglePosition());
        }
    }

    public void selectItem(int position) {
        // Does nothing on an empty list.
        if (this.listAdapter.getItemCount() > 0) {
            this.listAdapter.setSinglePosition(position);
            this.presenter.openMessage(position);
        }
    }

    public void scrollToSelected(int selectedPosition) {
        // Only tablets scroll to the selection.
        if (this.listAdapter.getItemCount() > 0 && DeviceInfo.getInstance().isTablet()) {
            this.recyclerView.scrollToPosition(selectedPosition);
        }
    }

    public void scrollToPosition(int position) {
        if (this.listAdapter.getItemCount() >= 0) {
            this.listAdapter.setSinglePosition(position);
            this.recyclerView.scrollToPosition(position);
        }
    }

    public void selectPosition(int position) {
        // On a tablet with 10 rows, position 4 opens row 4, while 15 or -1 reopens the stored
        // single position, or row 0 if none is stored; with no rows nothing happens. Phones leave
        // the choice to the presenter.
        if (DeviceInfo.getInstance().isTablet()) {
            if (position >= 0 && position < this.listAdapter.getItemCount()) {
                this.selectItem(position);
            } else if (this.listAdapter.getItemCount() > 0) {
                if (this.listAdapter.getSinglePosition() != -1) {
                    this.selectItem(this.listAdapter.getSinglePosition());
                } else {
                    this.selectItem(0);
                }
            }
        } else {
            this.presenter.sendSelectedPosition();
        }
    }
}
