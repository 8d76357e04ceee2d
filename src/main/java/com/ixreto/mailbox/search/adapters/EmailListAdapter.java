/*
 * Shows message search results in a RecyclerView, one swipeable row per FetchMessageBatchResponse
 * plus an optional progress footer stored as a trailing null entry. The single displayMode value
 * becomes the view type of every non-null row and picks the holder class with its background,
 * whether recipients replace the sender, and whether the secure icon can show. setResponses
 * compares the new list and selected ids with the previous ones position by position and sends
 * targeted change notifications. collectSelection turns SelectableAdapter's selected positions
 * back into message ids and sender addresses.
 */
package com.ixreto.mailbox.search.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.android.uem2.application.utils.EmailValidator;
import com.ixreto.core.common.util.date.DateUtils;
import com.ixreto.msa.v3.application.gui.view.util.adapter.SelectableAdapter;
import com.ixreto.msa.v3.application.presentation.views.custom.SwipeTouchListener;

import java.util.List;
import java.util.Set;

public class EmailListAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference from setResponses; a null entry is the loading footer, which the footer
     * methods add to and remove from this same list.
     */
    private List<FetchMessageBatchResponse> responses;

    /**
     * Ids selected as of the last setResponses call, compared with the next call's ids to decide
     * which rows to rebind.
     */
    private Set<String> selectedIds;

    /**
     * View type of every non-null row: 1, 3 and 4 use the default holder, 2 the on-hold holder and
     * 5 the on-hold-admin holder; 3 shows recipients instead of the sender, and 3 and 4 allow the
     * secure icon.
     */
    private int displayMode;

    /**
     * The most recently created footer holder, the only one isLoadingShown consults.
     */
    private ProgressViewHolder progressHolder;

    public EmailListAdapter() {
    }

    /**
     * Does nothing for the footer entry, other holder classes or a response without a message;
     * getSummary relies on the message being present, which the msg check guarantees.
     */
    private void bindEmailItem(RecyclerView.ViewHolder aHolder, int aPosition) {
        FetchMessageBatchResponse resp = responses.get(aPosition);
        if (resp != null && aHolder instanceof EmailViewHolder) {
            EmailViewHolder holder = (EmailViewHolder)aHolder;
            MessageDetailResponse msg = resp.getMessage();
            if (msg != null) {
                int def = holder.itemView.getResources().getColor(R.color.recyclerview_item_def);
                int checked = holder.itemView.getResources().getColor(R.color.recyclerview_item_checked);
                holder.getFrontView().setBackgroundColor(isSelected(aPosition) ? checked : def);

                String subject = msg.getSubject();
                if (subject == null || subject.length() <= 0) {
                    subject = holder.itemView.getResources().getString(R.string.uem_email_no_subject);
                }
                holder.subjectView.setText(subject);

                String date = DateUtils.formatRelativeString(holder.itemView.getContext(), msg.getDateReceived(), DateUtils.DateDisplayMode.ETodayAsHourOthersRelativeDatesByName, false);
                holder.dateView.setText(date);

                String summary = getSummary(holder.itemView.getContext(), resp);
                holder.summaryView.setText(summary);


                // Mode 5 adds a recipient line, dims the subject and replaces the body preview
                // with the message's reason.
                if (5 == getItemViewType(aPosition)) {
                    String toText = holder.itemView.getResources().getString(R.string.bounced_rejected_to) + " " + msg.getToListString();
                    holder.subjectView.setTextColor(holder.itemView.getResources().getColor(R.color.recyclerview_item_text_desc));
                    holder.toView.setVisibility(View.VISIBLE);
                    holder.toView.setText(toText);
                    holder.summaryView.setText(msg.getReason());
                }

                //Set From address
                String fromText = formatSender(holder.itemView.getContext(), msg.getHeaderFromAddress());
                // Mode 3 lists recipients, falling back to Cc when To is empty.
                if (3 == displayMode) {
                    fromText = getRecipientsText(holder.itemView.getContext(), msg);
                }
                holder.fromView.setText(fromText);

                //Set secure lock icon as invisible if necessary
                if (3 == displayMode || 4 == displayMode) {
                    if (isCcmMessage(msg) && (msg.getAllowedActions().isCanExtend() || msg.getAllowedActions().isCanRecall() || (msg.getUserStatus() != null && msg.getUserStatus().isRecalled()) || (msg.getUserStatus() != null && msg.getUserStatus().isExpired()))) {
                        holder.securityIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.securityIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.securityIcon.setVisibility(View.GONE);
                }

                // Recalled takes precedence over expired; clearing the filter otherwise keeps a
                // recycled holder from showing the previous row's tint.
                if(msg.getUserStatus() != null && msg.getUserStatus().isRecalled() ) {
                    holder.securityIcon.setColorFilter(holder.itemView.getResources().getColor(R.color.recalled_brown));
                } else if(msg.getUserStatus() != null && msg.getUserStatus().isExpired() ) {
                    holder.securityIcon.setColorFilter(holder.itemView.getResources().getColor(R.color.expired_red));
                } else {
                    holder.securityIcon.setColorFilter(null);

                }

                //Set attachment icon as invisible if necessary
                if (!hasAttachments(msg)) {
                    holder.attachmentIcon.setVisibility(View.GONE);
                } else {
                    holder.attachmentIcon.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    private void bindProgressItem(RecyclerView.ViewHolder aHolder) {
        if (aHolder instanceof ProgressViewHolder) {
            ((ProgressViewHolder)aHolder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * An empty or null list gets no footer; with 4 entries the null goes to position 4, which is
     * announced as inserted.
     */
    public void showLoadingFooter() {
        if (getItemCount() > 0) {
            responses.add(null);
            notifyItemInserted(getItemCount()-1);
        }
    }

    /**
     * Adds into the caller's sets, so duplicate ids or senders collapse; selected positions
     * outside the list, footer entries and null or empty ids and addresses are skipped.
     */
    public void collectSelection(Set<String> ids,Set<String> senders) {
        if (responses == null || responses.isEmpty()) {
            return;
        }

        int[] positions = getSelectedPositions();
        if (positions != null) {
            for (int index = 0; index < positions.length; index++) {

                int pos = positions[index];
                //Ignore positions that are out of bounds
                if (pos < 0 || pos >= responses.size())
                    continue;

                FetchMessageBatchResponse response = responses.get(positions[index]);
                if (response != null) {
                    String messageId = response.getId();
                    if (messageId != null && !messageId.isEmpty()) {
                        ids.add(messageId);
                    }

                    MessageDetailResponse detail = response.getMessage();
                    if (detail != null) {
                        String from = detail.getBestFromEmailAddressString();
                        if (from != null && !from.isEmpty()) {
                            senders.add(from);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the unknown string when the address is null or has neither name nor email; a name
     * goes through EmailValidator.formatAddress with the email, otherwise the bare email is
     * returned.
     */
    public static String formatSender(Context aCtx, AddressResponse aAddr) {
        if (aAddr == null ||
                ((aAddr.getDisplayableName() == null || aAddr.getDisplayableName().length() == 0) && (aAddr.getEmailAddress() == null || aAddr.getEmailAddress().length() == 0))) {
            return aCtx.getString(R.string.uem_unknown);
        }
        String fromText = "";
        if (aAddr.getDisplayableName() != null && aAddr.getDisplayableName().length() != 0) {
            fromText = EmailValidator.formatAddress(aAddr.getDisplayableName(), aAddr.getEmailAddress());
        } else {
            fromText = aAddr.getEmailAddress();
        }
        return fromText;
    }

    /**
     * Replaces each CRLF pair with a space (lone line breaks stay) and then keeps at most 100
     * characters, so a 150-character body yields its first 100; null or empty text gives the
     * no-content string.
     */
    protected static String truncatePreview(Context aCtx, String aText) {
        if (aText == null || aText.length() == 0) {
            return aCtx.getString(R.string.uem_email_no_content);
        }
        String preview = aText.replace("\r\n", " ");
        if (preview.length() > 100) {
            preview = preview.substring(0, 100);
        }
        return preview;
    }

    /**
     * A non-empty exception text means the body could not be fetched, so the placeholder replaces
     * the preview; the preview path requires getMessage() to be non-null.
     */
    public static String getSummary(Context aCtx, FetchMessageBatchResponse aMsg) {
        return aMsg.getException() != null && aMsg.getException().length() > 0 ? aCtx.getString(R.string.uem_email_content_not_available) : truncatePreview(aCtx, aMsg.getMessage().getMessageBodyPreview());
    }

    /**
     * Either a non-empty attachment list or the message's own has-attachments flag is enough.
     */
    protected static boolean hasAttachments(MessageDetailResponse aMsg) {
        return (aMsg.getAttachments() != null && aMsg.getAttachments().size() != 0) || aMsg.getHasAttachments();
    }

    protected static boolean isCcmMessage(MessageDetailResponse aMsg) {
        return aMsg.isCcm();
    }

    /**
     * Joins the To addresses with ", ", each formatted by formatSender; if To is empty the Cc list
     * is used, and if that is empty too the unknown string is returned. Example: To empty, Cc [a,
     * b] gives "a, b".
     */
    public String getRecipientsText(Context aCtx, MessageDetailResponse aMsg) {
        List<AddressResponse> addrList = aMsg.getTo();
        if (addrList.isEmpty()) {
            addrList = aMsg.getCc();
        }
        String recipientsText = "";
        for (int i = 0; i < addrList.size(); i++) {
            String recStr = formatSender(aCtx, addrList.get(i));
            if (i == 0) {
                recipientsText += recStr;
            } else {
                recipientsText += ", " + recStr;
            }
        }
        if (addrList.isEmpty()) {
            recipientsText = aCtx.getString(R.string.uem_unknown);
        }

        return recipientsText;
    }

    /**
     * The subclasses pick which of the three background containers in the shared layout is shown
     * through the id getters and setupBackground. bindViews runs from this constructor, so the
     * overrides run before any subclass constructor body and may only return constants.
     */
    public static class EmailViewHolder extends SwipeTouchListener.SwipeViewHolder {

        protected LinearLayout foregroundLayout;
        protected FrameLayout backgroundLayout;
        private LinearLayout leftBackgroundLayout;
        private LinearLayout rightBackgroundLayout;

        public TextView fromView;
        public TextView subjectView;
        public TextView toView;
        public TextView summaryView;
        public TextView dateView;
        public ImageView securityIcon;
        public ImageView attachmentIcon;

        public EmailViewHolder(View v) {
            super(v);
            bindViews();
        }

        private void bindViews() {
            foregroundLayout = (LinearLayout)itemView.findViewById(R.id.mainAdapterForegroundLL);
            backgroundLayout = (FrameLayout) itemView.findViewById(getContainerId());
            leftBackgroundLayout = (LinearLayout)itemView.findViewById(getLeftBackgroundId());
            rightBackgroundLayout = (LinearLayout)itemView.findViewById(getRightBackgroundId());
            fromView = (TextView)itemView.findViewById(R.id.emailAdapterFromTV);
            subjectView = (TextView)itemView.findViewById(R.id.emailAdapterSubjectTV);
            toView = (TextView)itemView.findViewById(R.id.emailAdapterToView);
            summaryView = (TextView)itemView.findViewById(R.id.emailAdapterSummaryTV);
            dateView = (TextView)itemView.findViewById(R.id.emailAdapterDateTV);
            securityIcon = (ImageView)itemView.findViewById(R.id.emailAdapterSecurelockIV);
            attachmentIcon = (ImageView)itemView.findViewById(R.id.emailAdapterAttachmentIV);

            setupBackground(itemView);
        }

        @Override
        protected View getLeftRevealView() {
            return leftBackgroundLayout;
        }

        @Override
        protected View getRightRevealView() {
            return rightBackgroundLayout;
        }

        @Override
        public View getFrontView() {
            return foregroundLayout;
        }

        /**
         * Shows the chosen container and hides the other two so only one swipe background is
         * visible.
         */
        protected void setupBackground(View aView) {
            backgroundLayout.setVisibility(View.VISIBLE);
            aView.findViewById(R.id.mainAdapterBackgroundOnHoldLL).setVisibility(View.GONE);
            aView.findViewById(R.id.mainAdapterBackgroundOnHoldAdminLL).setVisibility(View.GONE);
        }

        protected int getLeftBackgroundId() {
            return R.id.mainAdapterBackgroundLeft;
        }

        protected int getRightBackgroundId() {
            return R.id.mainAdapterBackgroundRight;
        }

        protected int getContainerId() {
            return R.id.mainAdapterBackgroundDefLL;
        }
    }

    /**
     * Same row, but revealed through the on-hold background container and its left and right
     * views.
     */
    public static class OnHoldViewHolder extends EmailViewHolder {

        private OnHoldViewHolder(View v) {
            super(v);
        }

        @Override
        protected int getLeftBackgroundId() {
            return R.id.onHoldAdapterBackgroundLeft;
        }

        @Override
        protected int getRightBackgroundId() {
            return R.id.onHoldAdapterBackgroundRight;
        }

        @Override
        protected int getContainerId() {
            return R.id.mainAdapterBackgroundOnHoldLL;
        }

        @Override
        protected void setupBackground(View aView) {
            backgroundLayout.setVisibility(View.VISIBLE);
            aView.findViewById(R.id.mainAdapterBackgroundDefLL).setVisibility(View.GONE);
            aView.findViewById(R.id.mainAdapterBackgroundOnHoldAdminLL).setVisibility(View.GONE);
        }
    }

    /**
     * Row for mode 5, revealed through the on-hold-admin background container.
     */
    public static class OnHoldAdminViewHolder extends OnHoldViewHolder {

        private OnHoldAdminViewHolder(View v) {
            super(v);
        }

        @Override
        protected int getLeftBackgroundId() {
            return R.id.onHoldAdminAdapterBackgroundLeft;
        }

        @Override
        protected int getRightBackgroundId() {
            return R.id.onHoldAdminAdapterBackgroundRight;
        }

        @Override
        protected int getContainerId() {
            return R.id.mainAdapterBackgroundOnHoldAdminLL;
        }

        @Override
        protected void setupBackground(View aView) {
            backgroundLayout.setVisibility(View.VISIBLE);
            aView.findViewById(R.id.mainAdapterBackgroundDefLL).setVisibility(View.GONE);
            aView.findViewById(R.id.mainAdapterBackgroundOnHoldLL).setVisibility(View.GONE);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar)itemView.findViewById(R.id.progressBarItem);
        }

        /**
         * isShown is true only when the bar and all its ancestors are visible and attached to a
         * window.
         */
        public boolean isProgressShown() {
            if (progressBar != null) {
                return progressBar.isShown();
            }
            return false;
        }
    }

    /**
     * False before any footer holder has been created.
     */
    public boolean isLoadingShown() {
        if (progressHolder != null) {
            return progressHolder.isProgressShown();
        }

        return false;
    }

    @Override
    public int getItemCount() {
        return responses == null ? 0 : responses.size();
    }

    /**
     * Non-null entries take displayMode as their type; the null footer is type 0.
     */
    @Override
    public int getItemViewType(int aPosition) {
        return responses.get(aPosition) != null ? displayMode : 0;
    }

    /**
     * All three row holders inflate the same layout and differ only in the background container
     * they reveal.
     */
    public RecyclerView.ViewHolder createOnHoldAdminViewHolder(ViewGroup parent) {
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_email_item, parent, false);
        return new OnHoldAdminViewHolder(v1);
    }

    public RecyclerView.ViewHolder createOnHoldViewHolder(ViewGroup parent) {
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_email_item, parent, false);
        return new OnHoldViewHolder(v1);
    }

    public RecyclerView.ViewHolder createEmailViewHolder(ViewGroup parent) {
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_email_item, parent, false);
        return new EmailViewHolder(v1);
    }

    public RecyclerView.ViewHolder createProgressViewHolder(ViewGroup parent) {
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_progressbar_item, parent, false);
        progressHolder = new ProgressViewHolder(v1);
        return progressHolder;
    }

    /**
     * Removes the last entry, expected to be the footer; the new count equals the old last index,
     * so 5 entries become 4 and position 4 is reported removed.
     */
    public void hideLoadingFooter() {
        if (getItemCount() > 0) {
            responses.remove(getItemCount()-1);
            notifyItemRemoved(getItemCount());
        }
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Returns -1 unless a later step overrides it. Where the id at a position is unchanged, the
     * row is rebound only if its selection state flipped. Where the id differs, the row is rebound
     * as shifted. The tail is reported as inserted or removed afterwards. Rows with the same id
     * and selection state get no notification.
     */
    public int setResponses(List<FetchMessageBatchResponse> responses,Set<String> selectedIds) {
        List<FetchMessageBatchResponse> oldList = this.responses;
        Set<String> oldSelectedIds = this.selectedIds;
        this.responses = responses;
        this.selectedIds = selectedIds;

        int len0 = oldList == null ? 0 : oldList.size();
        int len1 = responses == null ? 0 : responses.size();
        int minLen = Math.min(len0, len1);

        int newSingleItemPosition = -1;

        for (int index = 0; index < minLen; index++) {
            FetchMessageBatchResponse r0 = oldList != null ? oldList.get(index) : null;
            String id0 = r0 != null ? r0.getId() : null;
            FetchMessageBatchResponse r1 = responses != null ? responses.get(index) : null;
            String id1 = r1 != null ? r1.getId() : null;
            if (id1 != null && id1.equals(id0)) {
                boolean oldSelected = (oldSelectedIds != null && oldSelectedIds.contains(id0));
                if (oldSelected) {
                    boolean newSelected = (selectedIds != null && selectedIds.contains(id1));
                    if (!newSelected) {
                        notifyItemChanged(index);
                        // A deselected row at the single position reports that position.
                        if (index == getSinglePosition()) {
                            newSingleItemPosition = index;
                        }

                    }
                } else {
                    boolean newSelected = selectedIds != null && selectedIds.contains(id1);
                    if (newSelected) {
                        notifyItemChanged(index);
                    }
                }
            } else {
                //Different id, the items have shifted, index should be updated
                notifyItemChanged(index);
                // A different item now sits at the single position, so 0 is returned unless a
                // later step changes it.
                if (index == getSinglePosition()) {
                    newSingleItemPosition = 0;
                }
            }
        }

        // Equal lengths also take the else branch with a zero-count removal. Example: old 5, new 3
        // removes 2 items from position 3, and a single position of 4 is now out of range, so 0 is
        // returned.
        if (len1 > len0) {
            notifyItemRangeInserted(minLen, len1-len0);
        } else {
            notifyItemRangeRemoved(minLen, len0-len1);
            if (len1 <= getSinglePosition()) {
                newSingleItemPosition = 0;
            }
        }

        return newSingleItemPosition;
    }

    /**
     * Modes 2 and 5 differ from the others only in their holder class, so every row type shares
     * bindEmailItem.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder aHolder, int aPosition) {
        switch (getItemViewType(aPosition)) {
            case 1:
            case 3:
            case 4:
            case 2:
                //on hold
            case 5:
                bindEmailItem(aHolder, aPosition);
                break;
            default:
                bindProgressItem(aHolder);
                break;
        }
    }

    /**
     * Returns null for any type other than 0 to 5.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup aParent, int aType) {
        switch (aType){

            case 1:
            case 3:
            case 4:
                return createEmailViewHolder(aParent);
            case 2:
                return createOnHoldViewHolder(aParent);
            case 5:
                return createOnHoldAdminViewHolder(aParent);
            case 0:
                return createProgressViewHolder(aParent);
        }
        return null;
    }
}
