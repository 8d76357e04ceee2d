/*
 * Fills the navigation menu with account renderer items in two row layouts: a full account row for
 * ordinary items and a section title row for label items. getView creates or recycles a row and
 * keeps its view references in an AccountViewHolder tag. It then has the item bind itself with the
 * shared helper, attaches or detaches the item on the row container, and sets a click listener
 * that forwards to the item.
 */
package com.ixreto.msa.v3.application.presentation.menu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.ui.GifDecoder;
import com.ixreto.android.uem2.email.ui.CustomCircleImageView;
import com.ixreto.navigation.holder.AccountViewHolder;
import com.ixreto.navigation.account.AccountItemRenderer;
import com.ixreto.navigation.account.LabelAccountItem;

import java.util.ArrayList;

public class MenuItemAdapter extends ArrayAdapter<AccountItemRenderer> {
    /**
     * Starts at -1, which matches no position, so every row takes the onAttach branch in getView.
     */
    private int selectedPosition = -1;
    /**
     * setItems also copies these items into the ArrayAdapter's own storage. getCount and click
     * handling read this list, while getItem reads the superclass copy.
     */
    private ArrayList<AccountItemRenderer> items = null;
    private LayoutInflater inflater = null;
    /**
     * One helper instance is shared by all rows and passed to each item's bind call.
     */
    private GifDecoder menuHelper;

    public MenuItemAdapter(Context context) {
        super(context, 0);
        this.inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.menuHelper = new GifDecoder();
    }

    /**
     * Maps label items to type 1, the section title layout, and all other items to type 0, the
     * account row layout; the switch in getView uses the same numbers to pick a layout.
     */
    private int itemViewType(AccountItemRenderer item) {
        if (item instanceof LabelAccountItem)
        {
            return 1;
        }
        return 0;
    }

    public void setItems(ArrayList<AccountItemRenderer> itemsValue) {
        this.items = null;
        this.clear();
        if (itemsValue == null) {
            return;
        }
        this.items = itemsValue;
        for (AccountItemRenderer item : this.items) {
            this.add(item);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (this.items != null) ? this.items.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;   // item, section title and separator
    }


    @Override
    public int getItemViewType(int position) {
        // ListView only passes a recycled view of the same type back into getView, which is what
        // lets the tagged holder be reused without checking its layout.
        return itemViewType(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AccountItemRenderer item = (AccountItemRenderer) getItem(position);
        int type = itemViewType(item);
        AccountViewHolder holder;
        if (convertView == null) {
            // A new holder is created only with a new view and is kept in the view's tag, so
            // recycled rows skip the findViewById lookups.
            holder = new AccountViewHolder();
            switch (type) {
                case 0:
                    convertView = this.inflater.inflate(R.layout.menu_item, parent, false);
                    holder.container =
                            (ViewGroup) convertView.findViewById(R.id.menu_item_layout);
                    holder.avatar =
                            (ImageView) convertView.findViewById(R.id.menu_item_image_left);
                    holder.circleAvatar = (CustomCircleImageView) convertView.findViewById(
                            R.id.menu_item_image_left_circleView);
                    holder.nameLabel = (TextView) convertView.findViewById(R.id.menu_item_text_line_1);
                    holder.emailLabel = (TextView) convertView.findViewById(R.id.menu_item_text_line_2);
                    holder.delegateLabel = (TextView) convertView.findViewById(R.id.menu_item_text_line_3);
                    holder.settingsIcon =
                            (ImageView) convertView.findViewById(R.id.menu_item_image_right);
                    holder.selectedIndicator =
                            (ImageView) convertView.findViewById(R.id.menu_item_selected_tick);
                    break;
                case 1:
                    convertView =
                            this.inflater.inflate(R.layout.menu_section_title_item, parent, false);
                    holder.container = (ViewGroup) convertView
                            .findViewById(R.id.menu_section_title_item_layout);
                    // A section title row has only a title, so for this type the holder's other
                    // references are null and must not be used.
                    holder.avatar = null;
                    holder.circleAvatar = null;
                    holder.nameLabel =
                            (TextView) convertView.findViewById(R.id.menu_section_title_item_title);
                    holder.emailLabel = null;
                    holder.delegateLabel = null;
                    holder.settingsIcon = null;
                    holder.selectedIndicator = null;
                    break;
                case 2:
                    convertView = this.inflater.inflate(R.layout.menu_seperator, parent, false);
                    break;
            }
            if (convertView != null) {
                convertView.setTag(holder);
            }
        } else {
            holder = (AccountViewHolder) convertView.getTag();
        }
        item.bind(convertView, this.menuHelper);

        // The row at selectedPosition gets onDetach and every other row gets onAttach, both with
        // the holder's container.
        if (selectedPosition == position)
        {
            item.onDetach(holder.container);
        }
        else
        {
            item.onAttach(holder.container);
        }

        if (convertView != null) {
            // Each bind replaces the row's listener and captures this position. The item is looked
            // up in the items list when the click happens, so replacing the list changes which
            // item receives the click.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (MenuItemAdapter.this.items != null) {
                        AccountItemRenderer item =
                                MenuItemAdapter.this.items.get(position);
                        if (item != null) {
                            item.onItemClick(v);
                        }
                    }
                }
            });
        }
        return convertView;
    }

}
