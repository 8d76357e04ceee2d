/*
 * Binds a list of managed sender responses to swipeable RecyclerView rows. Each row shows the
 * sender's from address and an icon chosen by management scope, and its front view is coloured by
 * the selection state held in SelectableAdapter. Each holder sends clicks to the adapter's
 * OnItemClickListener with the holder's adapter position. setItems swaps the list and reports
 * changes row by row by comparing ids rather than redrawing everything.
 */
package com.ixreto.msa.v3.application.gui.view.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreto.R;
import com.ixreto.pinlock.view.listener.ManagedSenderPresenter;
import com.ixreto.msa.v3.application.gui.view.util.adapter.SelectableAdapter;
import com.ixreto.msa.v3.application.presentation.views.custom.SwipeTouchListener;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;
import com.ixreto.msa.v3.common.json.sender.JSONManagedSenderResponse;

import java.util.List;

/**
 * Adapter that binds data to presentable UI widgets for each item.
 *
 */
public class ManagedSendersAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) while
     * a row is being removed or is not yet laid out.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    // region Classes
    public static class ManagedSenderViewHolder extends SwipeTouchListener.SwipeViewHolder implements View.OnClickListener {
        private TextView emailText;
        private ImageView iconImage;
        private LinearLayout foregroundLayout;
        private FrameLayout backgroundFrame;
        private LinearLayout backgroundLeftLayout;
        private LinearLayout backgroundRightLayout;

        private OnItemClickListener clickListener;

        /**
         * The listener is stored before bindViews, which registers this holder as the row's click
         * handler.
         */
        private ManagedSenderViewHolder(View itemView, OnItemClickListener listener){
            super(itemView);
            clickListener = listener;

            bindViews();
        }

        /**
         * The inflated layout must contain every id looked up here, because backgroundFrame and
         * foregroundLayout are used at once and a missing view would throw.
         */
        private void bindViews() {
            emailText = itemView.findViewById(R.id.managedSendersAdapterEmailTV);
            iconImage = itemView.findViewById(R.id.managedSendersAdapterIconIV);

            foregroundLayout = itemView.findViewById(R.id.managedSendersAdapterForegroundLL);
            backgroundFrame = itemView.findViewById(getBackgroundFrameId());
            backgroundLeftLayout = itemView.findViewById(getBackgroundLeftId());
            backgroundRightLayout = itemView.findViewById(getBackgroundRightId());

            itemView.setOnClickListener(this);
            backgroundFrame.setVisibility(View.VISIBLE);
            foregroundLayout.setVisibility(View.VISIBLE);
        }

        /**
         * These id getters are called from the constructor through bindViews, so an override in a
         * subclass runs before that subclass's own fields are initialised and must not depend on
         * them.
         */
        protected int getBackgroundLeftId(){
            return R.id.managedSendersAdapterBackgroundLeft;
        }
        protected int getBackgroundRightId(){
            return R.id.managedSendersAdapterBackgroundRight;
        }
        protected int getBackgroundFrameId(){
            return R.id.managedSendersAdapterBackgroundLL;
        }

        /**
         * Return the views found in bindViews; they are set by the time the constructor finishes.
         */
        @Override
        protected View getLeftRevealView() {
            return backgroundLeftLayout;
        }
        @Override
        protected View getRightRevealView() {
            return backgroundRightLayout;
        }
        @Override
        public View getFrontView() {
            return foregroundLayout;
        }

        /**
         * A null listener makes row clicks do nothing.
         */
        @Override
        public void onClick(View v) {
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }
    }
    // endregion Classes

    private List<JSONManagedSenderResponse> items;
    /**
     * Passed to every holder created in onCreateViewHolder.
     */
    private OnItemClickListener listener;
    private final int defaultColor;
    private final int checkedColor;

    ManagedSendersAdapter(Context context, OnItemClickListener listener) {
        super();

        setSelectionMode(3);

        this.listener = listener;

        // Both colours are resolved once here so that binding a row does no resource lookup.
        defaultColor = context.getResources().getColor(R.color.recyclerview_item_def);
        checkedColor = context.getResources().getColor(R.color.recyclerview_item_checked);
    }

    /**
     * Set data source to adapter.
     *
     * @param newItems      The new data source.
     */
    public void setItems(List<JSONManagedSenderResponse> newItems) {
        // The list is kept by reference, so later changes to it by the caller are not reported
        // until setItems is called again.
        final List<JSONManagedSenderResponse> oldItems = items;
        items = newItems;

        final int oldSize = (oldItems == null ? 0 : oldItems.size());
        final int newSize = (items == null ? 0 : items.size());
        final int commonSize = Math.min(oldSize, newSize);

        // Check for elements that have actually changed
        for (int index = 0 ; index < commonSize ; index += 1) {
            // Only the first commonSize indexes exist in both lists; extra rows are handled after
            // the loop.
            final JSONManagedSenderResponse oldItem = oldItems == null ? null : oldItems.get(index);
            final String oldId = oldItem == null ? null : oldItem.getId();

            final JSONManagedSenderResponse newItem = items == null ? null : items.get(index);
            final String newId = newItem == null ? null : newItem.getId();

            // A row counts as changed when its new id is null or differs from the old one. A row
            // whose id stays the same is not rebound even if other fields differ. For example, old
            // [a,b,c] and new [a,x] mark index 1 as changed.
            if (newId == null || !newId.equals(oldId)) {
                notifyItemChanged(index);
            }
        }

        // Fix sizes
        if (newSize > oldSize) {
            // Continuing the example, sizes 2 and 3 give a removal of 1 row at index 2. When the
            // sizes are equal, the removed count is 0.
            notifyItemRangeInserted(commonSize, newSize - oldSize);
        } else {
            notifyItemRangeRemoved(commonSize, oldSize - newSize);
        }
    }

    // region Implemented RecyclerView.Adapter's abstract methods.
    @Override
    public int getItemCount() {
        // A null list gives 0 rows, so onBindViewHolder is never called with a null list.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JSONManagedSenderResponse item = items.get(position);

        // Null items and holders of another type are skipped and keep whatever they showed before.
        if (item != null && holder instanceof ManagedSenderViewHolder) {
            ManagedSenderViewHolder viewHolder = ((ManagedSenderViewHolder) holder);
            String address = item.getFrom();

            if (address != null && address.length() > 0) {
                viewHolder.emailText.setText(address);
                // Email-address scope gets the person icon. Domain scope, and any other scope, get
                // the domain icon.
                if(ManagedSenderPresenter.matchesScope(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress, item)) {
                    viewHolder.iconImage.setImageResource(R.drawable.ic_person_list);
                    viewHolder.iconImage.setVisibility(View.VISIBLE);
                } else if(ManagedSenderPresenter.matchesScope(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain, item)) {
                    viewHolder.iconImage.setImageResource(R.drawable.ic_domain_list);
                    viewHolder.iconImage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iconImage.setImageResource(R.drawable.ic_domain_list);
                    viewHolder.iconImage.setVisibility(View.VISIBLE);
                }
                // Selected rows take the checked colour; the colour is set only when there is an
                // address to show.
                viewHolder.getFrontView().setBackgroundColor(isSelected(position) ? checkedColor : defaultColor);
            } else {
                // With no address, the icon is hidden but keeps its space, the text is cleared,
                // and the background is left as it was.
                viewHolder.iconImage.setVisibility(View.INVISIBLE);
                viewHolder.emailText.setText("");
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false applies the parent's layout params
        // and leaves attaching the row to RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.msa_managed_senders_adapter_item, parent, false);

        return new ManagedSenderViewHolder(itemView, listener);
    }
    // endregion Implemented RecyclerView.Adapter's abstract methods.
}
