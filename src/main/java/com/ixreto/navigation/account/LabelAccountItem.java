/*
 * Renders a text-only row in the account list, showing its label in bold in the holder's name
 * label. It has no avatar, selection or click behavior.
 */
package com.ixreto.navigation.account;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import com.ixreto.android.uem2.application.ui.GifDecoder;
import com.ixreto.navigation.holder.AccountViewHolder;

public class LabelAccountItem implements AccountItemRenderer {
    private Context context;
    private String  label;

    public LabelAccountItem(Context context, String label) {
        this.context = context;
        this.label   = label;
    }

    @Override
    public void bind(View view, GifDecoder gifDecoder) {
        // A null or empty label leaves the view untouched, so any text already bound to it stays.
        if (label == null || label.length() <= 0) return;

        AccountViewHolder holder = (AccountViewHolder)view.getTag();

        if (holder.nameLabel != null) {
            holder.nameLabel.setTypeface(null, Typeface.BOLD);
            holder.nameLabel.setText(label);
        }
    }

    @Override
    public void onAttach(ViewGroup parent) {

    }

    @Override
    public void onItemClick(View view) {

    }

    @Override
    public void onDetach(ViewGroup parent) {

    }
}
