/*
 * Supplies a spinner with rows that show a text and an icon, both given as resource ids. loadItems
 * turns two parallel typed arrays into the data list, one map per row with the keys "textResource"
 * and "imageResource". Disabled positions are kept in a set. setItemEnabled and setDimDisabled
 * change that state and then trigger a redraw, and isEnabled reports disabled rows to the list
 * widget. getView draws the closed spinner as text only, coloured by state. getDropDownView draws
 * the open list with icon and separator, and hides disabled rows' contents while dimDisabled is
 * true.
 */
package com.ixreto.msa.v3.application.gui.view.account;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixreto.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple adapter to construct rows of a text view / image view pattern.
 */
public class ManagedSenderSpinnerAdapter extends SimpleAdapter {
    /**
     * When true, disabled rows are hidden in the drop-down and greyed in the closed view. When
     * false, text takes the disabled colour at every position.
     */
    private boolean dimDisabled = true;
    private LayoutInflater inflater;
    /**
     * Holds adapter positions, not item identities, so entries stay on the same index if the data
     * list changes. The set is empty until setItemEnabled is called.
     */
    private Set<Integer> disabledPositions;

    public ManagedSenderSpinnerAdapter(Context context, List<Map<String, Integer>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.inflater = LayoutInflater.from(context);
        this.disabledPositions = new HashSet<>();
    }

    /**
     * Returns null if either array is missing, the text array is empty, or the lengths differ. For
     * example, 3 texts and 3 icons give 3 maps, while 3 texts and 2 icons give null. Index i of
     * each array is paired into one map.
     */
    static List<Map<String, Integer>> loadItems(Context context, int imageArray, int textArray) {
        TypedArray iconImages = context.getResources().obtainTypedArray(imageArray);
        TypedArray textValues = context.getResources().obtainTypedArray(textArray);

        List<Map<String, Integer>> result = null;

        if (iconImages != null && textValues != null && textValues.length() > 0 && textValues.length() == iconImages.length()) {
            result = new ArrayList<>(textValues.length());

            for (int i = 0 ; i < textValues.length(); i++) {
                final Map<String, Integer> item = new HashMap<>();

                // A missing resource id is stored as -1, which the view methods skip because they
                // only use ids above zero.
                item.put("textResource", textValues.getResourceId(i, -1));
                item.put("imageResource", iconImages.getResourceId(i, -1));

                result.add(item);
            }
        }

        return result;
    }

    /**
     * Because this is a set, disabling twice or enabling a position that was never disabled leaves
     * it unchanged, but a redraw is requested either way.
     */
    public void setItemEnabled(boolean enabled, int position) {
        if (enabled) {
            disabledPositions.remove(position);
        } else {
            disabledPositions.add(position);
        }

        notifyDataSetChanged();
    }

    public void setDimDisabled(boolean dim) {
        // Skips the redraw when the value is already the same.
        if (this.dimDisabled != dim) {
            this.dimDisabled = dim;

            notifyDataSetChanged();
        }

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final Map<String, Integer> item;

        // Inflates a fresh row only when no recycled view is offered; otherwise the recycled row
        // is filled in again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.msa_managed_sender_spinner_row, null);
        }

        // getItem returns the map at this position from the list given to the constructor, such as
        // one built by loadItems.
        item = (Map<String, Integer>) getItem(position);

        final TextView textArea = convertView.findViewById(R.id.msa_managed_sender_spinner_text);
        if (textArea != null) {
            // In dim mode a disabled row's text is removed from the layout and an enabled one is
            // shown. Otherwise only the colour changes and visibility is not touched.
            if (this.dimDisabled) {
                if (disabledPositions.contains(position)) {
                    textArea.setVisibility(View.GONE);
                } else {
                    textArea.setVisibility(View.VISIBLE);
                }
            } else {
                textArea.setTextColor(convertView.getContext().getResources().getColor(R.color.main_menu_text_disabled));
            }

            final Integer textResource = (item == null ? null : item.get("textResource"));
            final int textResourceKey = (textResource == null ? -1 : textResource);
            // Only positive ids are looked up, so a -1 or absent id leaves the view's current text
            // as it is.
            if (textResourceKey > 0) {
                final String itemText = textArea.getResources().getString(textResourceKey);
                textArea.setText(itemText);
            }

        }


        final ImageView iconArea = convertView.findViewById(R.id.msa_managed_sender_spinner_icon);
        if (iconArea != null) {
            final Integer imageResource = (item == null ? null : item.get("imageResource"));
            final int imageResourceKey = (imageResource == null ? -1 : imageResource);
            // The icon is made visible first and then hidden again for disabled rows in dim mode.
            if (imageResourceKey > 0) {
                iconArea.setImageResource(imageResourceKey);
                iconArea.setVisibility(View.VISIBLE);

                if (this.dimDisabled) {
                    if (disabledPositions.contains(position)) {
                        iconArea.setVisibility(View.GONE);
                    } else {
                        iconArea.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so text lines up with rows
                // that have an icon.
                iconArea.setVisibility(View.INVISIBLE);
            }
        }

        final View separator = convertView.findViewById(R.id.msa_managed_sender_spinner_separator);
        if (separator != null) {
            // The last row never has a separator. For example, with 4 rows, position 3 hides it,
            // and position 2 also hides it in dim mode when row 3 is disabled, so no line is left
            // above the hidden last row. A disabled row hides its own separator.
            if (position >= getCount() - 1) {
                separator.setVisibility(View.GONE);
            } else {
                if (dimDisabled) {
                    if (position == getCount() - 2 && disabledPositions.contains(getCount() - 1)) {
                        separator.setVisibility(View.GONE);
                    } else {
                        if (disabledPositions.contains(position)) {
                            separator.setVisibility(View.GONE);
                        } else {
                            separator.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Without dim mode, every row except the last shows a separator.
                    separator.setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Map<String, Integer> item;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.msa_managed_sender_spinner_row, null);
        }

        // Same lookup as in the drop-down view; the closed view shows the currently selected
        // position.
        item = (Map<String, Integer>) getItem(position);

        final TextView textArea = convertView.findViewById(R.id.msa_managed_sender_spinner_text);
        if (textArea != null) {
            // Disabled positions get the disabled colour and enabled ones primaryDark. With dim
            // mode off, the text always uses the disabled colour.
            if (this.dimDisabled) {
                if (disabledPositions.contains(position)) {
                    textArea.setTextColor(convertView.getContext().getResources().getColor(R.color.main_menu_text_disabled));
                } else {
                    textArea.setTextColor(convertView.getContext().getResources().getColor(R.color.primaryDark));
                }
            } else {
                textArea.setTextColor(convertView.getContext().getResources().getColor(R.color.main_menu_text_disabled));
            }

            final Integer textResource = (item == null ? null : item.get("textResource"));
            final int textResourceKey = (textResource == null ? -1 : textResource);
            // As in the drop-down view, a non-positive id leaves the text unchanged.
            if (textResourceKey > 0) {
                final String itemText = textArea.getResources().getString(textResourceKey);
                textArea.setText(itemText);
            }
        }

        // The closed view always hides the icon and the separator, since both belong only to the
        // open list.
        final ImageView iconArea = convertView.findViewById(R.id.msa_managed_sender_spinner_icon);
        if (iconArea != null) {
            iconArea.setVisibility(View.GONE);
        }

        final View separator = convertView.findViewById(R.id.msa_managed_sender_spinner_separator);
        if (separator != null) {
            separator.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A disabled position reports false, and list widgets use this to block selecting that row.
     */
    @Override
    public boolean isEnabled(int position) {
        return !disabledPositions.contains(position);
    }
}
