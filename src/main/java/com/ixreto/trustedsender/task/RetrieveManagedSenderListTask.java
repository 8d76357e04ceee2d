/*
 * Fetches the managed senders of one type for the session captured at construction and returns
 * them as a list, with status set from the fetch. Trusted senders come from their own fetch call
 * and are then sorted by sender, and the sort stops early if the task is cancelled. Like the add
 * and remove tasks, this task allows one attempt, requires binding, and builds retry copies that
 * reuse the principal and instance id.
 */
package com.ixreto.trustedsender.task;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.cleanup.task.ListSorter;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.CredentialSession;
import com.ixreto.sdk.core.auth.operations.SenderOperations;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.msa.v3.common.json.sender.JSONManagedSenderResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Retrieves the managed sender list of the given type.
 */
public final class RetrieveManagedSenderListTask extends BaseActivityTask<Void, List<JSONManagedSenderResponse>> {

    private final Pair<Entity, CredentialSession> principal;
    private final EManagedSenderType senderType;

    public RetrieveManagedSenderListTask(Activity activity, EManagedSenderType senderType) {
        // The session pair is fixed at construction from AuthRegistry; senderType selects which
        // list is fetched.
        this(activity, AuthRegistry.getInstance().getSessionPair(), senderType, null);
    }

    @Override
    public Entity getAccount() {
        return (principal == null) ? null : principal.second;
    }

    @Override
    public int getMaxAttempts() {
        return 1;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getTaskName() {
        return "RetrieveManagedSenderListTask";
    }

    @Override
    public final BaseActivityTask<Void, List<JSONManagedSenderResponse>> copyForRetry() {
        return new RetrieveManagedSenderListTask(getActivity(), this.principal, this.senderType, getInstanceId());
    }

    @Override
    protected List<JSONManagedSenderResponse> doInBackground(Object... params) {
        List<JSONManagedSenderResponse> responses = new ArrayList<>();
        if (!this.isCancelled()) {
            // Status 7 marks a missing principal or an empty session key, and no fetch is made.
            if (principal == null || principal.second == null || principal.second.getKey() == null || principal.second.getKey().length() <= 0) {
                logger.error("failed to get current principal account", logTag + " - doInBackground");
                status = 7;
                return responses;
            }

            AuthManager am = AuthManager.getInstance();
            SenderOperations op = am.getSession().newStore().getSenderOperations();
            // Only the trusted list is sorted here, after fetchTrustedSenders has filled it. Every
            // other type is filled by fetchManagedSenders and returned in the order received.
            if (senderType == EManagedSenderType.ETRUSTED) {
                // The fetch fills responses in place and its return value becomes status; sorting
                // then runs whenever anything was added, whatever the status.
                status = op.fetchTrustedSenders(getActivity(), principal, responses, getInstanceId());

                if (!responses.isEmpty()) {
                    // Passing this task lets the in-place quicksort check isCancelled as it goes,
                    // so a cancel mid-sort leaves the list partly ordered. The sort is not stable,
                    // so entries with equal from values may change places. Example: from values c,
                    // a, b come back as a, b, c.
                    ListSorter.sortList(responses, new Comparator<JSONManagedSenderResponse>() {

                        @Override
                        public int compare(JSONManagedSenderResponse lhs, JSONManagedSenderResponse rhs) {
                            // The order follows the compareTo of the values getFrom returns.
                            return lhs.getFrom().compareTo(rhs.getFrom());
                        }

                    }, this);
                }
            } else {
                // senderType is passed through so the fetch returns the list of that type.
                status = op.fetchManagedSenders(getActivity(), principal, senderType, responses, getInstanceId());
            }
        }
        return responses;
    }

    private RetrieveManagedSenderListTask(Activity activity, Pair<Entity, CredentialSession> principal, EManagedSenderType senderType, String tag) {
        super(activity, tag);
        this.principal = principal;
        this.senderType = senderType;
    }
}
