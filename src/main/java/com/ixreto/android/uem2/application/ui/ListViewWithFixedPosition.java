/*
 * ListView that moves sideways by rewriting its own left margin. Horizontal drags shift the
 * margin, which is clamped between the FoldersAdapter scroll offset and zero. snapToPosition
 * animates the margin to the indent the adapter reports for a row and then scrolls that row into
 * view. On release, only short, near-stationary touches reach the superclass. Layout params must
 * be LinearLayout.LayoutParams, and header tracking lets getListViewFixedPositionAdapter unwrap
 * the header wrapper.
 */
package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixreto.android.uem2.folders.adapters.FoldersAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public class ListViewWithFixedPosition extends ListView {

    /**
     * Time in ms of the last ACTION_DOWN; ACTION_UP uses it, with downX and downY, to decide
     * whether the gesture was a tap.
     */
    private long downTime;
    private float downX;
    private float downY;
    /**
     * X of the ACTION_DOWN event; ACTION_MOVE measures movement from it, and ACTION_UP resets it
     * to 0.
     */
    private int lastX;
    /**
     * Release threshold compared against dpDistance, so it is measured in dp.
     */
    private final int slopPx = 5;
    /**
     * When true, getAdapter returns a HeaderViewListAdapter wrapper that has to be unwrapped.
     */
    private boolean hasHeader = false;

    public ListViewWithFixedPosition(Context context) {
        super(context);
        lastX = 0;
        setOverScrollNever();
    }

    public ListViewWithFixedPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastX = 0;
        setOverScrollNever();
    }

    public ListViewWithFixedPosition(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lastX = 0;
        setOverScrollNever();
    }

    /**
     * Looks up OVER_SCROLL_NEVER and setOverScrollMode by reflection and applies them to this
     * view. Any of the caught reflection failures is only logged, and the view keeps its default
     * overscroll mode.
     */
    private void setOverScrollNever() {
        try {
            Field OVER_SCROLL_NEVER = View.class.getField("OVER_SCROLL_NEVER");
            int constantValue = (int) OVER_SCROLL_NEVER.getInt(null);

            Method method = View.class.getMethod("setOverScrollMode", Integer.TYPE);
            if (method != null) {
                method.invoke(this, constantValue);
            }
        } catch (NoSuchFieldException e) {
            Log.e("ListViewFixedPosition", "Exception: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e("ListViewFixedPosition", "Exception: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("ListViewFixedPosition", "Exception: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e("ListViewFixedPosition", "Exception: " + e.getMessage());
        }
    }


    /**
     * Straight-line pixel distance divided by the display density; points 30 px apart at density
     * 3.0 give 10 dp.
     */
    private float dpDistance(float x1, float y1, float x2, float y2){
        float dx= x1 - x2;
        float dy= y1 - y2;
        float dSq= dx*dx + dy*dy;
        float dPx= (float) Math.sqrt(dSq);
        return Math.abs(pxToDp(dPx));
    }

    private float pxToDp(final float px) {
        return px / super.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Starts from the last visible adapter position and steps back one when the child at that
     * index extends past the list's height.
     */
    private int getLastFullyVisiblePosition() {
        int position = getLastVisiblePosition();

        if ( (getChildAt(position) != null) && (getChildAt(position).getBottom() > getHeight()))
            position--;

        return position;
    }

    /**
     * Records that a header exists so the adapter lookup unwraps it.
     */
    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        hasHeader = true;
    }

    public void snapToPosition(final int position) {

        // Starting margin captured once, so every animation frame interpolates from the same base.
        final int baseMargin = ((LinearLayout.LayoutParams) this.getLayoutParams()).leftMargin;

        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                ((FoldersAdapter) getListViewFixedPositionAdapter()).updateScrollOffset();
                // The scroll offset is refreshed on each frame before the target indent for the
                // row is read.
                int scrollOffset = ((FoldersAdapter) getListViewFixedPositionAdapter()).getIndentOffsetFor(position);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                // Moves linearly from base to target; with base -100, target -40 and time 0.5 this
                // gives 30 + (-100) = -70.
                layoutParams.leftMargin = (int) ((scrollOffset - baseMargin) * interpolatedTime) + baseMargin;
                setLayoutParams(layoutParams);
            }

        };
        animation.setDuration(400);
        this.startAnimation(animation);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                int firstVisibleItemPosition = getLastFullyVisiblePosition();
                // After 50 ms, scrolls to the row below the snapped one only when that row is at
                // or past the last fully visible row.
                if (position + 1 >= firstVisibleItemPosition) {
                    smoothScrollToPosition(position + 1);
                }
            }
        }, 50);
    }


    public boolean hasHeaderView() {
        return hasHeader;
    }

    /**
     * Acts only for a FoldersAdapter. A negative selected index means nothing is selected, so only
     * the scroll offset is refreshed.
     */
    public void snapToAdapterPosition() {
        if(this.getListViewFixedPositionAdapter() instanceof FoldersAdapter){
            int indexOfSelected = ((FoldersAdapter) getListViewFixedPositionAdapter()).getVisibleSelectedIndex();
            if (indexOfSelected >= 0) {
                snapToPosition(indexOfSelected);
            }
            else{
                ((FoldersAdapter) getListViewFixedPositionAdapter()).updateScrollOffset();
            }
        }
    }

    /**
     * Returns null when a header is set but no adapter is attached yet.
     */
    public ListAdapter getListViewFixedPositionAdapter() {
        ListAdapter adapter = null;
        if (hasHeaderView()) {
            HeaderViewListAdapter headerViewListAdapter = ((HeaderViewListAdapter) this.getAdapter());
            if (headerViewListAdapter != null) {
                adapter = headerViewListAdapter.getWrappedAdapter();
            }
        }
        else {
            adapter = this.getAdapter();
        }
        return adapter;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Uses the raw action without masking, so pointer events fall to the default branch.
        int action = ev.getAction();
        int newX = 0;
        int moved = 0;
        int scrollOffset = 0;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) ev.getX();
                downTime = Calendar.getInstance().getTimeInMillis();
                downX = ev.getX();
                downY = ev.getY();
                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) this.getLayoutParams();
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_MOVE:
                newX = (int) ev.getX();
                moved = (newX - lastX);
                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) this.getLayoutParams();
                // Adds the horizontal movement; with lastX 200, newX 230 and margin -50, the
                // margin becomes -20.
                layoutParams2.leftMargin = layoutParams2.leftMargin - moved * (-1);

                if(this.getListViewFixedPositionAdapter() instanceof FoldersAdapter)
                    scrollOffset = ((FoldersAdapter)this.getListViewFixedPositionAdapter()).getScrollOffset();
                else
                    scrollOffset = 0;

                // Clamps the margin to the range from scrollOffset to 0; with offset -120, a
                // margin of -150 becomes -120 and a margin of 10 becomes 0. Without a
                // FoldersAdapter the offset is 0, which pins the margin at 0.
                if (scrollOffset > layoutParams2.leftMargin) {
                    layoutParams2.leftMargin = scrollOffset;
                } else if ((layoutParams2.leftMargin) > 0) {
                    layoutParams2.leftMargin = 0;
                }
                this.setLayoutParams(layoutParams2);
                this.invalidate();
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_UP:
                lastX = 0;

                long currentTime = Calendar.getInstance().getTimeInMillis();
                long elapsedTime = currentTime - downTime;
                float distanceTravelled = dpDistance(downX, downY, ev.getX(), ev.getY());

                // Only a release under the 150000 ms bound that travelled less than slopPx dp
                // reaches the superclass as a tap; any other release returns false without it.
                if (elapsedTime < 150000L && distanceTravelled < slopPx) {
                    return super.onTouchEvent(ev);
                }

                return false;
            // Cancel and any other action return false without calling the superclass.
            default:
                return false;

        }
    }

}
