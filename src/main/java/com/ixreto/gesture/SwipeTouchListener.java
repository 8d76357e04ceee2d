/*
 * Turns a view's touch events into swipe callbacks or clicks. The down event records the start
 * point. The up event compares it with the end point and either forwards one swipe, with the
 * stored extras, to the SwipeListener or treats the gesture as a tap.
 */
package com.ixreto.gesture;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import java.util.Map;

/**
 * Utilizing onTouchListener to detect Swipe event
 */

public class SwipeTouchListener implements View.OnTouchListener {

    private SwipeListener listener;
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    /**
     * Passed unchanged to every listener callback.
     */
    Map<Integer, Object> extras;

    public SwipeTouchListener(SwipeListener listener, Map<Integer, Object> extras) {
        this.listener = listener;
        this.extras = extras;
    }

    /**
     * The four dispatch methods do nothing when no listener was given.
     */
    public void onSwipeDown(View view) {
        if (listener != null)
            listener.onSwipeDown(view, extras);
    }

    public void onSwipeLeft(View view) {
        if (listener != null)
            listener.onSwipeLeft(view, extras);
    }

    public void onSwipeRight(View view) {
        if (listener != null)
            listener.onSwipeRight(view, extras);
    }

    public void onSwipeUp(View view) {
        if (listener != null)
            listener.onSwipeUp(view, extras);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean returnValue = false;
        switch (event.getAction()) {
            // Returning true claims the gesture, so the later up event is delivered to this
            // listener.
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                endX = event.getX();
                endY = event.getY();
                // Deltas are start minus end, so a pointer moving from x=50 to x=200 gives
                // deltaX=-150 and reaches onSwipeLeft.
                float deltaX = startX - endX;
                float deltaY = startY - endY;
                // Horizontal movement is checked first: with deltaX=-120 and deltaY=300 only the
                // horizontal callback fires.
                if (Math.abs(deltaX) > 100) {
                    returnValue = true;
                    if (deltaX < 0) {
                        onSwipeLeft(view);
                        break;
                    } else if (deltaX > 0) {
                        onSwipeRight(view);
                        break;
                    } else
                        returnValue = false;
                } else if (Math.abs(deltaY) > 100) {
                    returnValue = true;
                    if (deltaY < 0) {
                        onSwipeUp(view);
                        break;
                    } else if (deltaY > 0) {
                        onSwipeDown(view);
                        break;
                    } else
                        returnValue = false;
                } else {
                    // Movement of at most 100 on both axes counts as a tap, and onTouch then
                    // returns false.
                    view.performClick();
                    if (view.getParent() instanceof AbsListView) {
                        AbsListView list = (AbsListView) view.getParent();

                        // Event coordinates are relative to the view, so adding its left and top
                        // gives the list's coordinates for finding the tapped row.
                        list.performItemClick(view, list.pointToPosition(Math.round(event.getX() + view.getLeft()), Math.round(event.getY() + view.getTop())),
                                list.pointToRowId(Math.round(event.getX() + view.getLeft()), Math.round(event.getY() + view.getTop())));
                    }
                }
                break;
        }
        return returnValue;

    }
}
