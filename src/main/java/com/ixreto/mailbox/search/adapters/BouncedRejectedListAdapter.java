/*
 * Shows bounced or rejected message responses in a RecyclerView, reusing EmailListAdapter's row
 * and progress view holders. Each non-null response is a row whose view type equals displayMode,
 * and a null entry is the loading footer with type 0. With the default displayMode of 0, rows
 * would get footer holders, and any mode other than 0, 1 or 2 makes onCreateViewHolder throw, so
 * setDisplayMode belongs before the list is shown. setResponses swaps the list and rebinds
 * everything, and the footer methods append or drop the list's trailing entry.
 */
package com.ixreto.mailbox.search.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;
import com.ixreto.core.common.util.date.DateUtils;
import com.ixreto.msa.v3.application.gui.view.util.adapter.SelectableAdapter;

import java.util.List;

public class BouncedRejectedListAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    /**
     * The list given to setResponses, kept by reference, so the footer's null entry is added to
     * and removed from the caller's own list.
     */
    private List<MessageBouncedRejectedResponse> responses;

    /**
     * Mode 1 puts the subject in the subject view and mode 2 the rejection description; also the
     * view type of every non-null row.
     */
    private int displayMode;

    /**
     * Skips the footer entry and holders of other classes; the selection state kept by
     * SelectableAdapter picks the background color, and summary, attachment and security views are
     * hidden for every row.
     */
    private void bindBouncedItem(RecyclerView.ViewHolder aHolder, int aPosition) {
        MessageBouncedRejectedResponse resp = responses.get(aPosition);
        if (resp != null && aHolder instanceof EmailListAdapter.EmailViewHolder) {
            EmailListAdapter.EmailViewHolder holder = (EmailListAdapter.EmailViewHolder)aHolder;

            int def = holder.itemView.getResources().getColor(R.color.recyclerview_item_def);
            int checked = holder.itemView.getResources().getColor(R.color.recyclerview_item_checked);
            holder.getFrontView().setBackgroundColor(isSelected(aPosition) ? checked : def);

            // Mode 1 falls back to the no-subject string when the subject is null or empty; mode 2
            // writes the description unchanged.
            if (1 == displayMode) {
                String subject = resp.getSubject();
                if (subject == null || subject.length() <= 0) {
                    subject = holder.itemView.getResources().getString(R.string.uem_email_no_subject);
                }
                holder.subjectView.setText(subject);
            } else if (2 == displayMode) {
                holder.subjectView.setText(resp.getRejectionDescription());
            }

            String date = DateUtils.formatRelativeString(holder.itemView.getContext(),resp.getCreationDate(), DateUtils.DateDisplayMode.ETodayAsHourOthersRelativeDatesByName, false);
            holder.dateView.setText(date);

            holder.summaryView.setVisibility(View.GONE);
            holder.attachmentIcon.setVisibility(View.GONE);
            holder.securityIcon.setVisibility(View.GONE);
            holder.fromView.setText(resp.getFromAddress());
        }

    }

    private void bindProgressItem(RecyclerView.ViewHolder aHolder) {
        if (aHolder instanceof EmailListAdapter.ProgressViewHolder) {
            ((EmailListAdapter.ProgressViewHolder)aHolder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * An empty or null list gets no footer. Example: 4 responses become 5 entries and position 4
     * is announced as inserted.
     */
    public void showLoadingFooter() {
        if (getItemCount() > 0) {
            responses.add(null);
            notifyItemInserted(getItemCount()-1);
        }
    }

    public RecyclerView.ViewHolder createBouncedViewHolder(ViewGroup parent) {
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_email_item, parent, false);
        return new EmailListAdapter.EmailViewHolder(v1);
    }

    public RecyclerView.ViewHolder createProgressViewHolder(ViewGroup parent) {
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_progressbar_item, parent, false);
        return new EmailListAdapter.ProgressViewHolder(v1);
    }

    /**
     * Removes the last entry, expected to be the footer from showLoadingFooter; the new count
     * equals the old last index, so 5 entries become 4 and position 4 is reported removed.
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
     * Returns a position derived from getSinglePosition(): that value when the list grew, -1 when
     * it did not grow but is still longer than it, otherwise 0. Example with single position 3 and
     * old size 10: new size 12 gives 3, new size 8 gives -1, new size 3 gives 0.
     */
    public int setResponses(List<MessageBouncedRejectedResponse> responses) {
        List<MessageBouncedRejectedResponse> oldResponses = this.responses;
        this.responses = responses;
        int oldSize = oldResponses == null ? 0 : oldResponses.size();
        int newSize = responses == null ? 0 : responses.size();

        int newSingleItemPosition = 0;
        if (newSize > oldSize) {
            newSingleItemPosition = getSinglePosition();
        }
        else if (newSize > getSinglePosition()) {
            newSingleItemPosition = -1;
        }

        notifyDataSetChanged();
        return newSingleItemPosition;
    }

    @Override
    public int getItemCount() {
        return responses == null ? 0 : responses.size();
    }

    @Override
    public int getItemViewType(int aPosition) {
        return responses.get(aPosition) != null ? displayMode : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder aHolder, int aPosition) {
        switch (getItemViewType(aPosition)) {
            case 1:
            case 2:
                bindBouncedItem(aHolder, aPosition);
                break;
            default:
                bindProgressItem(aHolder);
                break;
        }
    }

    /**
     * Both row modes share the email item layout; 0 is the footer.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup aParent, int aType) {
        switch (aType){

            case 1:
            case 2:
                return createBouncedViewHolder(aParent);
            case 0:
                return createProgressViewHolder(aParent);
            default:
                throw new IllegalStateException("BouncedRejectedListAdapter.onCreateViewHolder.aType "+aType+" is unknown");
        }
    }
}
