/*
 * Holds the child views of one account row so renderers can fetch them from the view tag. Any
 * field may be null, and the renderers null-check each field they use.
 */
package com.ixreto.navigation.holder;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixreto.android.uem2.email.ui.CustomCircleImageView;

public class AccountViewHolder {
    public TextView nameLabel;
    public TextView emailLabel;
    public TextView delegateLabel;
    public ImageView selectedIndicator;
    public ImageView avatar;
    public ImageView settingsIcon;
    public CustomCircleImageView circleAvatar;
    public ViewGroup container;
}
