/*
 * Shows a collapsible list of delivery receipts, one row per recipient address, each with a status
 * icon or a loading spinner. Clicking the drop icon or its parent rotates the icon, toggles the
 * receipts container and the separator, and reports onExpand or onCollapse to the listener. A row
 * click stores that row's receipt in selectedReceipt, which showDetailsDialog and onMenuItemClick
 * then read, so both rely on a row click having happened first. updateReceipt only has an effect
 * after setReceiptListAdapter, which also sizes the container to show up to four rows.
 */
package com.ixreto.msa.v3.application.presentation.views.custom;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreto.R;
import com.ixreto.account.DeliveryReceipt;
import com.ixreto.msa.v3.application.presentation.extras.DividerItemDecoration;
import com.ixreto.msa.v3.application.presentation.views.dialogs.DeliveryReceiptStatusDialogFragment;

import java.util.List;

public class MessageDeliveryStatusDashboard extends LinearLayout implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    public interface OnDashboardClickListener {
        void onExpand();
        void onCollapse();
    }

    private RecyclerView receiptsList;
    private LinearLayout receiptsContainer;
    private ImageView dropIcon;
    /**
     * Optional; when it is null, expand and collapse are not reported.
     */
    private OnDashboardClickListener listener;
    private ReceiptAdapter adapter;
    /**
     * Set by the row click handlers and read by showDetailsDialog and the popup menu actions.
     */
    private DeliveryReceipt selectedReceipt;

    public MessageDeliveryStatusDashboard(Context context) {
        this(context, null);
    }

    public MessageDeliveryStatusDashboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageDeliveryStatusDashboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_message_delivery_status_dashboard, this, true);

        receiptsContainer = this.findViewById(R.id.message_delivery_status_receipts_container);

        dropIcon = this.findViewById(R.id.message_delivery_status_dropIV);
        dropIcon.setOnClickListener(this);
        ((View)dropIcon.getParent()).setOnClickListener(this);

        receiptsList = findViewById(R.id.message_delivery_status_receipts_list);

        receiptsList.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
    }

    public void setOnDashboardClickListener(OnDashboardClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each call builds a new adapter over the given list itself, so later updateReceipt calls
     * change entries in that same list.
     */
    public void setReceiptListAdapter(List<DeliveryReceipt> receipts) {
        adapter = new ReceiptAdapter(receipts);
        receiptsList.setAdapter(adapter);

        if (receiptsContainer != null && receiptsList != null) {
            // The count is taken now; replacing receipts later does not change the number of rows,
            // so the height is not recalculated.
            final int count = receipts.size();
            // Posted so it runs after the RecyclerView has laid out its first row; before that,
            // the holder and its measured height are not available.
            receiptsList.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = receiptsList.findViewHolderForLayoutPosition(0);
                    // An empty list has no row at position 0, so the container keeps its current
                    // height.
                    if (holder == null) {
                        return;
                    }
                    View view = holder.itemView;

                    int measuredHeight = view.getMeasuredHeight();

                    // Show at most four receipts before the list scrolls.
                    int height;
                    // Example: with rows 60 px tall, 6 receipts give a height of 240 px and 2
                    // receipts give 120 px.
                    if (count >= 4) {
                        height = measuredHeight * 4;
                    } else {
                        height = measuredHeight * count;
                    }

                    LinearLayout.LayoutParams listLayout = (LinearLayout.LayoutParams)receiptsContainer.getLayoutParams();
                    listLayout.height = height;

                    receiptsContainer.setLayoutParams(listLayout);
                }
            });
        }
    }

    /**
     * Assumes selectedReceipt was set by a row click and that the context is an AppCompatActivity.
     * Receipts without a reference open no dialog.
     */
    public void showDetailsDialog() {
        String reference = selectedReceipt.getReference();

        if (reference != null && !reference.isEmpty()) {
            DeliveryReceiptStatusDialogFragment
                    .newInstance(selectedReceipt)
                    .show(((AppCompatActivity)getContext()).getSupportFragmentManager(), "");
        }
    }

    /**
     * The incoming receipt replaces the entry with the same address, compared without regard to
     * case. With no match the list is unchanged, and every row is rebound either way.
     */
    public void updateReceipt(DeliveryReceipt receipt){
        if (adapter != null){

            adapter.replaceReceipt(receipt);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == dropIcon.getId() || id == ((View)(dropIcon.getParent())).getId()) {
            // Adding 180 degrees on each click makes the icon alternate between its two
            // orientations.
            dropIcon.setRotation(dropIcon.getRotation() + 180);

            if (receiptsContainer != null) {

                // The new state is the opposite of the container's current visibility, and the
                // bottom separator follows the same state.
                int visibility = View.VISIBLE;

                if (receiptsContainer.getVisibility() == View.VISIBLE) {
                    visibility = View.GONE;
                }

                View separator = findViewById(R.id.message_delivery_status_bottom_separator);

                receiptsContainer.setVisibility(visibility);
                separator.setVisibility(visibility);

                if (visibility == View.VISIBLE) {
                    if (listener != null){
                        listener.onExpand();
                    }
                } else {
                    if (listener != null){
                        listener.onCollapse();
                    }
                }

            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.message_delivery_status_details_item) {
            showDetailsDialog();
            return true;
        } else if (item.getItemId() == R.id.message_delivery_status_copy_item) {
            // The reference is used both as the clip label and as the copied text.
            String reference = selectedReceipt.getReference();

            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(reference, reference);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getContext(), getContext().getString(R.string.message_delivery_status_details_copied), Toast.LENGTH_SHORT).show();

            return true;
        }

        // Menu items other than details and copy are left unhandled.
        return false;
    }

    public class ReceiptAdapter extends RecyclerView.Adapter<ReceiptAdapter.ReceiptViewHolder> {

        public class ReceiptViewHolder extends RecyclerView.ViewHolder {

            public final TextView emailText;
            public final ProgressBar loader;
            public final ImageView statusIcon;
            public final ImageView detailsIcon;
            public final View rootView;
            public DeliveryReceipt receipt;

            public ReceiptViewHolder(View view) {
                super(view);

                rootView = view;

                emailText = view.findViewById(R.id.adapter_receipt_email_TV);
                loader = view.findViewById(R.id.adapter_receipt_status_loader_PB);
                statusIcon = view.findViewById(R.id.adapter_receipt_status_IV);
                detailsIcon = view.findViewById(R.id.adapter_receipt_details_IV);
            }

            /**
             * SENT, FAILED and API_ERROR each show their own icon and tint and hide the spinner,
             * while NONE shows the spinner and hides the icon. A status outside these four leaves
             * the views as a previous bind set them.
             */
            public void bindStatus() {
                DeliveryReceipt.SendStatus status = receipt.getStatus();

                if (status.equals(DeliveryReceipt.SendStatus.SENT)) {
                    loader.setVisibility(View.GONE);
                    statusIcon.setVisibility(View.VISIBLE);

                    statusIcon.setImageResource(R.drawable.ic_done);
                    statusIcon.setColorFilter(getContext().getResources().getColor(R.color.recyclerview_item_swipe_right_onhold_actions), PorterDuff.Mode.SRC_ATOP);
                } else if (status.equals(DeliveryReceipt.SendStatus.FAILED)) {
                    loader.setVisibility(View.GONE);
                    statusIcon.setVisibility(View.VISIBLE);

                    statusIcon.setImageResource(R.drawable.ic_action_clear);
                    statusIcon.setColorFilter(getContext().getResources().getColor(R.color.recyclerview_item_swipe_left_onhold_actions), PorterDuff.Mode.SRC_ATOP);
                } else if (status.equals(DeliveryReceipt.SendStatus.API_ERROR)) {
                    loader.setVisibility(View.GONE);
                    statusIcon.setVisibility(View.VISIBLE);

                    statusIcon.setImageResource(R.drawable.ic_report_problem);
                    statusIcon.setColorFilter(getContext().getResources().getColor(R.color.warning_api_error), PorterDuff.Mode.SRC_ATOP);
                } else if (status.equals(DeliveryReceipt.SendStatus.NONE)) {
                    loader.setVisibility(View.VISIBLE);
                    statusIcon.setVisibility(View.GONE);
                }
            }

        }

        private final List<DeliveryReceipt> receipts;

        public ReceiptAdapter(List<DeliveryReceipt> receipts) {
            this.receipts = receipts;
        }

        /**
         * Stops at the first address match, so with duplicate addresses only the earliest entry is
         * replaced. The list passed to the constructor is modified in place.
         */
        public void replaceReceipt(DeliveryReceipt receipt){
            for (int i=0; i < receipts.size(); i++){

                if (receipt.getAddress().toLowerCase().equals(receipts.get(i).getAddress().toLowerCase())){
                    receipts.set(i, receipt);
                    break;
                }

            }
        }

        @Override
        public ReceiptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_receipt_status_item, parent, false);

            return new ReceiptViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ReceiptViewHolder holder, int position) {

            holder.receipt = receipts.get(position);
            holder.emailText.setText(holder.receipt.getAddress());

            holder.bindStatus();

            // Listeners are attached anew on every bind and read holder.receipt at click time, so
            // a recycled row acts on the receipt it currently shows.
            holder.detailsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedReceipt = holder.receipt;

                    PopupMenu popup = null;
                    String reference = selectedReceipt.getReference();
                    // The popup, and with it the details and copy actions, is offered only for
                    // receipts with a non-empty reference. Its item clicks go to the dashboard's
                    // onMenuItemClick.
                    if (reference != null && !reference.isEmpty()) {
                        popup = new PopupMenu(getContext(), holder.detailsIcon);
                        popup.setOnMenuItemClickListener(MessageDeliveryStatusDashboard.this);
                        popup.inflate(R.menu.message_delivery_status_popup);
                        popup.show();
                    }
                }
            });

            holder.emailText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the address opens the details dialog directly, without the popup.
                    selectedReceipt = holder.receipt;

                    showDetailsDialog();
                }
            });

        }

        @Override
        public int getItemCount() {
            return receipts.size();
        }
    }

}
