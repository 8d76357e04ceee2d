/*
 * Shows a plain message inside a light-grey card that fills its parent's width, with 16 dp margins
 * on every side. setMessage removes whatever the card holds and adds a single TextView with 8 dp
 * margins and dark text, so repeated calls replace the message rather than stacking new ones.
 */
package com.ixreto.msa.v3.application.presentation.views.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.utils.ImageUtils;

public class MSimpleMessageCardView extends CardView {

    public MSimpleMessageCardView(Context context) {
        this(context, null);
    }

    public MSimpleMessageCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MSimpleMessageCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // 16 dp is converted to pixels for the current screen density before it is used as the
        // card's outer margin.
        int spacing = ImageUtils.dpToPixels(getContext(), 16);
        params.setMargins(spacing, spacing, spacing, spacing);
        this.setLayoutParams(params);

        this.setCardBackgroundColor((context.getColor(R.color.background_grey_light)));
    }

    public void setMessage(String message) {
        // Clearing first keeps at most one message view in the card.
        this.removeAllViews();

        TextView messageTV = new TextView(getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );

        int margin = ImageUtils.dpToPixels(getContext(), 8);
        params.setMargins(margin, margin, margin, margin);

        messageTV.setLayoutParams(params);
        messageTV.setText(message);
        messageTV.setTextColor(getContext().getColor(R.color.text_dark));

        this.addView(messageTV);
    }

}
