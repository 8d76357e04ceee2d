/*
 * Manages lists of email senders grouped by EManagedSenderType. It caches each type's list after
 * ManagedSenderManager loads it, filters the current type's list by typed text and by scope, and
 * pushes the result to ManagedSendersActivity. Swipes, selections and typed input become requests
 * on the manager, and its callbacks, onStatus and onSendersLoaded, refresh the cache and the
 * screen. attach must run first, because it sets the activity and creates the manager that nearly
 * every other method uses; detach releases that manager. The cache lives in this object, so a
 * later attach reuses lists already loaded.
 */
package com.ixreto.pinlock.view.listener;

import android.util.Patterns;

import com.ixreto.R;
import com.ixreto.msa.v3.application.gui.view.account.ManagedSendersActivity;
import com.ixreto.msa.v3.application.gui.view.email.fragment.toolbar.ToolbarButtons;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;
import com.ixreto.msa.v3.common.json.sender.JSONManagedSenderResponse;
import com.ixreto.pinlock.view.PinInputListener;
import com.ixreto.core.app.domain.ui.interactor.launcher.ManagedSenderManager;
import com.ixreto.i.c.a.a.a.a.callbacks.ManagedSenderCallback;
import com.ixreto.keyboard.EmailValidator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ManagedSenderPresenter implements ManagedSenderCallback, PinInputListener, ToolbarButtons.ActionCallback {

    private ManagedSenderManager helper;

    /**
     * Cache of loaded lists per type; an absent or empty entry makes the next load fetch from the
     * manager.
     */
    private Map<EManagedSenderType, List<JSONManagedSenderResponse>> sendersByType = new EnumMap<EManagedSenderType, List<JSONManagedSenderResponse>>(EManagedSenderType.class);
    private EManagedSenderType currentType = null;
    private ManagedSendersActivity activity;
    /**
     * Must be set before filtering, because switching on a null enum in matchesScope throws
     * NullPointerException.
     */
    private JSONAddManagedSenderRequest.EManagementScope currentScope = null;
    /**
     * Substring matched against each sender's from value; null or empty shows everything.
     */
    private String filterText;

    public ManagedSenderPresenter() {
    }

    public static boolean matchesScope(JSONAddManagedSenderRequest.EManagementScope scope, JSONManagedSenderResponse sender) {
        boolean result = false;

        if (sender != null && sender.getFrom() != null) {
            switch (scope) {
                case EEMailDomain:
                    result = (sender.getFrom() != null && !sender.getFrom().contains("@"));
                    break;
                case EEmailAddress:
                    result = (sender.getFrom() != null && sender.getFrom().contains("@"));
                    break;
                case EAll:
                    result = true;
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    private List<JSONManagedSenderResponse> getFilteredSenders() {
        // Stays null when the current type has not been cached, and callers hand that null
        // straight to updateSenders.
        List<JSONManagedSenderResponse> filteredSenders = null;

        List<JSONManagedSenderResponse> senders = this.sendersByType.get(this.currentType);
        if (senders != null) {
            filteredSenders = new ArrayList<>(senders.size());

            for (JSONManagedSenderResponse s : senders) {
                String senderAddr = s.getFrom();
                // The text match is case-sensitive, and a sender without a from value is dropped
                // whenever filter text is set; both the text and the scope must pass.
                if ((this.filterText == null || this.filterText.length() <= 0 || (senderAddr != null && senderAddr.contains(this.filterText))) && matchesScope(this.currentScope, s)) {
                    filteredSenders.add(s);
                }
            }
        }

        return filteredSenders;
    }

    @Override
    public void onStatus(int status) {
        if (!this.activity.isFinishing()) {

            // When handleApiError returns true, the whole cache is dropped, running type loads are
            // cancelled and the current type is fetched again, so every list is refreshed after
            // the change; otherwise only the spinner is hidden.
            if (ApiErrorHandler.handleApiError(this.activity, status)) {

                this.activity.showSenderList();

                this.helper.cancelTypeTasks();
                this.sendersByType.clear();

                this.activity.finishSelectionMode();

                // Update List
                this.loadType(this.currentType, true);
            }
            else {
                this.activity.hideLoading();
            }
        }
    }

    @Override
    public void onSendersLoaded(int status, EManagedSenderType senderType, List<JSONManagedSenderResponse> senders) {
        if (!this.activity.isFinishing()) {
            // If Managed Sender list has been refreshed by add/remove sender
            //  then clear loading
            if (senderType.equals(this.currentType)) {
                // Loading is hidden for the current type even on error, while a response for
                // another type leaves it showing.
                this.activity.hideLoading();
            }

            if (ApiErrorHandler.handleApiError(this.activity, status)) {

                // Lists for other types are cached too, so switching to them later needs no fetch;
                // only the current type reaches the screen.
                this.sendersByType.put(senderType, senders);

                if (senderType.equals(this.currentType)) {
                    List<JSONManagedSenderResponse> filteredSenders = this.getFilteredSenders();
                    this.activity.updateSenders(filteredSenders);
                }
            }
        }
    }

    public EManagedSenderType getCurrentType() {
        return currentType;
    }

    @Override
    public void onAction(int itemId, String actionTag, int adapterPosition) {
        // Both swipe buttons route here and the tag picks the action; with no tag the single row
        // is moved as a one-item selection.
        if (itemId == R.id.managedSenderAdapterSwipeRightIB
                || itemId == R.id.managedSenderAdapterSwipeLeftIB)
        {
            if (actionTag == null || actionTag.isEmpty()) {
                this.trustSelected(new int[] { adapterPosition });
            }
            else {
                if (actionTag.equals("swipe_action_tag_trust")) {
                    this.trustSender(adapterPosition);
                }
                else if (actionTag.equals("swipe_action_tag_remove_trusted")) {
                    this.removeTrusted(adapterPosition);
                }
            }
        }
    }

    @Override
    public void onCodeSubmitted(String code) {
        this.filterText = code;
        if (!this.activity.isFinishing()) {
            this.activity.closeSwipeMenus();
            List<JSONManagedSenderResponse> filteredSenders = this.getFilteredSenders();
            this.activity.updateSenders(filteredSenders);
        }
    }

    public boolean isEmailSender(int position) {
        List<JSONManagedSenderResponse> filteredSenders = this.getFilteredSenders();
        if (filteredSenders != null) {
            // The position indexes the filtered list, so it must match what the screen shows; an
            // out-of-range position throws from List.get.
            JSONManagedSenderResponse sender = filteredSenders.get(position);
            return matchesScope(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress, sender);
        }
        return false;
    }

    public void trustSelected(int[] selectedPositions) {
        if (selectedPositions != null && selectedPositions.length > 0) {
            List<JSONManagedSenderResponse> filteredSenders = this.getFilteredSenders();
            if (filteredSenders != null && filteredSenders.size() > 0) {
                List<JSONManagedSenderResponse> copyFilteredSenders = new ArrayList<>(selectedPositions.length);
                for (int n = 0; n < selectedPositions.length; n++) {
                    int p = selectedPositions[n];
                    // Positions outside the filtered list are skipped rather than failing.
                    if (p >= 0 && p < filteredSenders.size()) {
                        JSONManagedSenderResponse senderItem = filteredSenders.get(p);
                        copyFilteredSenders.add(senderItem);
                    }
                }

                // The target type flips: blocked senders become permitted, and senders of any
                // other type become blocked. Example: with currentType EPERMITTED, the selected
                // rows are sent as EBLOCKED.
                EManagedSenderType newType = EManagedSenderType.EBLOCKED.equals(this.currentType) ? EManagedSenderType.EPERMITTED : EManagedSenderType.EBLOCKED;

                Set<String> addresses = new HashSet<String>(copyFilteredSenders.size());
                Set<String> domains = new HashSet<String>(copyFilteredSenders.size());

                for (JSONManagedSenderResponse s : copyFilteredSenders) {
                    // Rows with an empty id or from value are left out; the rest are split by
                    // Patterns.EMAIL_ADDRESS into addresses and, for everything else, domains,
                    // with duplicates removed by the sets.
                    if (s != null && s.getId() != null && s.getId().length() > 0
                            && s.getFrom() != null && s.getFrom().length() > 0)
                    {
                        if(Patterns.EMAIL_ADDRESS.matcher(s.getFrom()).matches()) {
                            addresses.add(s.getFrom());
                        }
                        else {
                            domains.add(s.getFrom());
                        }
                    }
                }

                // When no row qualified, nothing is requested and no loading is shown.
                boolean valid = !(addresses.isEmpty() && domains.isEmpty());

                if (valid) {
                    // The request is created before senders are added and submitted after, so both
                    // scopes travel in one request.
                    this.helper.createRequest();
                    this.activity.showLoading();
                    if (!addresses.isEmpty()) {
                        this.helper.addSenders(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress, addresses, newType);
                    }
                    if (!domains.isEmpty()) {
                        this.helper.addSenders(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain, domains, newType);
                    }
                    activity.resetSelectionCount();
                    this.helper.submitRequest();
                }
            }
        }
    }

    public void attach(ManagedSendersActivity activity, EManagedSenderType inType, JSONAddManagedSenderRequest.EManagementScope inScope) {
        this.activity = activity;

        // A new manager is made on every attach and bound to this presenter as its callback.
        this.helper = new ManagedSenderManager();
        this.helper.attach(this.activity, this);

        this.currentType = inType;
        this.currentScope = inScope;

        List<JSONManagedSenderResponse> senders = this.sendersByType.get(inType);
        // Loading starts only when nothing is cached for the type; with a cached list this method
        // pushes nothing to the screen.
        if (senders == null || senders.isEmpty()) {
            this.activity.showLoading();
            this.helper.loadSenders(this.currentType);
        }
    }

    public void detach() {
        helper.release();
    }

    public void setScope(JSONAddManagedSenderRequest.EManagementScope inScope) {
        // Ignored when the scope is null, unchanged, or not yet set by attach; a real change
        // refilters the cached list without any fetch.
        if (inScope != null && this.currentScope != null && !inScope.equals(this.currentScope)) {
            this.currentScope = inScope;
            List<JSONManagedSenderResponse> filteredSenders = this.getFilteredSenders();
            activity.closeSwipeMenus();
            this.activity.updateSenders(filteredSenders);
        }
    }

    public void setType(EManagedSenderType inType) {
        // Same guards as setScope; a real change goes through loadType, which reuses the cache
        // when it can.
        if (inType != null && this.currentType != null && !inType.equals(this.currentType)) {
            this.loadType(inType, false);
        }
    }

    private void loadType(EManagedSenderType inType, boolean reload) {
        // currentType changes before the fetch, so onSendersLoaded treats the response as
        // belonging to the visible type.
        this.currentType = inType;

        List<JSONManagedSenderResponse> senders = this.sendersByType.get(inType);

        activity.closeSwipeMenus();

        // A forced reload or a missing list removes the cache entry and blanks the screen before
        // fetching, so old rows are not shown during loading.
        if (reload || senders == null || senders.isEmpty()) {

            // Clear any existing items
            this.sendersByType.remove(inType);

            this.activity.updateSenders(null);

            this.activity.showLoading();
            this.helper.loadSenders(inType);
        }
        else {
            List<JSONManagedSenderResponse> filteredSenders = this.getFilteredSenders();
            this.activity.updateSenders(filteredSenders);
        }
    }

    public void addSenders(String senders) {

        // For ETRUSTED the raw text is passed on unsplit. Loading is shown only when the text is
        // sent.
        if (currentType.equals(EManagedSenderType.ETRUSTED)) {
            if (senders != null && !senders.isEmpty()) {
                activity.showLoading();
                this.helper.fetchManagedSenders(senders);
            }
        }
        else {
            // Other types report empty input as an error, while ETRUSTED silently ignores it.
            if (senders == null || senders.length() <= 0) {
                activity.showEmptyInputError();
            }
            else {
                // Tokens are split on whitespace, commas, semicolons and the other listed symbols;
                // input made only of separators yields no tokens, and the invalid-input error
                // shows.
                StringTokenizer tokenizer = new StringTokenizer(senders, " \n\r\t,;!?€£$%^&*()+=}{[]\\|/\"':<>~`±§");

                if (tokenizer.hasMoreTokens()) {
                    boolean valid = true;

                    Set<String> addresses = new HashSet<String>(tokenizer.countTokens());
                    Set<String> domains = new HashSet<String>(tokenizer.countTokens());

                    // One token that neither check accepts rejects the whole input: the loop
                    // stops, both sets are cleared and nothing is sent. Example: with a good first
                    // token and a bad second one, the good one is not sent either.
                    while (valid && tokenizer.hasMoreTokens()) {
                        String token = tokenizer.nextToken();

                        if (token != null && token.length() > 0) {
                            // A token goes to addresses when the first check accepts it, and
                            // otherwise to domains when the second check does.
                            if (EmailValidator.isValidAddress(10001, token)) {
                                addresses.add(token);
                            }
                            else if (EmailValidator.isValidAddress(10002, token)) {
                                domains.add(token);
                            }
                            else {
                                valid = false;

                                addresses.clear();
                                domains.clear();
                            }
                        }
                    }

                    if (valid) {
                        if (!addresses.isEmpty() || !domains.isEmpty()) {
                            // Same create, add-per-scope, submit order as trustSelected, but using
                            // the current type instead of a flipped one.
                            this.helper.createRequest();
                            activity.showLoading();
                            if (!addresses.isEmpty()) {
                                this.helper.addSenders(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress, addresses, currentType);
                            }
                            if (!domains.isEmpty()) {
                                this.helper.addSenders(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain, domains, currentType);
                            }
                            this.activity.resetSelectionCount();
                            this.helper.submitRequest();
                        }
                    }
                    else {
                        this.activity.showInvalidInputError();
                    }
                }
                else {
                    this.activity.showInvalidInputError();
                }
            }
        }
    }

    /**
     * Forces a fresh fetch of the current type even when it is cached.
     */
    public void reload() {
        this.loadType(currentType, true);
    }

    public void removeTrusted(int inPos) {
        // -1 is ignored; any other position must lie inside the filtered list, since List.get
        // throws otherwise.
        if (inPos != -1) {
            List<JSONManagedSenderResponse> filteredSenders = this.getFilteredSenders();
            if (filteredSenders != null && filteredSenders.size() > 0) {
                this.activity.showLoading();
                // The sender's from value, not its id, is what identifies it to the manager.
                String senderId = filteredSenders.get(inPos).getFrom();

                if (senderId != null && !senderId.isEmpty()) {
                    helper.removeSender(senderId);
                }
            }
        }
    }

    public void trustSender(int inPos) {
        if (inPos != -1) {
            List<JSONManagedSenderResponse> senders = this.getFilteredSenders();
            if (senders != null && senders.size() > 0) {
                this.activity.showLoading();
                // Same lookup as removeTrusted; the from value goes to fetchManagedSenders, the
                // call that addSenders uses for ETRUSTED input.
                String senderId = senders.get(inPos).getFrom();

                if (senderId != null && !senderId.isEmpty()) {
                    this.helper.fetchManagedSenders(senderId);
                }
            }
        }
    }
}
