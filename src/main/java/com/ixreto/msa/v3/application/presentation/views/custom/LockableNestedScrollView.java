/*
 * Both touch entry points check the flag before delegating. When scrolling is off, the view
 * neither intercepts a gesture from its children nor consumes one itself.
 */
package com.ixreto.msa.v3.application.presentation.views.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView whose scrolling by touch can be switched off, for example while a child view
 * handles the gesture itself.
 */
public class LockableNestedScrollView extends NestedScrollView {

    /**
     * Starts true, so the view behaves like a plain NestedScrollView until it is locked.
     */
    private boolean scrollingEnabled = true;

    public LockableNestedScrollView(Context context) {
        super(context);
    }

    public LockableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes effect from the next touch event. Scrolling from code is not affected, because only
     * the touch handlers are overridden.
     */
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuit: when disabled, super is never called and false returns, so the child
        // keeps the whole gesture.
        return scrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super leaves the event unconsumed and starts no drag or
        // fling.
        return scrollingEnabled && super.onTouchEvent(event);
    }
}
