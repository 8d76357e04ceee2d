/*
 * onCreateView takes the list's batch result, binds the header from it and starts the info fetch.
 * MessageInfoCallback passes the fetched info to showMessageInfo, which builds the body WebView
 * and one row per attachment. Toolbar items open DebouncedPopupMenu popups, and each pick goes
 * through onItemSelected to release, reject, report or forward. The inherited messageDetail and
 * messageId fields are shared by all of these steps. The binding and the two task ids tie
 * everything to the view's lifetime, and onDestroyView clears them.
 */
package com.ixreto.msa.v3.application.presentation.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import com.ixreto.R;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.email.fragments.EmailFullViewFragment;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.app.api.message.onhold.AdminOnHoldGetMessageInfoApiTask;
import com.ixreto.app.api.message.onhold.AdminOnHoldRejectApiCallTask;
import com.ixreto.app.api.message.onhold.AdminOnHoldReleaseTask;
import com.ixreto.app.api.message.onhold.AdminOnHoldReportMessageTask;
import com.ixreto.app.api.message.onhold.DownloadAdminOnHoldAttachmentTask;
import com.ixreto.compose.action.MailActionTypes;
import com.ixreto.databinding.MessageDetailBindingBase;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.BatchResultHolder;
import com.ixreto.msa.v3.application.presentation.extras.PendingMessageDetail;
import com.ixreto.msa.v3.application.presentation.extras.ReviewAction;
import com.ixreto.msa.v3.application.presentation.extras.ThreatCategory;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailComposerActivityV2;
import com.ixreto.msa.v3.application.presentation.views.activities.OnHoldEmailDetailActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.DebouncedPopupMenu;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldGetInfoResponseData;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAttachment;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONMessageInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Full view of one message of the admin held queue. The header comes from the list entry; the body
 * and attachments are fetched with AdminOnHoldGetMessageInfoApiTask. Release, reject, report and
 * forward go through the admin message-finder tasks.
 */
public class AdminOnHoldFullViewFragment extends EmailFullViewFragment implements DebouncedPopupMenu.OnMenuItemClickListener {

    /**
     * Null before onCreateView and after onDestroyView. MessageInfoCallback and setLoadingVisible
     * check it, so results that arrive late do not touch released views.
     */
    private MessageDetailBindingBase binding;
    /**
     * TaskManager id of the pending info fetch. MessageInfoCallback clears it when the fetch
     * finishes, and onDestroyView clears it when the view goes.
     */
    private String infoTaskId;
    /**
     * Set only by release and reject, and cleared by ActionCallback or onDestroyView.
     */
    private String actionTaskId;
    /**
     * Built when a release or reject starts, with text chosen by the action, and shown only if
     * ActionCallback sees success.
     */
    private Toast toast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment would not get onOptionsItemSelected for the release, reject
        // and options toolbar items.
        setHasOptionsMenu(true);
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_admin_onhold_detail, container, false);
        // rootView is the inherited field that the parent class works with.
        rootView = binding.getRoot();

        // The held message comes from the batch result of the list, as for the other detail views.
        Pair<Integer, List<FetchMessageBatchResponse>> result = BatchResultHolder.consumeResult();
        // first is an index into second. For example, index 2 with a two-entry list fails the
        // bounds check, and messageDetail and messageId keep the values they already had.
        if (result != null && result.first != null && result.second != null
                && result.first >= 0 && result.first < result.second.size()) {
            FetchMessageBatchResponse fetched = result.second.get(result.first);
            if (fetched != null) {
                messageDetail = fetched.getMessage();
                messageId = fetched.getId();
            }
        }
        // Bound even when still null, so the layout shows an empty header instead of failing.
        binding.setMessageDetail(messageDetail);
        // loadingLayout covers actions and downloads only. The info fetch uses loadView and
        // titleProgressBar instead.
        binding.loadingLayout.setVisibility(View.GONE);
        // Tapping the content area refetches, which is the retry path when showMessageInfo found
        // no info.
        binding.showContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMessageInfo();
            }
        });
        loadMessageInfo();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (infoTaskId != null) {
            TaskManager.getInstance().cancelTask(infoTaskId);
            infoTaskId = null;
        }
        if (actionTaskId != null) {
            TaskManager.getInstance().cancelTask(actionTaskId);
            actionTaskId = null;
        }
        binding = null;
        super.onDestroyView();
    }

    /**
     * Returns without doing anything if there is no view or no message id, so a retry tap before
     * any data came does nothing. Otherwise it swaps the default view for the loading indicators
     * and leaves the rest to MessageInfoCallback.
     */
    private void loadMessageInfo() {
        if (binding == null || messageId == null || messageId.isEmpty()) {
            return;
        }
        binding.defaultContentView.setVisibility(View.GONE);
        binding.loadView.setVisibility(View.VISIBLE);
        binding.titleProgressBar.setVisibility(View.VISIBLE);
        // Each call overwrites infoTaskId, so onDestroyView cancels only the most recent fetch.
        infoTaskId = TaskManager.getInstance().submitTask(new AdminOnHoldGetMessageInfoApiTask(getActivity(), messageId), new MessageInfoCallback());
    }

    /**
     * Called only after MessageInfoCallback has checked that binding is non-null. Both loading
     * indicators are hidden on every outcome.
     */
    private void showMessageInfo(JSONMessageInfo info) {
        binding.loadView.setVisibility(View.GONE);
        binding.titleProgressBar.setVisibility(View.GONE);
        if (info == null) {
            // Without content the user may try again.
            binding.defaultContentView.setVisibility(View.VISIBLE);
            binding.noContentPermissionView.setVisibility(View.VISIBLE);
            return;
        }
        binding.defaultContentView.setVisibility(View.GONE);

        // A new WebView every time. Removing the old views first means a retry replaces the body
        // instead of adding a second one.
        WebView webView = new WebView(getActivity());
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        binding.parentWebView.removeAllViews();
        binding.parentWebView.addView(webView);
        // HTML is preferred. Plain text is escaped with htmlEncode, so "<b>" shows as written
        // rather than as markup, and a null text body gives an empty page.
        if (info.getHtmlBody() != null && info.getHtmlBody().length() > 0) {
            webView.loadDataWithBaseURL(null, info.getHtmlBody(), "text/html", "utf-8", null);
        } else {
            webView.loadDataWithBaseURL(null, info.getTextBody() == null ? "" : android.text.TextUtils.htmlEncode(info.getTextBody()), "text/html", "utf-8", null);
        }

        // Cleared first so a second successful load does not list each attachment twice.
        binding.attachmentLayout.removeAllViews();
        List<JSONAttachment> attachments = info.getAttachments();
        // A null list and an empty list both hide the attachment row and its separator.
        boolean hasAttachments = attachments != null && !attachments.isEmpty();
        binding.attachRow.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
        binding.attachmentSeparator.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
        if (hasAttachments) {
            // The loop variable is final, so each row's click handler keeps its own attachment.
            for (final JSONAttachment attachment : attachments) {
                TextView row = new TextView(getActivity());
                row.setText(attachment.getFileName());
                // setPadding takes pixels, so this is 8 pixels on every side whatever the screen
                // density.
                row.setPadding(8, 8, 8, 8);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadHeldAttachment(attachment);
                    }
                });
                binding.attachmentLayout.addView(row);
            }
        }
    }

    /**
     * Returns early once the fragment is detached or its activity is finishing. Otherwise it
     * copies the held attachment's six fields into the AttachmentResponse the download task takes,
     * and shows the file when the task succeeds.
     */
    private void downloadHeldAttachment(JSONAttachment heldAttachment) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }
        final AttachmentResponse attachment = new AttachmentResponse();
        attachment.setId(heldAttachment.getId());
        attachment.setFileName(heldAttachment.getFileName());
        attachment.setContentType(heldAttachment.getContentType());
        attachment.setSize(heldAttachment.getSize());
        attachment.setMd5(heldAttachment.getMd5());
        attachment.setSHA256(heldAttachment.getSha256());
        // The file goes under a "held" folder below the app cache directory.
        String folder = activity.getCacheDir().getAbsolutePath() + "/held";
        setLoadingVisible(true);
        TaskManager.getInstance().submitTask(new DownloadAdminOnHoldAttachmentTask(activity, attachment, folder, heldAttachment.getFileName()),
                new TaskCallback<Void, Pair<String, Pair<String, Uri>>>() {
                    @Override
                    public void onTaskFinished(int result, Pair<String, Pair<String, Uri>> downloaded) {
                        setLoadingVisible(false);
                        // The file opens only if handleActionResult accepts the result and both
                        // pair levels are present. The inner second value is the Uri passed to
                        // viewFile.
                        if (handleActionResult(result) && downloaded != null && downloaded.second != null) {
                            viewFile(attachment.getContentType(), downloaded.second.second);
                        }
                    }

                    @Override
                    public void onTaskInProgress(Void value) {
                    }
                });
    }

    /**
     * Null-safe, because download, report and action callbacks can arrive after onDestroyView has
     * released the binding.
     */
    @Override
    public void setLoadingVisible(boolean visible) {
        if (binding != null) {
            binding.loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The detail activity enables the admin actions by the HELD_EDIT permission.
    }

    /**
     * Each of the three toolbar items opens its own popup anchored at that item's view. Other
     * items go to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_onHold_release) {
            showActionPopup(R.id.action_onHold_release, R.menu.onhold_release_popup);
            return true;
        }
        if (itemId == R.id.action_onHold_reject) {
            showActionPopup(R.id.action_onHold_reject, R.menu.onhold_reject_popup);
            return true;
        }
        if (itemId == R.id.action_options) {
            showActionPopup(R.id.action_options, R.menu.admin_onhold_more_popup);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the anchor in the activity by the menu item id. If there is no such view, or no
     * message is loaded, no popup appears.
     */
    private void showActionPopup(int anchorId, int menuId) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || !isAdded() || messageDetail == null) {
            return;
        }
        View anchor = activity.findViewById(anchorId);
        if (anchor == null) {
            return;
        }
        DebouncedPopupMenu popup = new DebouncedPopupMenu(activity, anchor, menuId, this);
        // Titles and enabled states are set after showMenu, on the menu the popup already holds.
        popup.showMenu();
        // Looked up on every popup. Without HELD_EDIT all three entries of the release or reject
        // popup are disabled, while the options popup keeps the states its menu resource gives.
        boolean canEdit = AuthRegistry.getInstance().isAllowed("HELD_EDIT");
        if (menuId == R.menu.onhold_release_popup) {
            popup.getMenu().findItem(R.id.msa_id_on_hold_release_1).setTitle(R.string.admin_held_release);
            popup.getMenu().findItem(R.id.msa_id_on_hold_release_2).setTitle(R.string.admin_held_release_sandbox);
            popup.getMenu().findItem(R.id.msa_id_on_hold_release_3).setTitle(R.string.admin_held_permit_recipient);
            popup.setItemEnabled(R.id.msa_id_on_hold_release_1, canEdit);
            popup.setItemEnabled(R.id.msa_id_on_hold_release_2, canEdit);
            popup.setItemEnabled(R.id.msa_id_on_hold_release_3, canEdit);
        } else if (menuId == R.menu.onhold_reject_popup) {
            popup.getMenu().findItem(R.id.msa_id_on_hold_reject_1).setTitle(R.string.admin_held_reject);
            popup.getMenu().findItem(R.id.msa_id_on_hold_reject_2).setTitle(R.string.admin_held_reject_notify_sender);
            popup.getMenu().findItem(R.id.msa_id_on_hold_reject_3).setTitle(R.string.admin_held_block_recipient);
            popup.setItemEnabled(R.id.msa_id_on_hold_reject_1, canEdit);
            popup.setItemEnabled(R.id.msa_id_on_hold_reject_2, canEdit);
            popup.setItemEnabled(R.id.msa_id_on_hold_reject_3, canEdit);
        }
    }

    /**
     * Maps each popup item to one action and returns true for it. Ids it does not know return
     * false.
     */
    @Override
    public boolean onItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.msa_id_on_hold_release_1) {
            release(ReviewAction.ERelease);
        } else if (itemId == R.id.msa_id_on_hold_release_2) {
            release(ReviewAction.EReleaseSandbox);
        } else if (itemId == R.id.msa_id_on_hold_release_3) {
            release(ReviewAction.EPermitRecipient);
        } else if (itemId == R.id.msa_id_on_hold_reject_1) {
            reject(ReviewAction.EReject);
        } else if (itemId == R.id.msa_id_on_hold_reject_2) {
            reject(ReviewAction.ERejectNotify);
        } else if (itemId == R.id.msa_id_on_hold_reject_3) {
            reject(ReviewAction.EBlockForRecipient);
        } else if (itemId == R.id.msa_id_admin_held_report_spam) {
            // Each category has its own confirmation string. For malware it is
            // admin_held_report_malware.
            report(ThreatCategory.ESpam, R.string.uem_spam_reported);
        } else if (itemId == R.id.msa_id_admin_held_report_phishing) {
            report(ThreatCategory.EPhishing, R.string.uem_phishing_reported);
        } else if (itemId == R.id.msa_id_admin_held_report_malware) {
            report(ThreatCategory.EMalware, R.string.admin_held_report_malware);
        } else if (itemId == R.id.msa_id_admin_held_forward) {
            forwardHeldMessage();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns a new set with at most one id. An empty set makes release and reject stop early.
     */
    private Set<String> currentIds() {
        Set<String> ids = new HashSet<>();
        if (messageId != null && !messageId.isEmpty()) {
            ids.add(messageId);
        }
        return ids;
    }

    /**
     * Takes the same route as reject but uses the release task. The confirmation toast is built
     * now and shown only on success by ActionCallback.
     */
    private void release(ReviewAction action) {
        Activity activity = getActivity();
        if (activity == null || currentIds().isEmpty()) {
            return;
        }
        // Permitting the recipient has its own confirmation text; both plain release variants
        // share uem_on_hold_released.
        toast = Toast.makeText(activity, action == ReviewAction.EPermitRecipient ? R.string.uem_on_hold_sender_permitted : R.string.uem_on_hold_released, Toast.LENGTH_SHORT);
        setLoadingVisible(true);
        actionTaskId = TaskManager.getInstance().submitTask(new AdminOnHoldReleaseTask(activity, currentIds(), action), new ActionCallback());
    }

    /**
     * Mirrors release. EBlockForRecipient gets the sender-blocked text, and both other reject
     * variants get uem_on_hold_rejected.
     */
    private void reject(ReviewAction action) {
        Activity activity = getActivity();
        if (activity == null || currentIds().isEmpty()) {
            return;
        }
        toast = Toast.makeText(activity, action == ReviewAction.EBlockForRecipient ? R.string.uem_on_hold_sender_blocked : R.string.uem_on_hold_rejected, Toast.LENGTH_SHORT);
        setLoadingVisible(true);
        actionTaskId = TaskManager.getInstance().submitTask(new AdminOnHoldRejectApiCallTask(activity, currentIds(), action), new ActionCallback());
    }

    /**
     * The report task takes the single message id rather than an id set. On success it only shows
     * a toast: the list is not refreshed and the detail stays open.
     */
    private void report(ThreatCategory category, final int reportedText) {
        Activity activity = getActivity();
        if (activity == null || messageId == null || messageId.isEmpty()) {
            return;
        }
        setLoadingVisible(true);
        TaskManager.getInstance().submitTask(new AdminOnHoldReportMessageTask(activity, messageId, category), new TaskCallback<Void, Void>() {
            @Override
            public void onTaskFinished(int result, Void value) {
                setLoadingVisible(false);
                // The activity is fetched again after the task, because the fragment may have been
                // detached in the meantime.
                Activity current = getActivity();
                if (handleActionResult(result) && current != null) {
                    Toast.makeText(current, reportedText, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTaskInProgress(Void value) {
            }
        });
    }

    /**
     * Hands the held message to the composer, which forwards it with SendAdminOnHoldMessageTask.
     */
    private void forwardHeldMessage() {
        // The detail goes to the composer through PendingMessageDetail instead of the intent. The
        // bundle carries the FORWARD_HELD value as both message type and toolbar title, under the
        // same "emailDetailBundleData" key.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || !isAdded() || messageDetail == null) {
            return;
        }
        PendingMessageDetail.setMessageDetail(messageDetail);
        Bundle bundle = new Bundle();
        bundle.putString("messageType", MailActionTypes.ActionType.FORWARD_HELD.getValue());
        bundle.putString("composerToolbarTitle", MailActionTypes.ActionType.FORWARD_HELD.getValue());
        Intent intent = new Intent(activity, EmailComposerActivityV2.class);
        intent.putExtra("emailDetailBundleData", bundle);
        startActivity(intent);
    }

    /**
     * Clears infoTaskId first, because the task is finished. With no binding it drops the result.
     * A failed result or missing recipient info leaves info null, and showMessageInfo then shows
     * the retry state.
     */
    private class MessageInfoCallback implements TaskCallback<Void, JSONAdminOnHoldGetInfoResponseData> {
        @Override
        public void onTaskFinished(int result, JSONAdminOnHoldGetInfoResponseData data) {
            infoTaskId = null;
            if (binding == null) {
                return;
            }
            JSONMessageInfo info = null;
            if (handleActionResult(result) && data != null && data.getRecipientInfo() != null) {
                info = data.getRecipientInfo().getMessageInfo();
            }
            showMessageInfo(info);
        }

        @Override
        public void onTaskInProgress(Void value) {
        }
    }

    /**
     * On success the message leaves the held queue: a tablet refreshes its list, a phone closes the
     * detail with the handled id.
     */
    private class ActionCallback implements TaskCallback<Void, Set<String>> {
        /**
         * The ids come from the task result, not from currentIds. Any host other than the two
         * activity types checked here only shows the toast.
         */
        @Override
        public void onTaskFinished(int result, Set<String> ids) {
            actionTaskId = null;
            setLoadingVisible(false);
            Activity activity = getActivity();
            if (handleActionResult(result)) {
                if (toast != null) {
                    toast.show();
                }
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).refreshOnHoldList(ids);
                } else if (activity instanceof OnHoldEmailDetailActivity) {
                    ((OnHoldEmailDetailActivity) activity).finishWithSelection(ids);
                }
            }
        }

        @Override
        public void onTaskInProgress(Void value) {
        }
    }
}
