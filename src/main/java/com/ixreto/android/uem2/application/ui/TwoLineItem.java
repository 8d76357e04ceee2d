/*
 * A suggestion item that writes a primary and a secondary text into a row whose views it finds
 * through the row's tag, and shows or hides the row separator.
 */
package com.ixreto.android.uem2.application.ui;

import android.view.View;
import android.widget.TextView;

/**
 * Two Line Item.
 */
public class TwoLineItem implements SuggestionItem {
    /**
     * Selected.
     */
    public boolean selected;

    /**
     * Hidden.
     */
    public boolean hidden;

    public String secondaryText;
    public String primaryText;

    /**
     * Constructor has following parameters.
     *
     * @param primary   {@link String}.
     * @param secondary {@link String}.
     */
    public TwoLineItem(String primary, String secondary) {
        this.secondaryText = secondary;
        this.primaryText = primary;
    }

    @Override
    public void bind(View target, GifDecoder gifDecoder) {
        // The target's tag must be a SuggestionAdapter.ViewHolder, or the cast throws
        // ClassCastException.
        SuggestionAdapter.ViewHolder viewHolder = (SuggestionAdapter.ViewHolder) target.getTag();

        TextView title = viewHolder.title;
        if (title != null) {
            title.setText(primaryText);
        }

        TextView subtitle = viewHolder.subtitle;
        if (subtitle != null) {
            subtitle.setText(secondaryText);
        }

        // hidden uses INVISIBLE, so the separator still keeps its space in the layout.
        viewHolder.separator.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }
}
