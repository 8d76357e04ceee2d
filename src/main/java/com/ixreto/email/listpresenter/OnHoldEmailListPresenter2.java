/*
 * Drives the on-hold email list: it creates an OnHoldPresenter as the list loader, merges fetched
 * message batches into the inherited message map, filters rows against a typed search query, and
 * turns swipe buttons and popup menu picks into bulk reject or release requests. A bulk request
 * starts only when the fragment's filter yields at least one id. The request first locks
 * selection, filtering, refresh and search, and onIdsDeleted unlocks them again and drops the
 * deleted ids. setOnHoldMode calls the presenter that createDataSource builds, so it has to run
 * after it. The static bulkActionActive flag is shared by every instance and is cleared by each
 * constructor.
 */
package com.ixreto.email.listpresenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import com.ixreto.R;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.OnHoldType;
import com.ixreto.account.ReportType;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.email.callback.IdSetCallback;
import com.ixreto.email.list.ListLoader;
import com.ixreto.email.list.OnHoldPresenter;
import com.ixreto.email.list.SeenMessageTracker;
import com.ixreto.mailbox.search.adapters.EmailListAdapter;
import com.ixreto.pinlock.view.PinInputListener;
import com.ixreto.msa.v3.application.gui.view.email.fragment.OnHoldEmailListFragment;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.application.presentation.extras.ReviewAction;
import com.ixreto.msa.v3.application.presentation.extras.SearchResultCache;
import com.ixreto.msa.v3.application.presentation.extras.ThreatCategory;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailDetailActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.OnHoldEmailDetailActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.DebouncedPopupMenu;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the presenter's delete callback, as the receiver of submitted search text through
 * PinInputListener, and as the click listener of the reject and release popups it opens.
 */
public class OnHoldEmailListPresenter2 extends EmailListPresenter implements IdSetCallback, PinInputListener, DebouncedPopupMenu.OnMenuItemClickListener {

    /**
     * Text from onCodeSubmitted; accept treats null or empty as match-everything.
     */
    protected String searchQuery;
    private OnHoldEmailListFragment onHoldFragment;
    private OnHoldPresenter presenter;
    /**
     * Set in setOnHoldMode. onItemSelected uses it to choose between admin review actions and
     * sender-scope actions, and its ordinal is passed to the detail screen.
     */
    private OnHoldType holdType;
    private boolean isModerator;
    private boolean isAdmin;
    /**
     * Static, so one value is shared by all instances and can be read through isBulkActionActive
     * without holding a presenter.
     */
    private static boolean bulkActionActive;

    public OnHoldEmailListPresenter2(OnHoldEmailListFragment listFragment) {
        super(listFragment);
        this.onHoldFragment = listFragment;
        // A new instance clears the flag, so a bulk action started by an earlier instance no
        // longer reports as active.
        bulkActionActive = false;
    }

    /**
     * Locks the list while a bulk request runs. onIdsDeleted passes true to the same six fragment
     * calls to undo this, so add any newly locked control in both places.
     */
    private void beginBulkAction() {
        bulkActionActive = true;
        onHoldFragment.setActionModeItemsEnabled(false);

        onHoldFragment.setSelectionEnabled(false);
        onHoldFragment.setSelectAllEnabled(false);
        onHoldFragment.onFilterChanged(false);
        onHoldFragment.setPullToRefreshEnabled(false);
        onHoldFragment.onSearchStateChanged(false);
    }

    public static boolean isBulkActionActive(){
        return bulkActionActive;
    }

    public static void setBulkActionActive(boolean active){
        bulkActionActive = active;
    }

    @Override
    protected void launchDetailFromMain(MainActivity activity, Bundle extras) {
        // Forwards the role flags set in setOnHoldMode, so a detail opened through the main
        // activity knows whether the list is in moderator or admin mode.
        extras.putBoolean("isOnModerator", isModerator);
        extras.putBoolean("isOnAdmin", isAdmin);

        activity.showOnHoldDetail(extras);
    }

    @Override
    protected ListLoader createDataSource() {
        // The presenter is kept in a field because setOnHoldMode, the bulk actions and
        // disposePresenter all call it later. This object is registered as its page callback,
        // listener and action listener.
        presenter = new OnHoldPresenter(listFragment.getActivity());
        presenter.setPageCallback(this);
        presenter.setListener(this);
        presenter.setActionListener(this);

        return presenter;
    }

    /**
     * Stores every fetched message with an id. A fetched message without a reason takes the
     * message or reason of the already loaded message with the same id first.
     *
     * @param fetchedMessages The fetched messages
     */
    @Override
    protected void mergeMessages(Map<String, FetchMessageBatchResponse> fetchedMessages) {
        // A null or empty batch leaves messageMap and pendingIds untouched.
        if (fetchedMessages == null || fetchedMessages.isEmpty()) {
            return;
        }

        for (FetchMessageBatchResponse message : fetchedMessages.values()) {
            // Messages without an id are skipped, because the id is the key in messageMap and
            // pendingIds.
            if (message.getId() == null) {
                continue;
            }

            // Stops the search of loaded messages once the first message with the same id has been
            // used.
            boolean constructing = true;

            // Example: fetched id "a" has reason "" and loaded id "a" has reason "Spam", so the
            // fetched message gets "Spam". If the fetched message has no detail object at all, the
            // loaded detail object is taken over whole.
            if ((message.getMessage() == null) || (message.getMessage().getReason() == null) || (message.getMessage().getReason().length() <= 0)) {
                // Fetched message has no Reason, so reflect the persisted messages' reason status
                if (messages != null && !messages.isEmpty()) {
                    // Look for the loaded message with the same id
                    for (int j = 0; constructing && j < messages.size(); ++j) {
                        FetchMessageBatchResponse persistedMessage = messages.get(j);
                        if (persistedMessage != null && message.getId().equals(persistedMessage.getId())) {
                            if (message.getMessage() == null) {
                                message.setMessage(persistedMessage.getMessage());
                            } else {
                                if (persistedMessage.getMessage() != null) {
                                    // The loaded reason is copied as it is, so it can stay null or
                                    // empty when the loaded message had none either.
                                    message.getMessage().setReason(persistedMessage.getMessage().getReason());
                                }
                            }

                            constructing = false;
                        }
                    }
                }
            }

            // A later message with the same id replaces the earlier one. Removing the id from
            // pendingIds means it no longer counts as pending.
            messageMap.put(message.getId(), message);
            pendingIds.remove(message.getId());
        }
    }

    @Override
    protected Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> loadSummaries() {
        // One-element array used as an out parameter: takeResultsInto puts the tracker in slot 0
        // and returns the cached summaries and messages, and the tracker is then handed to the
        // presenter.
        SeenMessageTracker[] trackerRef = new SeenMessageTracker[1];
        Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> pair = SearchResultCache.takeResultsInto(trackerRef);
        SeenMessageTracker tracker = trackerRef[0];
        presenter.setResultCache(tracker);
        return pair;
    }

    public void disposePresenter() {
        // Null when createDataSource has not run yet; in that case there is nothing to cancel.
        if (presenter != null)
            presenter.cancel();
    }

    /**
     * Must run after createDataSource, because presenter is dereferenced without a null check.
     */
    public void setOnHoldMode(OnHoldType type, boolean isModerator, boolean isAdmin) {
        holdType = type;
        this.isModerator = isModerator;
        this.isAdmin = isAdmin;
        presenter.setType(type);

        // Moderator takes precedence over admin. For example, isModerator true with isAdmin true
        // gives "On Hold Moderated", and both false gives "On Hold Personal".
        String analyticsLabel = isModerator ? "On Hold Moderated" : (isAdmin ? "On Hold Admin" : "On Hold Personal");
        presenter.setSectionTitle(analyticsLabel);
    }

    @Override
    protected Class<? extends EmailDetailActivity> detailActivityClass() {
        return OnHoldEmailDetailActivity.class;
    }

    /**
     * Admin-type reject. applyFilter fills the id and domain sets from the fragment, but only the
     * ids are sent, along with the chosen review action.
     */
    public void rejectHeldSelection(ReviewAction operation) {
        Set<String> affectedIds = new HashSet<String>();
        Set<String> affectedDomains = new HashSet<String>();
        onHoldFragment.applyFilter(affectedIds, affectedDomains);
        // With nothing selected, no control is disabled, no progress is shown and no request is
        // sent.
        if (!affectedIds.isEmpty()) {
            beginBulkAction();
            onHoldFragment.showProgress();
            presenter.blockOrRejectSenders(operation, affectedIds);
        }
    }

    /**
     * Sender-scope reject. Both ids and domains go to the presenter with the scope picked by
     * setting, role or popup.
     */
    public void rejectSelection(JSONAddManagedSenderRequest.EManagementScope scope) {
        Set<String> affectedIds = new HashSet<String>();
        Set<String> affectedDomains = new HashSet<String>();
        onHoldFragment.applyFilter(affectedIds, affectedDomains);
        if (!affectedIds.isEmpty()) {
            beginBulkAction();
            onHoldFragment.showProgress();
            presenter.rejectSenders(scope, affectedIds, affectedDomains);
        }
    }

    /**
     * Admin-type release. Like rejectHeldSelection, it collects domains but sends only ids with
     * the review action.
     */
    public void releaseHeldSelection(ReviewAction operation) {
        Set<String> affectedIds = new HashSet<String>();
        Set<String> affectedDomains = new HashSet<String>();
        onHoldFragment.applyFilter(affectedIds, affectedDomains);
        if (!affectedIds.isEmpty()) {
            beginBulkAction();
            onHoldFragment.showProgress();
            presenter.permitOrReleaseSenders(operation, affectedIds);
        }
    }

    /**
     * Sender-scope release. Same guard and lock sequence as rejectSelection, then ids, domains and
     * scope go to the presenter.
     */
    public void releaseSelection(JSONAddManagedSenderRequest.EManagementScope scope) {
        Set<String> affectedIds = new HashSet<String>();
        Set<String> affectedDomains = new HashSet<String>();
        onHoldFragment.applyFilter(affectedIds, affectedDomains);
        if (!affectedIds.isEmpty()) {
            beginBulkAction();
            onHoldFragment.showProgress();
            presenter.releaseSenders(scope, affectedIds, affectedDomains);
        }
    }

    @Override
    public void onAction(int actionId, String recordId, int position) {
        if (actionId == R.id.emailAdapterSwipeRejectIB) {

            // Moderators skip both the account setting and the popup: the whole selection is
            // rejected with the all scope, then the open swipe row is closed.
            if (isModerator) {
                rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EAll);
                if (listFragment != null && listFragment.isFragmentActive()) {
                    listFragment.closeSwipe();
                }
            } else {
                // The reject scope is taken from the "ALL" account settings entry.
                AccountSettings stringSettings = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL");
                int rejectSetting = stringSettings.getInt("on_hold_reject");

                // Settings 1 to 3 pick the scope directly; any other value lets the user choose
                switch (rejectSetting) {

                    case 1:
                        rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EAll);
                        break;

                    case 2:
                        rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress);
                        break;

                    case 3:
                        rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain);
                        break;

                    default:
                        // Offer the choices in a popup menu
                        if (listFragment != null && listFragment.isFragmentActive()) {

                            // These permissions only decide whether the address and domain items
                            // are enabled; the first item keeps whatever state the menu resource
                            // gives it.
                            boolean canBlockEmailAddress = AuthRegistry.getInstance().isAllowed("Gateway.Block.Address");

                            boolean canBlockDomain = AuthRegistry.getInstance().isAllowed("Gateway.Block.Domain");

                            Activity activity = listFragment.getActivity();
                            View listviewItem = listFragment.getViewAt(position);

                            // Without a live activity and a visible row view there is nothing to
                            // anchor the popup to, so the tap does nothing.
                            if (activity != null && !activity.isFinishing() && listviewItem != null) {

                                View anchor = listviewItem.findViewById(actionId);
                                if (anchor != null) {
                                    // Passing this routes the chosen item to onItemSelected, which
                                    // maps it using holdType.
                                    DebouncedPopupMenu popupMenu = new DebouncedPopupMenu(activity, anchor, R.menu.onhold_reject_popup, this);
                                    popupMenu.showMenu();

                                    // The titles replace the menu resource's texts for the
                                    // personal reject wording.
                                    popupMenu.getMenu().
                                            findItem(R.id.msa_id_on_hold_reject_1).
                                            setTitle(activity.getResources().getString(R.string.uem_on_hold_reject));

                                    popupMenu.getMenu().
                                            findItem(R.id.msa_id_on_hold_reject_2).
                                            setTitle(activity.getResources().getString(R.string.uem_on_hold_reject_block_email));

                                    popupMenu.getMenu().
                                            findItem(R.id.msa_id_on_hold_reject_3).
                                            setTitle(activity.getResources().getString(R.string.uem_on_hold_reject_block_domain));

                                    popupMenu.setItemEnabled(R.id.msa_id_on_hold_reject_2, canBlockEmailAddress);
                                    popupMenu.setItemEnabled(R.id.msa_id_on_hold_reject_3, canBlockDomain);
                                }
                            }
                        }
                        break;

                }
            }

        } else if (actionId == R.id.emailAdapterSwipeReleaseIB) {
            // Moderators release the whole selection with the all scope and skip the setting and
            // popup, just as in the reject branch.
            if (isModerator) {
                releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EAll);
                if (listFragment != null && listFragment.isFragmentActive()) {
                    listFragment.closeSwipe();
                }
            } else {
                AccountSettings stringSettings = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL");
                // The release scope comes from its own setting, separate from the reject setting.
                int releaseSetting = stringSettings.getInt("on_hold_release");

                // Settings 1 to 3 pick the scope directly; any other value lets the user choose
                switch (releaseSetting) {

                    case 1:
                        releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EAll);
                        break;

                    case 2:
                        releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress);
                        break;

                    case 3:
                        releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain);
                        break;

                    default:
                        // Offer the choices in a popup menu
                        if (listFragment != null && listFragment.isFragmentActive()) {
                            // Permit permissions enable the address and domain release items in
                            // the same way that the block permissions enable the reject items.
                            boolean canPermitEmailAddress = AuthRegistry.getInstance().isAllowed("Gateway.Permit.Address");
                            boolean canPermitDomain = AuthRegistry.getInstance().isAllowed("Gateway.Permit.Domain");

                            Activity activity = listFragment.getActivity();
                            View listviewItem = listFragment.getViewAt(position);

                            if (activity != null && !activity.isFinishing() && listviewItem != null) {
                                View anchor = listviewItem.findViewById(actionId);
                                if (anchor != null) {
                                    // Same menu resource as the admin release popup below; only
                                    // the titles and the enabled items differ.
                                    DebouncedPopupMenu popupMenu = new DebouncedPopupMenu(activity, anchor, R.menu.onhold_release_popup, this);
                                    popupMenu.showMenu();

                                    popupMenu.getMenu().findItem(R.id.msa_id_on_hold_release_1).setTitle(activity.getResources().getString(R.string.uem_on_hold_release));
                                    popupMenu.getMenu().findItem(R.id.msa_id_on_hold_release_2).setTitle(activity.getResources().getString(R.string.uem_on_hold_release_permit_email));
                                    popupMenu.getMenu().findItem(R.id.msa_id_on_hold_release_3).setTitle(activity.getResources().getString(R.string.uem_on_hold_release_permit_domain));

                                    popupMenu.setItemEnabled(R.id.msa_id_on_hold_release_2, canPermitEmailAddress);
                                    popupMenu.setItemEnabled(R.id.msa_id_on_hold_release_3, canPermitDomain);

                                }
                            }
                        }
                        break;
                }
            }
        }
        else if (actionId == R.id.emailAdapterReportSpamIBOnHold) {
            // With the one-button permission the report is sent as a generic message report
            // instead of spam.
            boolean oneButtonExperience = AuthRegistry.getInstance().isAllowed("Gateway.SpamPhishing.OneButtonExperience");
            ReportType reportType = (oneButtonExperience ? ReportType.EMESSAGE : ReportType.ESPAM);
            reportMessage(reportType, position);

        } else if (actionId == R.id.emailAdapterReportPhishingIBOnHold) {
            reportMessage(ReportType.EPHISHING, position);

        } else if (actionId == R.id.emailAdminAdapterReportSpamIBOnHold) {
            // The admin report buttons move the row's message into a threat category instead of
            // filing a user report.
            moveMessage(ThreatCategory.ESpam, position);

        } else if (actionId == R.id.emailAdminAdapterReportPhishingIBOnHold) {
            moveMessage(ThreatCategory.EPhishing, position);

        } else if (actionId == R.id.emailAdminAdapterReportMalwareIBOnHold) {
            moveMessage(ThreatCategory.EMalware, position);

        } else if (actionId == R.id.emailAdminAdapterSwipeRejectIB) {
            ((AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL")).getInt("on_hold_reject");

            // The admin reject button always opens the popup, whatever the reject setting or role
            // is.
            if (listFragment != null && listFragment.isFragmentActive()) {
                AuthRegistry.getInstance().isAllowed("Gateway.Block.Address");
                AuthRegistry.getInstance().isAllowed("Gateway.Block.Domain");

                Activity activity = listFragment.getActivity();
                View listviewItem = listFragment.getViewAt(position);

                if (activity != null && !activity.isFinishing() && listviewItem != null) {

                    View anchor = listviewItem.findViewById(R.id.emailAdminAdapterSwipeRejectIB);
                    if (anchor != null) {
                        DebouncedPopupMenu popupMenu = new DebouncedPopupMenu(activity, anchor, R.menu.onhold_reject_popup, this);
                        popupMenu.showMenu();

                        // Admin wording for the same three menu items. onItemSelected maps them to
                        // EReject, ERejectNotify and EBlockForRecipient only while holdType is the
                        // admin type.
                        popupMenu.getMenu().findItem(R.id.msa_id_on_hold_reject_1).setTitle(activity.getResources().getString(R.string.admin_held_reject));
                        popupMenu.getMenu().findItem(R.id.msa_id_on_hold_reject_2).setTitle(activity.getResources().getString(R.string.admin_held_reject_notify_sender));
                        popupMenu.getMenu().findItem(R.id.msa_id_on_hold_reject_3).setTitle(activity.getResources().getString(R.string.admin_held_block_recipient));

                        // All three admin items depend on the single "HELD_EDIT" permission.
                        popupMenu.setItemEnabled(R.id.msa_id_on_hold_reject_1, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                        popupMenu.setItemEnabled(R.id.msa_id_on_hold_reject_2, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                        popupMenu.setItemEnabled(R.id.msa_id_on_hold_reject_3, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                    }
                }
            }
        } else if (actionId == R.id.emailAdminAdapterSwipeReleaseIB) {
            ((AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL")).getInt("on_hold_release");

            // The admin release button also always opens its popup.
            if (listFragment != null && listFragment.isFragmentActive()) {
                AuthRegistry.getInstance().isAllowed("Gateway.Permit.Address");
                AuthRegistry.getInstance().isAllowed("Gateway.Permit.Domain");

                Activity activity = listFragment.getActivity();
                View listviewItem = listFragment.getViewAt(position);

                if (activity != null && !activity.isFinishing() && listviewItem != null) {
                    View anchor = listviewItem.findViewById(R.id.emailAdminAdapterSwipeReleaseIB);
                    if (anchor != null) {
                        DebouncedPopupMenu popupMenu = new DebouncedPopupMenu(activity, anchor, R.menu.onhold_release_popup, this);
                        popupMenu.showMenu();

                        // Admin titles; in admin mode onItemSelected maps these items to ERelease,
                        // EReleaseSandbox and EPermitRecipient.
                        popupMenu.getMenu().findItem(R.id.msa_id_on_hold_release_1).setTitle(activity.getResources().getString(R.string.admin_held_release));
                        popupMenu.getMenu().findItem(R.id.msa_id_on_hold_release_2).setTitle(activity.getResources().getString(R.string.admin_held_release_sandbox));
                        popupMenu.getMenu().findItem(R.id.msa_id_on_hold_release_3).setTitle(activity.getResources().getString(R.string.admin_held_permit_recipient));

                        // All three release items depend on "HELD_EDIT" as well.
                        popupMenu.setItemEnabled(R.id.msa_id_on_hold_release_1, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                        popupMenu.setItemEnabled(R.id.msa_id_on_hold_release_2, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                        popupMenu.setItemEnabled(R.id.msa_id_on_hold_release_3, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                    }
                }
            }
        }
    }

    @Override
    public void onCodeSubmitted(String pin) {
        // The submitted text becomes the search query. It is stored even if the fragment is
        // inactive; only the redraw below is skipped.
        searchQuery = pin;
        boolean shouldClearItems = true;

        if (listFragment.isFragmentActive()) {
            listFragment.stopRefreshing();
            List<FetchMessageBatchResponse> currentItems = getMessages(false);
            // Replaces the shown rows with getMessages(false) and a copy of the pending ids, then
            // selects the position that addEmailBatch returns.
            int visibilityMode = listFragment.addEmailBatch(currentItems, BaseEmailListPresenter.copyIds(pendingIds), shouldClearItems);
            listFragment.selectPosition(visibilityMode);
            // With no rows left only showList is called; otherwise the filter control is switched
            // back on.
            if ((currentItems == null) || (currentItems.isEmpty())) {
                listFragment.showList();
            } else {
                listFragment.onFilterChanged(true);
            }
        }
    }

    @Override
    public void onIdsDeleted(int responseCode, Set<String> deletedIds) {
        // Ignore the callback once the fragment is gone
        if (listFragment ==  null || !listFragment.isFragmentActive()) {
            return;
        }

        // Unlocking happens before the response code is checked, so a failed request also gives
        // the controls back.
        bulkActionActive = false;
        onHoldFragment.setActionModeItemsEnabled(true);
        onHoldFragment.setSelectionEnabled(true);
        onHoldFragment.setSelectAllEnabled(true);
        onHoldFragment.onFilterChanged(true);
        onHoldFragment.setPullToRefreshEnabled(true);
        onHoldFragment.onSearchStateChanged(true);

        listFragment.hideProgress();
        // handleApiError returning true is taken as success, as the trailing comment marks.
        if (ApiErrorHandler.handleApiError(listFragment.getActivity(), responseCode)) { // success
            listFragment.stopRefreshing();
            // Removes the deleted messages, clears the selection and redraws from what remains,
            // replacing the previous rows.
            removeMessages(deletedIds);
            onHoldFragment.clearSelection();
            List<FetchMessageBatchResponse> currentItems = getMessages(false);
            Set<String> uniquePendingIds = BaseEmailListPresenter.copyIds(pendingIds);
            listFragment.addEmailBatch(currentItems, uniquePendingIds, true);
            if ((currentItems == null) || (currentItems.isEmpty())) {
                listFragment.showList();
            } else {
                listFragment.onFilterChanged(true);
                listFragment.setPullToRefreshEnabled(true);
            }
        } else { //failed
            // On failure the messages and the selection stay, and only the refresh spinner stops.
            listFragment.stopRefreshing();
        }
    }

    @Override
    public boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.msa_id_on_hold_reject_1:
                if (holdType == OnHoldType.E_ON_HOLD_TYPE_ADMIN) {
                    rejectHeldSelection(ReviewAction.EReject);
                } else {
                    rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EAll);
                }
                break;
            case R.id.msa_id_on_hold_reject_2:
                if (holdType == OnHoldType.E_ON_HOLD_TYPE_ADMIN) {
                    rejectHeldSelection(ReviewAction.ERejectNotify);
                } else {
                    rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress);
                }
                break;
            case R.id.msa_id_on_hold_reject_3:
                if (holdType == OnHoldType.E_ON_HOLD_TYPE_ADMIN) {
                    rejectHeldSelection(ReviewAction.EBlockForRecipient);
                } else {
                    rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain);
                }
                break;
            case R.id.msa_id_on_hold_release_1:
                if (holdType == OnHoldType.E_ON_HOLD_TYPE_ADMIN) {
                    releaseHeldSelection(ReviewAction.ERelease);
                } else {
                    releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EAll);
                }
                break;
            case R.id.msa_id_on_hold_release_2:
                if (holdType == OnHoldType.E_ON_HOLD_TYPE_ADMIN) {
                    releaseHeldSelection(ReviewAction.EReleaseSandbox);
                } else {
                    releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress);
                }
                break;
            case R.id.msa_id_on_hold_release_3:
                if (holdType == OnHoldType.E_ON_HOLD_TYPE_ADMIN) {
                    releaseHeldSelection(ReviewAction.EPermitRecipient);
                } else {
                    releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain);
                }
                break;
            default:
                // Items from other menus are reported as unhandled, and the swipe row stays open.
                return false;
        }
        // After any handled pick the open swipe row is closed if the fragment is still active.
        if (listFragment != null && listFragment.isFragmentActive()) {
            listFragment.closeSwipe();
        }
        return true;
    }

    @Override
    protected boolean accept(FetchMessageBatchResponse message) {
        // An empty search string accepts everything
        boolean accept = (searchQuery == null || searchQuery.isEmpty());

        // With a non-empty query, a null message or one without detail is rejected, since accept
        // is still false here.
        if (accept || message == null || message.getMessage() == null) {
            return accept;
        }
        String lowerSQ = searchQuery.toLowerCase();
        Activity activity = listFragment.getActivity();
        // Formatting the sender and summary needs the activity, so without it the message is
        // rejected.
        if (activity == null || activity.isFinishing()) {
            return accept;
        }
        MessageDetailResponse messageDetails = message.getMessage();

        // get searchable values from message
        String senderIdentifier = messageDetails.getBestFromDisplayAddressString();
        accept = (senderIdentifier != null && senderIdentifier.toLowerCase().contains(lowerSQ));
        if (!accept) {
            senderIdentifier = messageDetails.getBestFromEmailAddressString();
            accept = (senderIdentifier != null && senderIdentifier.toLowerCase().contains(lowerSQ));
        }
        if (!accept) {
            senderIdentifier = EmailListAdapter.formatSender(activity, messageDetails.getHeaderFromAddress());
            accept = (senderIdentifier != null && senderIdentifier.toLowerCase().contains(lowerSQ));
        }
        if (!accept) {
            String summary = EmailListAdapter.getSummary(activity, message);
            accept = (summary != null && summary.toLowerCase().contains(lowerSQ));
        }
        if (!accept) {
            senderIdentifier = messageDetails.getSubject();
            // An empty or missing subject is compared against the no-subject label, so searching
            // for that label finds messages without a subject.
            senderIdentifier = (senderIdentifier != null && senderIdentifier.length() > 0 ? senderIdentifier :
                    activity.getResources().getString(R.string.uem_email_no_subject));
            accept = senderIdentifier.toLowerCase().contains(lowerSQ);
        }
        if (!accept) {
            senderIdentifier = messageDetails.getReason();
            accept = (senderIdentifier != null && senderIdentifier.toLowerCase().contains(lowerSQ));
        }
        if (!accept) {
            List<AddressResponse> altDisplayAddressesList = messageDetails.getTo();
            if (altDisplayAddressesList != null && !altDisplayAddressesList.isEmpty()) {
                // Null recipients are skipped; the loop ends at the first recipient whose name or
                // address matches.
                for (int index = 0; !accept && index < altDisplayAddressesList.size(); ++index) {
                    AddressResponse address = altDisplayAddressesList.get(index);
                    if (address == null) {
                        continue;
                    }

                    senderIdentifier = address.getDisplayableName();
                    accept = (senderIdentifier != null && senderIdentifier.toLowerCase().contains(lowerSQ));

                    if (!accept) {
                        senderIdentifier = address.getEmailAddress();
                        accept = (senderIdentifier != null && senderIdentifier.toLowerCase().contains(lowerSQ));
                    }
                }
            }
        }

        // Cc recipients are searched only when the detail is a full message.
        if (!accept && messageDetails.isFullMessage()) {
            List<AddressResponse> altDisplayAddressesList = messageDetails.getCc();
            if (altDisplayAddressesList != null && !altDisplayAddressesList.isEmpty()) {
                for (int index = 0; !accept && index < altDisplayAddressesList.size(); ++index) {
                    AddressResponse address = altDisplayAddressesList.get(index);
                    if (address == null) {
                        continue;
                    }
                    senderIdentifier = address.getDisplayableName();
                    accept = (senderIdentifier != null && senderIdentifier.toLowerCase().contains(lowerSQ));
                    if (!accept) {
                        senderIdentifier = address.getEmailAddress();
                        accept = (senderIdentifier != null && senderIdentifier.toLowerCase().contains(lowerSQ));
                    }
                }
            }
        }
        return accept;
    }

    /**
     * Opens {@link OnHoldEmailDetailActivity} with the current on-hold type.
     */
    @Override
    protected void startDetailActivity(Activity activity, Bundle bundleData) {
        // The activity must be a ConnectableActivity for the messenger cast, and holdType must be
        // set through setOnHoldMode before its ordinal is read.
        Intent onHoldEmailDetailIntent = new Intent(activity, detailActivityClass());
        onHoldEmailDetailIntent.putExtra("service_messenger", ((ConnectableActivity)activity).getServiceMessenger());
        onHoldEmailDetailIntent.putExtra("emailDetailBundleData", bundleData);
        onHoldEmailDetailIntent.putExtra("onHoldType", holdType.ordinal());
        // Started for a result with request code 1010, then given a slide-in-from-right
        // transition.
        activity.startActivityForResult(onHoldEmailDetailIntent, 1010);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
