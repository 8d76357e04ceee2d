/*
 * Shared presenter logic behind the email list screens. The subclass supplies a ListLoader in
 * createDataSource and adds summary rows to messages; fully fetched messages arrive through
 * onBatchFetched and are merged into messageMap by id, while pendingIds holds the ids still
 * waiting for that merge. getMessages joins these into the rows shown, and each render hands the
 * fragment a copy of pendingIds. The flags idle, hasMore, pendingLoad and loadingMore drive
 * paging: loadMoreIfNeeded requests the next page or defers the request, and batch completion,
 * refresh, reset and setRefreshing resume or clear it.
 */
package com.ixreto.email.listpresenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.ixreto.R;
import com.ixreto.account.ReportType;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.auth.AuthManager;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.email.callback.ActionCallback;
import com.ixreto.email.callback.MessageBatchCallback;
import com.ixreto.email.list.EmailListPresenter;
import com.ixreto.email.list.ExchangeMessagePager;
import com.ixreto.email.list.ListLoader;
import com.ixreto.email.list.PageTracker;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.OnHoldEmailListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.toolbar.ToolbarButtons;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.application.presentation.extras.BatchResultHolder;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.extras.PendingBatchHolder;
import com.ixreto.msa.v3.application.presentation.extras.PendingMessageDetail;
import com.ixreto.msa.v3.application.presentation.extras.ThreatCategory;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailComposerActivityV2;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailDetailActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SearchActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseEmailListPresenter implements MessageBatchCallback, ToolbarButtons.ActionCallback, ActionCallback {
    protected AbstractEmailPullListFragment listFragment;
    /**
     * Summary rows in display order; getMessages replaces each with its merged detail when
     * messageMap has one.
     */
    protected List<FetchMessageBatchResponse> messages = new ArrayList<>();
    /**
     * Fully fetched messages keyed by id, filled by mergeMessages.
     */
    protected Map<String, FetchMessageBatchResponse> messageMap = new HashMap<>();
    /**
     * Ids of rows whose detail is not merged yet; refresh drops these rows, and the fragment only
     * ever receives copies from copyIds.
     */
    protected Set<String> pendingIds = new HashSet<>();
    /**
     * loadMoreIfNeeded requests a page only while this is true and clears it when it does;
     * onBatchFetched and refresh set it again.
     */
    protected boolean idle = true;
    /**
     * Whether another page may exist; ArchivedEmailListPresenter derives it from the size of each
     * page, and refresh and reset set it back to true.
     */
    protected boolean hasMore = true;
    /**
     * Set when loadMoreIfNeeded could not load at once, so that the next completed batch, folder
     * load or setRefreshing call retries.
     */
    protected boolean pendingLoad = false;
    /**
     * Set by a failed batch and passed on to the detail view by openMessage.
     */
    protected boolean errorHappened = false;
    /**
     * Last visible row at which loadMoreIfNeeded recorded a deferred load, or -1 when none; used
     * to space those records at least one page apart.
     */
    protected int lastLoadPosition = -1;
    /**
     * True while a next-page load is marked as running; wherever it is cleared while set,
     * resetAdapter is called with it.
     */
    protected boolean loadingMore = false;
    /**
     * Set by setRefreshing; while false, an OnHoldEmailListFragment list requests no further
     * pages.
     */
    protected boolean includeHeld = true;
    protected ListLoader dataSource;

    /**
     * createDataSource runs here, before any subclass field initializer or subclass constructor
     * body, so an override can rely only on the view passed in.
     */
    public BaseEmailListPresenter(AbstractEmailPullListFragment view) {
        this.listFragment = view;
        dataSource = createDataSource();
    }

    protected abstract ListLoader createDataSource();

    /**
     * Subclass hook; ArchivedEmailListPresenter ignores both arguments and either restarts loading
     * or re-renders.
     */
    public abstract void onFolderLoaded(boolean isFirstPage, String errorMessage);

        /**
         * Removes every row whose id is in pendingIds, taking each matched id out of the set, and
         * reports whether anything was removed. It walks backwards so a removal never shifts a row
         * still to be checked; with two rows of one id only the later row goes, because the id has
         * left the set by then.
         */
        private boolean removeAcknowledged() {
            if ((messages != null) && (!messages.isEmpty()) && (pendingIds != null) && (!pendingIds.isEmpty())) {
                boolean result = false;
                for (int index = messages.size() - 1; 0 <= index; index--) {
                    FetchMessageBatchResponse message = messages.get(index);
                    if (message != null) {
                        if (pendingIds.remove(message.getId())) {
                            messages.remove(index);
                            result = true;
                        }
                    }
                }
                return result;
            } else {
                return false;
            }
        }

        /**
         * Rows per page used to space deferred loads: 25, unless the data source is an
         * EmailListPresenter, whose getTotal is used instead.
         */
        private int pageSize() {
            int result = 25;
            if (dataSource instanceof EmailListPresenter) {
                result = ((EmailListPresenter) dataSource).getTotal();
            }

            return result;
        }

        /**
         * Snapshot handed to the fragment, so a later clear or removal on pendingIds leaves the
         * fragment's set unchanged.
         */
        protected static Set<String> copyIds(Set<String> source) {
            Set<String> result = new HashSet<String>(source.size());
            Iterator<String> iterator = source.iterator();
            while (iterator.hasNext()) {
                result.add(iterator.next());
            }

            return result;
        }

        public void openSearch() {
            boolean queryOnly = false;
            Activity activity = listFragment.getActivity();

            if ((activity != null) && (!activity.isFinishing())) {
                // The current rows go into PendingBatchHolder for the search screen, which starts
                // with request code 1006; nothing happens while the activity is gone or finishing.
                PendingBatchHolder.setPendingBatches(getMessages(queryOnly));
                Intent intent = new Intent(activity, SearchActivity.class);
                activity.startActivityForResult(intent, 1006);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }

        /**
         * Drops the ids from messageMap, pendingIds and messages; a null or empty collection does
         * nothing.
         */
        public void removeMessages(Collection<String> messageIds) {
            if ((messageIds != null) && (!messageIds.isEmpty())) {
                Iterator<String> iterator = messageIds.iterator();
                while (iterator.hasNext()) {
                    String messageId = iterator.next();
                    messageMap.remove(messageId);
                    pendingIds.remove(messageId);
                }
                if (!messages.isEmpty()) {
                    int index = 0;
                    // The index advances only when nothing was removed, since a removal shifts the
                    // next row into the current slot.
                    while (index < messages.size()) {
                        if (messageIds.contains(messages.get(index).getId())) {
                            messages.remove(index);
                        } else {
                            index++;
                        }
                    }
                }
            }
        }

        /**
         * position indexes the rows from getMessages and must lie inside them, or get throws. The
         * report is sent only for a message with a non-empty id while the fragment is active, and
         * only through an EmailListPresenter data source; the result handlers below call
         * hideProgress.
         */
        protected void moveMessage(ThreatCategory category, int position) {
            boolean queryOnly = false;
            List<FetchMessageBatchResponse> messages = getMessages(queryOnly);
            FetchMessageBatchResponse response = messages.get(position);

            if ((response != null) && (response.getMessage() != null) && (response.getMessage().getId() != null) && (response.getMessage().getId().length() > 0) && (listFragment != null) && (listFragment.isFragmentActive())) {
                listFragment.showProgress();

                if (dataSource instanceof EmailListPresenter) {
                    ((EmailListPresenter) dataSource).reportMessage(category, response.getMessage().getId());
                }
            }
        }

        /**
         * Same guards as moveMessage; the report goes to an EmailListPresenter or an
         * ExchangeMessagePager data source, and with any other source the progress is shown but
         * nothing is sent.
         */
        protected void reportMessage(ReportType reportType, int position) {
        boolean queryOnly = false;
        List<FetchMessageBatchResponse> messages = getMessages(queryOnly);
        FetchMessageBatchResponse response = messages.get(position);

        if ((response != null) && (response.getMessage() != null) && (response.getMessage().getId() != null) && (response.getMessage().getId().length() > 0) && (listFragment != null) &&
                (listFragment.isFragmentActive())) {
            listFragment.showProgress();

            if (dataSource instanceof EmailListPresenter) {
                ((EmailListPresenter) dataSource).reportEmailMessage(reportType, response.getMessage().getId());
            } else if (dataSource instanceof ExchangeMessagePager) {
                ((ExchangeMessagePager) dataSource).startTaskForType(reportType, response.getMessage().getId());
            }
        }
        }

        /**
         * The argument is always stored in includeHeld, but the list changes only when it differs
         * from idle. Turning it on while the fragment is active re-renders the rows, then resumes
         * a deferred load, first clearing loadingMore and resetting the adapter if it was set, or
         * shows the empty list when there are no rows.
         */
        public void setRefreshing(boolean holdRefreshing) {
            includeHeld = holdRefreshing;

            if (idle != holdRefreshing) {
                idle = holdRefreshing;

                if (holdRefreshing && (listFragment.isFragmentActive())) {
                    boolean queryOnly = false;
                    List<FetchMessageBatchResponse> messages = getMessages(queryOnly);

                    listFragment.addEmailBatch(messages, copyIds(pendingIds), true);

                    if ((messages != null) && (!messages.isEmpty())) {
                        if (pendingLoad) {
                            if (loadingMore) {
                                loadingMore = false;
                                listFragment.resetAdapter();
                            }

                            loadMoreIfNeeded();
                        }
                    } else {
                        listFragment.showList();
                    }
                }
            }
        }

        /**
         * Tablet path of openMessage: the detail is shown inside MainActivity instead of a
         * separate activity.
         */
        protected void launchDetailFromMain(MainActivity activity, Bundle detailsBundle) {
            activity.showEmailFullView(detailsBundle);
        }

        /**
         * Activity class started by startDetailActivity on phones; subclasses may return their
         * own.
         */
        protected Class<? extends EmailDetailActivity> detailActivityClass() {
            return EmailDetailActivity.class;
        }

        /**
         * Hook for extra detail-bundle entries; the default adds none, while
         * ArchivedEmailListPresenter adds its token.
         */
        protected void addExtras(Bundle detailsBundle, MessageDetailResponse detailResponse) {}

        /**
         * Stores each delta entry by id in messageMap and clears its pending state. An entry
         * without a message body takes the body of the first row in messages with the same id;
         * entries with a null id are ignored, and a null or empty delta does nothing.
         */
        protected void mergeMessages(Map<String, FetchMessageBatchResponse> delta) {
            if ((delta != null) && (!delta.isEmpty())) {
                Collection<FetchMessageBatchResponse> toAdd = delta.values();
                Iterator<FetchMessageBatchResponse> iterator = toAdd.iterator();
                while (iterator.hasNext()) {
                    FetchMessageBatchResponse response = iterator.next();
                    if (response.getId() != null) {
                        if ((response.getMessage() == null) && (messages != null) && (!messages.isEmpty())) {
                            boolean messageNotFound = true;
                            int index = 0;
                            while ((messageNotFound) && (index < messages.size())) {
                                FetchMessageBatchResponse compareResponse = messages.get(index);
                                if (response.getId().equals(compareResponse.getId())) {
                                    response.setMessage(compareResponse.getMessage());
                                    messageNotFound = false;
                                }
                                index++;
                            }
                        }
                        messageMap.put(response.getId(), response);
                        pendingIds.remove(response.getId());
                    }
                }
            }
        }

        /**
         * Filter hook for getMessages; the default keeps every row.
         */
        protected boolean accept(FetchMessageBatchResponse messageBatchResponse) {
            return true;
        }

        /**
         * Ignored once the fragment is gone; handleApiError decides whether errorCode counts as
         * success. On success the delta is merged, idle is set, the rows are rendered and the
         * returned position selected; with rows present the search, selection, pull-to-refresh and
         * filter controls are enabled again.
         */
        @Override
        public void onBatchFetched(int errorCode, Map<String, FetchMessageBatchResponse> delta, boolean pullToRefresh) {
            int errorCodeLocal = errorCode;
            Map<String, FetchMessageBatchResponse> deltaLocal = delta;

            if ((listFragment == null) || (!listFragment.isFragmentActive())) {
                return;
            }

            boolean success = ApiErrorHandler.handleApiError(listFragment.getActivity(), errorCodeLocal);

            if (success) {
                mergeMessages(deltaLocal);
                idle = true;
                boolean queryOnly = false;
                List<FetchMessageBatchResponse> messages = getMessages(queryOnly);
                int selectedPosition = listFragment.addEmailBatch(messages, copyIds(pendingIds), true);

                listFragment.selectPosition(selectedPosition);

                if ((messages != null) && (!messages.isEmpty())) {
                    listFragment.onSearchStateChanged(true);
                    listFragment.setSelectionEnabled(true);
                    listFragment.setPullToRefreshEnabled(true);
                    listFragment.onFilterChanged(true);

                    // A deferred load resumes only when a page may remain; a running load is
                    // cleared and the adapter reset first.
                    if (pendingLoad && hasMore) {
                        if(loadingMore) {
                            loadingMore = false;
                            listFragment.resetAdapter();
                        }

                        loadMoreIfNeeded();
                    }
                } else {
                    listFragment.showList();
                }
            } else {
                // On failure the loading state is cleared; after a pull-to-refresh the deferred
                // load is also dropped, so a later completion does not resume it.
                errorHappened = true;
                BatchResultHolder.notifyRefresh();
                listFragment.stopRefreshing();
                listFragment.hideProgress();
                idle = true;
                loadingMore = false;
                listFragment.resetAdapter();

                if (pullToRefresh) {
                    listFragment.resetAdapter();
                    pendingLoad = false;
                }

                if ((messages != null) && (!messages.isEmpty())) {
                    listFragment.onSearchStateChanged(true);
                    listFragment.onFilterChanged(true);
                    listFragment.setSelectionEnabled(true);
                    listFragment.setPullToRefreshEnabled(true);
                } else {
                    listFragment.showList();
                }
            }
        }

        /**
         * Each of the four result handlers hides the progress and clears the selection, then shows
         * its confirmation only when handleApiError accepts the error code.
         */
        @Override
        public void onPhishingResult(int errorCode) {
            if ((listFragment != null) && (listFragment.isFragmentActive())) {
                listFragment.hideProgress();
                listFragment.clearSelection();

                if (ApiErrorHandler.handleApiError(listFragment.getActivity(), errorCode)) {
                    listFragment.showMessage(R.string.uem_phishing_reported, false);
                }
            }
        }

        @Override
        public void onSpamResult(int errorCode) {
            if ((listFragment != null) && (listFragment.isFragmentActive())) {
                listFragment.hideProgress();
                listFragment.clearSelection();

                if (ApiErrorHandler.handleApiError(listFragment.getActivity(), errorCode)) {
                    listFragment.showMessage(R.string.uem_spam_reported, false);
                }
            }
        }

        @Override
        public void onMessageResult(int errorCode) {
            if ((listFragment != null) && (listFragment.isFragmentActive())) {
                listFragment.hideProgress();
                listFragment.clearSelection();

                if (ApiErrorHandler.handleApiError(listFragment.getActivity(), errorCode)) {
                    listFragment.showMessage(R.string.action_one_button_message_reported, false);
                }
            }
        }

        @Override
        public void onMalwareResult(int errorCode) {
            if ((listFragment != null) && (listFragment.isFragmentActive())) {
                listFragment.hideProgress();
                listFragment.clearSelection();

                if (ApiErrorHandler.handleApiError(listFragment.getActivity(), errorCode)) {
                    listFragment.showMessage(R.string.admin_held_report_malware, false);
                }
            }
        }

        /**
         * False for the sent-items presenter; otherwise decided by the Gateway.Block.Address
         * permission.
         */
        public boolean canBlockAddress() {
            boolean result = (!(this instanceof SentItemsPresenter)) && (AuthRegistry.getInstance().isAllowed("Gateway.Block.Address"));

            return result;
        }

        /**
         * Returns false only when the row's best sender address equals the signed-in account key,
         * ignoring case, and that key is non-empty; an out-of-range position or a row without a
         * message counts as not sent by the user.
         */
        public boolean isNotSentByMe(int position) {
            boolean queryOnly = false;
            List<FetchMessageBatchResponse> messages = getMessages(queryOnly);

            if (messages.size() > position) {
                FetchMessageBatchResponse response = messages.get(position);

                if ((response != null) && (response.getMessage() != null)) {
                    String sender = response.getMessage().getBestFromEmailAddressString();
                    String user = AuthManager.getInstance().getSession().getAccount().getKey();

                    if ((user != null) && (user.length() > 0) && (user.equalsIgnoreCase(sender))) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * The activity must be a ConnectableActivity or the cast throws; the detail screen starts
         * with request code 1010 and a slide-in transition.
         */
        protected void startDetailActivity(Activity activity, Bundle detailsBundle) {
            Intent detailIntent = new Intent(activity, detailActivityClass());
            detailIntent.putExtra("service_messenger", ((ConnectableActivity) activity).getServiceMessenger());
            detailIntent.putExtra("emailDetailBundleData", detailsBundle);

            activity.startActivityForResult(detailIntent, 1010);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        /**
         * The spam button files a one-button message report when
         * Gateway.SpamPhishing.OneButtonExperience is allowed and a spam report otherwise; the
         * phishing button files a phishing report. Any other action id opens the composer, as
         * forward unless it is one of the two reply buttons.
         */
        @Override
        public void onAction(int actionId, String bundleKey, int position) {
            boolean queryOnly = false;

            if (actionId == R.id.emailAdapterReportSpamIB) {
                ReportType reportType = AuthRegistry.getInstance().isAllowed("Gateway.SpamPhishing.OneButtonExperience") ? ReportType.EMESSAGE : ReportType.ESPAM;
                reportMessage(reportType, position);
            } else if (actionId == R.id.emailAdapterReportPhishingIB) {
                reportMessage(ReportType.EPHISHING, position);
            } else {
                String composeType = "forward";

                if (actionId == R.id.emailAdapterSwipeReplyIB) {
                    composeType = "reply";
                } else if (actionId == R.id.emailAdapterSwipeReplyAllIB) {
                    composeType = "reply_all";
                }

                List<FetchMessageBatchResponse> messageBatchResponses = getMessages(queryOnly);
                Bundle detailsBundle = new Bundle();
                FetchMessageBatchResponse batchResponse = messageBatchResponses.get(position);

                if ((batchResponse != null) && (batchResponse.getMessage() != null)) {
                    FragmentActivity activity = listFragment.getActivity();

                    if ((activity instanceof MainActivity) && (listFragment.isFragmentActive())) {
                        // The message reaches the composer through PendingMessageDetail; the
                        // bundle carries only the compose type, used both as type and toolbar
                        // title, and the composer starts with request code 1011.
                        PendingMessageDetail.setMessageDetail(batchResponse.getMessage());
                        detailsBundle.putString("messageType", composeType);
                        detailsBundle.putString("composerToolbarTitle", composeType);

                        Intent detailIntent = new Intent((MainActivity) activity, EmailComposerActivityV2.class);
                        detailIntent.putExtra("service_messenger", ((MainActivity) activity).getServiceMessenger());
                        detailIntent.putExtra("emailDetailBundleData", detailsBundle);
                        activity.startActivityForResult(detailIntent, 1011);
                    }
                }
            }
        }

        /**
         * Builds the visible rows: each summary row is replaced by its entry in messageMap when
         * one exists, then filtered through accept. For rows A and B with B' merged under B's id,
         * the result is A, B'. Each call in this class and ArchivedEmailListPresenter passes
         * false, so no placeholder is added by them.
         */
        protected ArrayList<FetchMessageBatchResponse> getMessages(boolean withPlaceholder) {
            ArrayList<FetchMessageBatchResponse> result = new ArrayList<>(messages.size());
            for (FetchMessageBatchResponse response : messages) {
                FetchMessageBatchResponse tempResponse = messageMap.get(response.getId());

                if (tempResponse != null) {
                    response = tempResponse;
                }
                if (accept(response)) {
                    result.add(response);
                }
            }

            // a null entry stands for the loading row at the end of the list
            if (idle) {
                if (withPlaceholder) {
                    result.add(null);
                }
            }

            return result;
        }

        /**
         * Only when the detail screen reports a current index other than -1 are that index and the
         * current rows published through BatchResultHolder.
         */
        public void sendSelectedPosition() {
            if (-1 != EmailDetailActivity.getCurrentMessageIndex()) {
                boolean queryOnly = false;
                ArrayList<FetchMessageBatchResponse> messages = getMessages(queryOnly);
                Pair<Integer, List<FetchMessageBatchResponse>> currentSelect = new Pair<Integer, List<FetchMessageBatchResponse>>(new Integer(EmailDetailActivity.getCurrentMessageIndex()), (List<FetchMessageBatchResponse>) messages);
                BatchResultHolder.setResult(currentSelect);
            }
        }

        /**
         * Cancels the running load and drops rows whose details never arrived. When any were
         * dropped, a deferred load is marked, a running load is cleared with an adapter reset and
         * hasMore is restored so the next loadMoreIfNeeded can fetch again; idle is set in every
         * case.
         */
        public void refresh() {
            dataSource.cancel();
            pendingLoad = removeAcknowledged();

            if (pendingLoad) {
                if (loadingMore) {
                    loadingMore = false;
                    listFragment.resetAdapter();
                }

                hasMore = true;
            }

            idle = true;
        }

        /**
         * A negative or out-of-range position does nothing. The selection and rows are published
         * to BatchResultHolder before the detail opens, and only a MainActivity host with an
         * active fragment opens it.
         */
        public void openMessage(int position) {
            if (position >= 0) {
                boolean queryOnly = false;
                List<FetchMessageBatchResponse> messages = getMessages(queryOnly);

                if ((messages != null) && (position < messages.size())) {
                    Pair<Integer, List<FetchMessageBatchResponse>> currentSelect = new Pair<Integer, List<FetchMessageBatchResponse>>(new Integer(position), messages);
                    BatchResultHolder.setResult(currentSelect);

                    Bundle detailsBundle = new Bundle();
                    FetchMessageBatchResponse batchResponse = messages.get(position);

                    if ((batchResponse != null) && (batchResponse.getMessage() != null)) {
                        FragmentActivity activity = listFragment.getActivity();
                        if ((activity instanceof MainActivity) && (listFragment.isFragmentActive())) {
                            MainActivity activityMain = (MainActivity) activity;
                            if (activityMain.getSupportActionBar() != null) {
                                detailsBundle.putCharSequence(
                                        "emailFullViewMessageListTitle",
                                        activityMain.getSupportActionBar().getTitle());
                            }
                            addExtras(detailsBundle, batchResponse.getMessage());
                            // The section title of a PageTracker source names the list in the
                            // bundle; any other source is labelled Search Results.
                            detailsBundle.putString(
                                    "emailFullViewMessageListTypeFabricEvent",
                                    (dataSource instanceof PageTracker) ? ((PageTracker) dataSource).getSectionTitle() : "Search Results");
                            detailsBundle.putBoolean("emailFullViewMessageListErrorHappened", errorHappened);
                            // Tablets show the detail inside MainActivity; phones start a separate
                            // detail activity.
                            if (DeviceInfo.getInstance().isTablet()) {
                                //don't let user open details when in edit mode
                                if (!(listFragment instanceof OnHoldEmailListFragment) || (!(((OnHoldEmailListFragment) listFragment).isSelectionMode()))) {
                                    launchDetailFromMain(activityMain, detailsBundle);
                                }
                            } else {
                                startDetailActivity(activityMain, detailsBundle);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Requests the next page only while the fragment is active, no load is in flight and more
         * pages may exist; an on-hold list also needs includeHeld, and without it the call does
         * nothing at all, not even deferring.
         */
        public void loadMoreIfNeeded() {
            if ((listFragment.isFragmentActive()) && (idle) && (hasMore)) {
                if (!(listFragment instanceof OnHoldEmailListFragment) || (includeHeld)) {
                    idle = false;
                    pendingLoad = false;
                    boolean queryOnly = false;
                    // Rows are rendered before the request with idle, now false, as the last
                    // argument, and search, selection, pull-to-refresh and filter stay disabled
                    // until a completed batch with rows enables them again.
                    listFragment.addEmailBatch(getMessages(queryOnly), copyIds(pendingIds), idle);
                    listFragment.onSearchStateChanged(false);
                    listFragment.setSelectionEnabled(false);
                    listFragment.setPullToRefreshEnabled(false);
                    listFragment.onFilterChanged(false);
                    dataSource.loadNextPage();
                    loadingMore = true;

                    if (!listFragment.isLoaded()) {
                        listFragment.clearSelection();
                    }
                }
            } else {
                // Otherwise the request is deferred: pendingLoad makes the next completed batch,
                // folder load or setRefreshing call retry it.
                pendingLoad = true;

                if ((!idle) && (hasMore) && (!loadingMore) && (!(listFragment.isRefreshing())) && (!(listFragment instanceof OnHoldEmailListFragment) || (includeHeld))) {
                    int lastVisibleItem = listFragment.getLastVisiblePosition();

                    // Near the end means within the last three rows: with 40 items, row 37
                    // qualifies and row 36 does not. A new position is recorded only a full page
                    // past the previous one: with pageSize 25 and lastLoadPosition 10, row 35 or
                    // later qualifies.
                    if ((-1 != lastVisibleItem) && (lastVisibleItem >= (listFragment.getItemCount() - 3))) {
                        int pageSize = pageSize();

                        if ((-1 == lastLoadPosition) || ((pageSize + lastLoadPosition) <= lastVisibleItem)) {
                            if (!listFragment.isLoaded()) {
                                lastLoadPosition = lastVisibleItem;
                                loadingMore = true;
                                listFragment.clearSelection();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Acts only while the fragment is active: clears error and paging state, leaves idle false
         * while the reload runs, empties the fragment, disables its controls and asks the data
         * source to reload from the start.
         */
        public void reset() {
            if (listFragment.isFragmentActive()) {
                errorHappened = false;
                hasMore = true; //in order to load more
                pendingLoad = false;
                idle = false;

                if (loadingMore) {
                    loadingMore = false;
                    listFragment.resetAdapter();
                }

                lastLoadPosition = -1;
                listFragment.clearSelection();
                listFragment.clearMessages();
                listFragment.setPullToRefreshEnabled(false);
                listFragment.onSearchStateChanged(false);
                listFragment.setSelectionEnabled(false);
                dataSource.reload();
            }
        }
}
