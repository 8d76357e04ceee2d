/*
 * An EditText subclass that adds no behaviour of its own; each of its three constructors passes
 * its arguments unchanged to the matching EditText constructor.
 */
package com.ixreto.msa.gui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MEditText extends EditText
{
    public MEditText(Context context)
    {
        super(context);
    }

    public MEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
