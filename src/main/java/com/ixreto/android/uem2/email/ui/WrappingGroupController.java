/*
 * Keeps the item list and an expanded flag, and apply turns them into item visibility and toggle
 * text. Callers set the title, the initial count and the wrapping view before setItems, since
 * setItems places the title and toggle that exist at that moment. The expanded and collapsed
 * setters then switch state. The toggle only calls the listener and changes nothing itself, so the
 * listener must call one of those setters for the group to change.
 */
package com.ixreto.android.uem2.email.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.ui.WrappingViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a wrapping group of the message header (recipients or attachments): a title, the items,
 * and a toggle at the end. Collapsed, only the first item shows and the toggle counts the hidden
 * ones ("+3"), including the initial count of entries hidden elsewhere (the Cc row). Expanded, all
 * items show and the toggle offers to collapse. The toggle calls the OnToggleListener; without a
 * listener there is no toggle.
 */
public class WrappingGroupController {

    public interface OnToggleListener {
        void onToggle();
    }

    private final Context context;
    private final OnToggleListener listener;
    private final List<View> items = new ArrayList<>();
    private View title;
    /**
     * Null when there is no listener or no toggle was asked for; every use checks for this.
     */
    private TextView toggle;
    private WrappingViewGroup wrapper;
    /**
     * Entries counted as hidden on top of this group's own items; zero unless set.
     */
    private int initialCount;
    private boolean expanded;

    public WrappingGroupController(Context context, OnToggleListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setTitle(View title) {
        this.title = title;
    }

    public void setInitialCount(int count) {
        this.initialCount = count;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Shows every item, and sets the group's visibility.
     */
    public void setExpandedVisibility(int visibility) {
        expanded = true;
        apply(visibility);
    }

    /**
     * Shows the first item only, and sets the group's visibility.
     */
    public void setCollapsedVisibility(int visibility) {
        expanded = false;
        apply(visibility);
    }

    /**
     * The group the views go into; withToggle adds the expand/collapse toggle at its end.
     */
    public void setWrappingView(WrappingViewGroup wrapper, boolean withToggle) {
        this.wrapper = wrapper;
        // A new toggle is built each time the wrapping view is set, so setItems must follow for it
        // to appear.
        if (withToggle && listener != null) {
            toggle = new TextView(context);
            toggle.setTextColor(context.getResources().getColor(R.color.email_details_toggle));
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onToggle();
                }
            });
        } else {
            toggle = null;
        }
    }

    /**
     * Puts the title, the items and the toggle into the wrapping group and gives it the visibility.
     */
    public void setItems(List<View> views, int visibility) {
        // The views are copied, so later changes to the caller's list do not reach this
        // controller.
        items.clear();
        items.addAll(views);
        if (wrapper != null) {
            // Clearing first keeps repeated calls from adding views twice; the order is title,
            // then items, then toggle.
            wrapper.removeAllViews();
            if (title != null) {
                wrapper.addView(title);
            }
            for (View item : items) {
                wrapper.addView(item);
            }
            if (toggle != null) {
                wrapper.addView(toggle);
            }
        }
        // apply also runs without a wrapper, so the items' own visibility is still set.
        apply(visibility);
    }

    /**
     * Number of entries the collapsed group does not show.
     */
    public int getHiddenCount() {
        // Example: 4 items and an initial count of 2 give 2 + 3 = 5 hidden; an empty list gives
        // just the initial count, because the max keeps the item part at zero.
        return expanded ? 0 : initialCount + Math.max(0, items.size() - 1);
    }

    private void apply(int visibility) {
        for (int index = 0; index < items.size(); index++) {
            // Collapsed, only the item at index 0 stays visible.
            items.get(index).setVisibility(expanded || index == 0 ? View.VISIBLE : View.GONE);
        }
        if (toggle != null) {
            int hidden = getHiddenCount();
            if (expanded) {
                toggle.setText(R.string.email_details_show_less);
                // "Show less" appears only when collapsing would hide something: more than one
                // item, or a nonzero initial count.
                toggle.setVisibility(items.size() > 1 || initialCount > 0 ? View.VISIBLE : View.GONE);
            } else {
                // The hidden count fills the string's format argument.
                toggle.setText(context.getString(R.string.email_details_show_more, hidden));
                // With nothing hidden, the collapsed toggle is gone.
                toggle.setVisibility(hidden > 0 ? View.VISIBLE : View.GONE);
            }
        }
        if (wrapper != null) {
            wrapper.setVisibility(visibility);
            // A new layout pass is asked for because showing or hiding items changes how the rows
            // wrap.
            wrapper.requestLayout();
        }
    }
}
