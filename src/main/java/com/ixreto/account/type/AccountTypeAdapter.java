/*
 * Builds a tappable list of authentication types inside a LinearLayout, one inflated row per type,
 * and keeps track of which type is chosen. The constructor moves the Active Directory password
 * type to the front of the given list. populate then inflates the rows in list order and tags each
 * one with its index. onClick reads that tag and moves the check marker from the old row to the
 * new one, finding the old row as the parent's child at selectedIndex. getSelectedType maps the
 * stored index back to the reordered list.
 */
package com.ixreto.account.type;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.msa.v3.application.presentation.extras.LoginTypeLabels;

import java.util.List;

public class AccountTypeAdapter implements View.OnClickListener {

    private Context context = null;
    private List<AuthType> accountTypes = null;

    private LayoutInflater inflater = null;

    /**
     * Index into accountTypes of the chosen row. It starts at 0, so the first type is selected by
     * default, which is the Active Directory password type whenever the list contains it.
     */
    private int selectedIndex = 0;

    public AccountTypeAdapter(Context context, List<AuthType> accountTypes) {
        this.context = context;
        this.accountTypes = accountTypes;

        // Active directory login is always listed first
        if (accountTypes.contains(AuthType.EACTIVE_DIRECTORY_PASSWORD) && !this.accountTypes.get(0).equals(AuthType.EACTIVE_DIRECTORY_PASSWORD)) {
            // accountTypes holds the caller's reference, so this reorders the caller's list in
            // place.
            this.accountTypes.remove(this.accountTypes.indexOf(AuthType.EACTIVE_DIRECTORY_PASSWORD));
            this.accountTypes.add(0, AuthType.EACTIVE_DIRECTORY_PASSWORD);
        }

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void populate(LinearLayout accountTypeLayout) {

        for (int index = 0; index < accountTypes.size(); index++) {

            View typeRowView = inflater.inflate(R.layout.acc_password_type, null);

            ((ImageView) typeRowView.findViewById(R.id.accountTypeItemImageView)).setImageResource(iconFor(accountTypes.get(index)));
            ((TextView) typeRowView.findViewById(R.id.loginTypeTextView)).setText(context.getResources().getString(LoginTypeLabels.getLoginTypeLongLabel(accountTypes.get(index))));
            ((ImageView) typeRowView.findViewById(R.id.accountTypeItemSelectedImageView)).setVisibility(selectedIndex == index ? ImageView.VISIBLE : ImageView.INVISIBLE);
            typeRowView.setOnClickListener(this);
            // The tag carries the list index for onClick to compare with selectedIndex. Each row
            // is also inserted at that same index, so the parent's child order matches the list.
            typeRowView.setTag(index);

            LinearLayout.LayoutParams accountTypesLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            accountTypesLayoutParameters.setMargins(0, 0, 0, 2);

            accountTypeLayout.addView(typeRowView, index, accountTypesLayoutParameters);
        }
    }

    public int iconFor(AuthType authType) {
        if (authType.equals(AuthType.EACTIVE_DIRECTORY_PASSWORD)) {
            return R.drawable.ic_dns_white_24dp;
        } else if (authType.equals(AuthType.ELOCAL_PASSWORD)) {
            return R.drawable.ic_wb_cloudy_white_24dp;
        } else {
            return R.drawable.ic_security;
        }
    }

    /**
     * Returns EUNKNOWN when the index is past the end, which happens for an empty type list
     * because selectedIndex starts at 0.
     */
    public AuthType getSelectedType() {
        if (this.selectedIndex < this.accountTypes.size())
            return this.accountTypes.get(this.selectedIndex);
        else
            return AuthType.EUNKNOWN;
    }

    @Override
    public void onClick(View view) {
        Integer index = (Integer) view.getTag();
        if (this.selectedIndex == index) {
            return;
        }

        ((ImageView) ((LinearLayout)view.getParent()).getChildAt(this.selectedIndex).findViewById(R.id.accountTypeItemSelectedImageView)).setVisibility(ImageView.INVISIBLE);
        ((ImageView) view.findViewById(R.id.accountTypeItemSelectedImageView)).setVisibility(ImageView.VISIBLE);

        // Stored only after both markers are updated, because the old value is what locates the
        // previously marked row through getChildAt.
        this.selectedIndex = index;
    }
}
