package com.ixreto.android.uem2.email.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixreto.R;

/**
 * Label at the start of a header row of the message view ("To:", "Cc:", the attachment clip),
 * given as a string resource or as text, with an optional icon (-1 for none) before it.
 */
public class EmailFullViewRowTitle extends AppCompatTextView {

    public EmailFullViewRowTitle(Context context, int textRes, int iconRes) {
        this(context, context.getString(textRes), iconRes);
    }

    public EmailFullViewRowTitle(Context context, String text, int iconRes) {
        super(context);
        setText(text);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(context.getResources().getColor(R.color.email_details_row_title));
        if (iconRes != -1) {
            setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
    }
}
