/*
 * Turns on pinch zoom once in the constructor and forwards each scroll change to one listener
 * after WebView has handled it. Only one listener is held: setting another replaces it, and null
 * removes it, after which scroll changes reach no one.
 */
package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView for message bodies that can be zoomed with two fingers (no on-screen zoom buttons) and
 * reports scroll changes to one optional listener.
 */
public class ZoomWebView extends WebView {

    /**
     * Told of every scroll change, with the new and the old scroll position.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(int left, int top, int oldLeft, int oldTop);
    }

    private OnScrollChangedListener scrollListener;

    public ZoomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setSupportZoom(true);
        // The built-in controls are what carry the pinch gesture; the next setting only hides
        // their on-screen buttons.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // Super runs first, so WebView has taken the new position before the listener hears of it.
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(left, top, oldLeft, oldTop);
        }
    }
}
