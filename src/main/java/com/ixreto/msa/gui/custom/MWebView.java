/*
 * A WebView subclass that adds no behaviour of its own; each of its three constructors passes its
 * arguments unchanged to the matching WebView constructor.
 */
package com.ixreto.msa.gui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MWebView extends WebView
{
    public MWebView(Context context)
    {
        super(context);
    }

    public MWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
