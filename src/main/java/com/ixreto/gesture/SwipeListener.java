/*
 * Callback contract for the four swipe directions; each call receives the touched view and the
 * caller's extras map.
 */
package com.ixreto.gesture;

import android.view.View;

import java.util.Map;

public interface SwipeListener {

    void onSwipeDown(View view, Map<Integer, Object> extras);

    void onSwipeLeft(View view, Map<Integer, Object> extras);

    void onSwipeUp(View view, Map<Integer, Object> extras);

    void onSwipeRight(View view, Map<Integer, Object> extras);
}
