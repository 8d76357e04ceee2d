/*
 * NestedScrollView that reports every scroll-position change to one optional listener of type
 * ZoomWebView.OnScrollChangedListener.
 */
package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class NotifyingScrollView extends NestedScrollView {

    private ZoomWebView.OnScrollChangedListener scrollListener;

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // The superclass handles the change first, then the listener receives the new and old
        // offsets; with no listener set, nothing is reported.
        super.onScrollChanged(left, top, oldLeft, oldTop);

        if (scrollListener != null){
            scrollListener.onScrollChanged(left, top, oldLeft, oldTop);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnScrollChangedListener(ZoomWebView.OnScrollChangedListener listener){
        this.scrollListener = listener;
    }
    public NotifyingScrollView(Context context) {
        super(context);
    }

    public NotifyingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
