/*
 * Lists on-hold messages and runs bulk sender actions on them. reloadList picks the listing task
 * by the configured OnHoldType; admin lists also get an optional free-text filter. Each action
 * method builds a toast with singular or plural wording, then submits its task with an
 * ActionTaskCallback. On finish that callback passes the returned id set to the IdSetCallback and
 * shows the toast only on success. Every action shares taskId and toast, so a newer action
 * replaces the stored id and message of an earlier one, and cancel affects only the latest.
 */
package com.ixreto.email.list;

import android.app.Activity;
import android.widget.Toast;

import com.ixreto.R;
import com.ixreto.api.onhold2.OnHoldBulkRejectTask;
import com.ixreto.api.onhold2.OnHoldBulkReleaseTask;
import com.ixreto.api.onhold.OnHoldModeratedTokenTask;
import com.ixreto.api.onhold.OnHoldPersonalTokenTask;
import com.ixreto.api.onhold.RetrieveAdminOnHoldTask;
import com.ixreto.app.api.message.onhold.AdminOnHoldRejectApiCallTask;
import com.ixreto.app.api.message.onhold.AdminOnHoldReleaseTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.email.callback.IdSetCallback;
import com.ixreto.account.OnHoldType;
import com.ixreto.msa.v3.application.presentation.extras.SearchField;
import com.ixreto.msa.v3.application.presentation.extras.ReviewAction;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminSearchBy;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Presents on hold list(s) for the views
 */
public class OnHoldPresenter extends BasePagedLoader {
    /**
     * Message prepared by the most recent action; a finishing task shows whatever toast was
     * prepared last.
     */
    private Toast toast;
    /**
     * Id of the latest action task, cleared when it finishes or is cancelled.
     */
    private String taskId;
    private IdSetCallback listener;
    /**
     * reloadList switches on this, so it must be set first: a switch on a null enum throws
     * NullPointerException.
     */
    private OnHoldType type;

    /**
     * Object representing a type of on hold page
     *
     * @param activity   Calling activity (used for background operations)
     */
    public OnHoldPresenter(Activity activity) {
        super(activity);
    }


    public void setType(OnHoldType type) {
        this.type = type;
    }

    /**
     * Blocks or rejects senders.
     *
     * @param reviewAction whether it is a block for the recipient or a reject
     * @param senders the senders to be blocked/rejected
     */
    public void blockOrRejectSenders(ReviewAction reviewAction, Set<String> senders) {
        // With no activity, no toast is built and no task is submitted.
        if(activity != null) {
            // Stays empty when senders is null, though the task is still submitted with the null
            // set.
            String toastMessage = "";
            if (senders != null) {
                // Any action other than EBlockForRecipient gets the reject wording.
                if (reviewAction.equals(ReviewAction.EBlockForRecipient)) {
                    // More than one sender uses the plural text; one or zero use the singular,
                    // e.g. 3 senders give plural and an empty set gives singular.
                    toastMessage = senders.size() > 1
                            ? activity.getString(R.string.uem_on_hold_sender_blocked_plural)
                            : activity.getString(R.string.uem_on_hold_sender_blocked);
                } else {
                    toastMessage = senders.size() > 1
                            ? activity.getString(R.string.uem_on_hold_rejected_plural)
                            : activity.getString(R.string.uem_on_hold_rejected);
                }
            }
            toast = Toast.makeText(activity, toastMessage,Toast.LENGTH_SHORT);
            // The toast is built before submission so the callback finds it ready when the task
            // ends.
            taskId = TaskManager.getInstance().submitTask(new AdminOnHoldRejectApiCallTask(activity, senders, reviewAction), new ActionTaskCallback());
        }
    }

    /**
     * Rejects senders.
     *
     * @param type the management scope
     * @param senders the senders to be rejected
     * @param recipients the recipients
     */
    public void rejectSenders(JSONAddManagedSenderRequest.EManagementScope type, Set<String> senders, Set<String> recipients) {
        if(activity != null) {
            String rejectText = "";
            if (senders != null) {
                rejectText = senders.size() > 1
                        ? activity.getString(R.string.uem_on_hold_rejected_plural)
                        : activity.getString(R.string.uem_on_hold_rejected);
            }
            toast = Toast.makeText(activity, rejectText, Toast.LENGTH_SHORT);
            // Same flow as above, but the bulk task also takes the management scope and the
            // recipients.
            taskId = TaskManager.getInstance().submitTask(new OnHoldBulkRejectTask(activity, type, senders, recipients), new ActionTaskCallback());
        }
    }

    /**
     * Permits or releases senders.
     *
     * @param reviewAction whether it is a permit or a release
     * @param senders the senders to be permitted/released
     */
    public void permitOrReleaseSenders(ReviewAction reviewAction, Set<String> senders) {
        if(activity != null) {
            String toastMessage = "";
            if (senders != null) {
                // Any action other than EPermitRecipient gets the release wording.
                if (reviewAction.equals(ReviewAction.EPermitRecipient)) {
                    toastMessage = senders.size() > 1
                            ? activity.getString(R.string.uem_on_hold_sender_permitted_plural)
                            : activity.getString(R.string.uem_on_hold_sender_permitted);
                } else {
                    toastMessage = senders.size() > 1
                        ? activity.getString(R.string.uem_on_hold_released_plural)
                        : activity.getString(R.string.uem_on_hold_released);
                }
            }

            toast = Toast.makeText(activity, toastMessage,Toast.LENGTH_SHORT);
            taskId = TaskManager.getInstance().submitTask(new AdminOnHoldReleaseTask(activity, senders, reviewAction), new ActionTaskCallback());
        }
    }

    /**
     * Releases senders.
     *
     * @param type the management scope
     * @param senders the senders to be released
     * @param recipients the recipients
     */
    public void releaseSenders(JSONAddManagedSenderRequest.EManagementScope type, Set<String> senders, Set<String> recipients) {
        if(activity != null) {
            String releaseText = "";
            if (senders != null) {
                releaseText = senders.size() > 1
                        ? activity.getString(R.string.uem_on_hold_released_plural)
                        : activity.getString(R.string.uem_on_hold_released);
            }
            toast = Toast.makeText(activity, releaseText, Toast.LENGTH_SHORT);
            // Same flow as the release above, using the bulk task with scope and recipients.
            taskId = TaskManager.getInstance().submitTask(new OnHoldBulkReleaseTask(activity, type, senders, recipients), new ActionTaskCallback());
        }
    }

    /**
     * Sets callback to be called on action task completion
     *
     * @param listener callback for action results
     */
    public void setListener(IdSetCallback listener) {
        this.listener = listener;
    }

    @Override
    public void cancel() {
        if (taskId != null) {
            TaskManager.getInstance().cancelTask(taskId);
            this.taskId = null;
        }

        // Clears the static loading flag shared by all loaders before the inherited cancel runs.
        setLoading(false);
        super.cancel();
    }

    @Override
    public void reloadList() {
        TaskManager manager = TaskManager.getInstance();
        switch (type) {
            case E_ON_HOLD_TYPE_MODERATED:
                // Moderated and personal lists pass the seen-message tracker; the admin list below
                // does not.
                this.pageTaskId = manager.submitTask(new OnHoldModeratedTokenTask(activity, this.pageToken, this.getResultCache()), this);
                break;
            case E_ON_HOLD_TYPE_PERSONAL:
                this.pageTaskId = manager.submitTask(new OnHoldPersonalTokenTask(activity, this.pageToken, this.getResultCache()), this);
                break;
            case E_ON_HOLD_TYPE_ADMIN:
                List<JSONAdminSearchBy> searchBy = new ArrayList<>();
                // Trims searchQuery and stores it back; a null or blank query adds no criterion,
                // e.g. " acme " becomes "acme" and one search-all criterion.
                if (searchQuery != null && !(searchQuery = searchQuery.trim()).isEmpty()) {
                    searchBy.add(new JSONAdminSearchBy(SearchField.ESearchAll.toString(), searchQuery ));
                }
                this.pageTaskId = manager.submitTask(new RetrieveAdminOnHoldTask(activity, this.pageToken, searchBy), this);
                break;
            // Any other type submits nothing and leaves pageTaskId unchanged.
            default:
                break;
        }
    }

    private class ActionTaskCallback implements TaskCallback<Void, Set<String>> {
        @Override
        public void onTaskFinished(int result_code, Set<String> list) {
            // Cleared first so a later cancel does not target a finished task.
            taskId = null;
            if(listener != null) {
                listener.onIdsDeleted(result_code, list);
                // The toast is shown only with a listener set and result code 0; failures report
                // ids without a toast.
                if (result_code == 0) {
                    if(activity != null && toast != null) {
                        toast.show();
                    }
                }
            }
        }

        @Override
        public void onTaskInProgress(Void aVoid) {
        }
    }
}
