/*
 * Turns RecyclerView scroll events into calls on a ScrollCallback: state changes, up or down
 * movement with its delta, and a near-end signal. No event is forwarded while no callback is set.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private ScrollCallback callback;
    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (callback != null) {
            callback.onScrollStateChanged(newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Only downward scrolls can fire onNearEnd, and it fires on every such event while the
        // condition holds, not just once.
        if (dy > 0) { // scroll down
            if (callback != null) {
                callback.onScrolledDown(dy);
            }

            // scroll reached near end?
            int totalItems = layoutManager.getItemCount();
            int lastVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // The condition holds when the number of items not attached as child views is at most
            // the first visible position plus 5. Example: with 50 items, 10 children and first
            // visible position 35, 40 <= 40, so it fires; at position 34 it does not.
            if ((totalItems - recyclerView.getChildCount()) <= (lastVisibleItem + 5)) {
                if (callback != null) {
                    callback.onNearEnd();
                }
            }
        } else if (dy < 0) { // scroll up
            if (callback != null) {
                callback.onScrolledUp(dy);
            }
        }
    }

    public void setCallback(ScrollCallback callback) {
        this.callback = callback;
    }

    public interface ScrollCallback {
        void onScrollStateChanged(int newState);

        void onNearEnd();

        void onScrolledUp(int dy);

        void onScrolledDown(int dy);
    }
}
