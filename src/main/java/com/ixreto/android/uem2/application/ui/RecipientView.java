/*
 * Clickable recipient entry. It inflates the address_textview layout into itself, takes a newly
 * generated id, and shows the display name, falling back to the address or to empty text. The text
 * view and the separator, whichever the layout contains, forward clicks to the optional
 * AddressClickListener along with this view.
 */
package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixreto.R;

public class RecipientView extends LinearLayout {

    private final String address;

    private final String displayName;
    private final AddressClickListener listener;

    public RecipientView(Context context, String address, String displayName, AddressClickListener listener) {
        super(context);

        // Inflate layout.
        View.inflate(context, R.layout.address_textview, this);

        // Assign an id.
        this.setId(WrappingViewGroup.generateViewId());

        this.address = address;
        this.displayName = displayName;
        this.listener = listener;

        // One handler is shared by both child views; with a null listener a click does nothing.
        OnClickListener clickListener = new OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddressClick(address, displayName, RecipientView.this);
                }
            }
        };

        TextView tv = findViewById(R.id.uem_address_text);
        if (tv != null) {
            // A null or empty display name falls back to the address, and a null address shows
            // empty text.
            if ((displayName == null) || !(displayName.length() > 0)) {
                tv.setText(address != null ? address : "");
            } else {
                tv.setText(displayName);
            }
            tv.setClickable(true);
            tv.setOnClickListener(clickListener);
            tv.setEnabled(true);
        }

        View v = findViewById(R.id.uem_address_separator);
        if (v != null) {
            v.setClickable(true);
            v.setOnClickListener(clickListener);
            v.setEnabled(true);
        }
    }

    /**
     * Receives the stored address and display name, which may be null or empty, plus this
     * RecipientView rather than the child that was clicked.
     */
    public interface AddressClickListener {
        void onAddressClick(String address, String displayName, View view);
    }
}
