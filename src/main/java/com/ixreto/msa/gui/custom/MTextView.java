/*
 * A TextView subclass that adds no behaviour of its own; each of its three constructors passes its
 * arguments unchanged to the matching TextView constructor.
 */
package com.ixreto.msa.gui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MTextView extends TextView
{
    public MTextView(Context context)
    {
        super(context);
    }

    public MTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
