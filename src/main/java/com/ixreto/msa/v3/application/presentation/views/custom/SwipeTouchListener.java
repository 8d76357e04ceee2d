/*
 * Lets a RecyclerView row's front view be dragged sideways to reveal a view behind it on the left
 * or right, with one row open at a time. Events over a row go to handleTouch. ACTION_DOWN records
 * the start point and the front view, ACTION_MOVE starts a swipe past the touch slop and
 * translates the front view up to the reveal view's width, and ACTION_UP opens, closes or clicks
 * the row. swipeItem and settleView run the 200 ms animations and report through SwipeCallback,
 * while openView, swipedView, touchedView, pendingView and revealView carry state between events.
 * Only rows whose holder extends SwipeViewHolder take part, and setCallback must be called before
 * the first touch on such a row.
 */
package com.ixreto.msa.v3.application.presentation.views.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/*
*  Combines recyclerview swiping animation with android swipedismiss touch on list
* */
public class SwipeTouchListener implements RecyclerView.OnItemTouchListener {
    /**
     * slopOffset is touchSlop signed by the first drag direction and is subtracted from later drag
     * offsets, so the row starts moving from 0 instead of jumping by the slop. Example: with a
     * slop of 8, a finger 20 px to the right gives a translation of 12.
     */
    private int touchSlop;
    /**
     * Sixteen times the system minimum. Example: a scaled minimum of 50 px/s makes the threshold
     * 800 px/s.
     */
    private int minFlingVelocity;
    private int slopOffset;
    private int maxFlingVelocity;

    /**
     * The row under the finger from the hit test at ACTION_DOWN; during a swipe it is replaced by
     * the front view being moved.
     */
    private View touchedView;
    private boolean swiping;
    private float downX;
    private float downY;
    private float deltaX;
    private VelocityTracker velocityTracker;
    /**
     * openView is the front view currently translated open, swipedView is the last one opened by
     * swipeItem, pendingView is the front view of the row pressed at ACTION_DOWN, and revealView
     * is the view behind it for the current drag direction.
     */
    private View openView;
    private View swipedView;
    private View pendingView;
    private View revealView;
    /**
     * When true, ACTION_DOWN and ACTION_UP are ignored; set through setInteractionEnabled.
     */
    private boolean interactionLocked;

    private boolean swipeEnabled;
    private boolean rightSwipeEnabled;
    private boolean leftSwipeEnabled;

    private SwipeCallback callback;

    /**
     * Set when a move lands outside every row, so that a later ACTION_UP outside can settle the
     * row being dragged.
     */
    private boolean touchingOutside = false;

    public SwipeTouchListener(Context context, boolean enabled){
        swipeEnabled = enabled;

        rightSwipeEnabled = swipeEnabled;
        leftSwipeEnabled = swipeEnabled;

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public SwipeTouchListener(Context context, boolean rightSwipeEnabled, boolean leftSwipeEnabled) {
        // swipeEnabled is true only if both directions are; with one direction enabled,
        // ACTION_MOVE and dismissing do nothing until setSwipeEnabled(true) is called.
        swipeEnabled = rightSwipeEnabled && leftSwipeEnabled;

        this.rightSwipeEnabled = rightSwipeEnabled;
        this.leftSwipeEnabled = leftSwipeEnabled;

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        // handleTouch returns true only for a move during a swipe, which makes RecyclerView route
        // the rest of the gesture to onTouchEvent.
        boolean handled = false;
        View view_touched;
        if ((view_touched = view.findChildViewUnder(motionEvent.getX(), motionEvent.getY())) != null)
            handled = handleTouch(view, view_touched, motionEvent);

        return handled;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        // Check for views below to support swiping

        View view_touched;
        if ((view_touched = view.findChildViewUnder(motionEvent.getX(), motionEvent.getY())) != null) {
            touchingOutside = false;

            handleTouch(view, view_touched, motionEvent);
        }
        else {
            final int action = motionEvent.getActionMasked();

            if(action == MotionEvent.ACTION_MOVE) {
                touchingOutside = true;
            }
            else if((touchingOutside && action == MotionEvent.ACTION_UP) || action == MotionEvent.ACTION_CANCEL)  {
                touchingOutside = false;
                if(touchedView != null) {
                    final View settled = touchedView;
                    touchedView.animate().translationX(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (openView == settled) {
                                openView = null;
                            }
                        }
                    });
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                touchedView = null;
                pendingView = null;
                swiping = false;
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Animates the open item back to its closed position and clears the swipe state
     * */
    public void resetSwipe() {
        // openView is cleared only when the 200 ms animation ends, so isOpenView stays true for
        // that row until then.
        if(openView != null) {
            openView.animate().translationX(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    openView = null;
                }
            });
            swipedView = null;
            touchedView= null;
            revealView = null;
        }
    }

    /**
     * Converts the event's screen coordinates into the RecyclerView's local space and picks the
     * first child whose hit rect contains the point; touchedView keeps its previous value when no
     * child does.
     */
    public void updateTouchedView(RecyclerView view, MotionEvent motionEvent){
        Rect rect = new Rect();
        if (view == null) {
            return;
        }
        int listViewSize = view.getChildCount();
        int listViewCoords[] = new int[2];
        view.getLocationOnScreen(listViewCoords);
        int x = (int) motionEvent.getRawX() - listViewCoords[0];
        int y = (int) motionEvent.getRawY() - listViewCoords[1];
        View child;
        for (int i = 0; i < listViewSize; i++) {
            child = view.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                touchedView = child;
                break;
            }
        }
    }

    /**
     * A dx of 1 picks the right reveal view, and any other value, including -1 and 0, picks the
     * left one; non-SwipeViewHolder rows give null.
     */
    public View getRevealViewOf(RecyclerView recyclerView, View touchedView, float dx) {
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(touchedView);

        if(viewHolder instanceof SwipeViewHolder) {
            SwipeViewHolder holder = (SwipeViewHolder) viewHolder;
            if (dx == 1) {
                return holder.getRightRevealView();
            } else {
                return holder.getLeftRevealView();
            }
        } else {
            return null;
        }
    }



    /**
     * Null for rows whose holder is not a SwipeViewHolder, which keeps them from moving because
     * pendingView stays null.
     */
    public View getItemFrontView(RecyclerView recyclerView, View touchedView) {
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(touchedView);


        if(viewHolder instanceof SwipeViewHolder) {
            return ((SwipeViewHolder) viewHolder).getFrontView();
        } else {
            return null;
        }
    }

    public boolean isOpenView(View view){
        return openView != null && view != null && view == openView;
    }

    private boolean handleTouch(RecyclerView mRecyclerView, View view, MotionEvent motionEvent){

        int position;

        switch (motionEvent.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                if (interactionLocked) {
                    break;
                }

                // Try to update with description views
                updateTouchedView(mRecyclerView, motionEvent);

                pendingView = getItemFrontView(mRecyclerView, view);


                if (touchedView != null) {
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        velocityTracker.clear();
                    }
                    velocityTracker.addMovement(motionEvent);
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();

                    if(pendingView != null){
                        // Reports a possible swipe start with direction 0 as soon as a swipeable
                        // row is pressed.
                        callback.onSwipeStarted(view, mRecyclerView.getChildAdapterPosition(view), 0);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null || interactionLocked) {
                    break;
                }

                deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Dismisses when a swipe has moved more than half the row's width. It also
                // dismisses when the horizontal fling is within the system bounds, faster than the
                // vertical one and in the drag's direction. Example: on a 400 px row, a 250 px
                // drag to the right dismisses right.
                if (Math.abs(deltaX) > view.getWidth() / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                if (dismiss && swipeEnabled) {

                    View openedView = getItemFrontView(mRecyclerView, view);
                    // For a row that is already open, a fling opposite its open side goes through
                    // swipeItem, and one toward that side goes through settleView, which animates
                    // it to 0.
                    if (isOpenView(openedView)) {
                        final int opIsLeftSwipe = !(dismissRight) ? -1 : 1;

                        if (opIsLeftSwipe != (int) Math.signum(openView.getTranslationX())) {
                            swipeItem(mRecyclerView, view, !(dismissRight) ? -1 : 1);
                        } else {
                            position = mRecyclerView.getChildAdapterPosition(view);
                            settleView(touchedView, view, position, 0);
                        }

                    } else {

                        // A closed row opens only in a direction that is enabled.
                        if((!(dismissRight) && leftSwipeEnabled) || (dismissRight && rightSwipeEnabled)) {
                            swipeItem(mRecyclerView, view, !(dismissRight) ? -1 : 1);
                        }
                    }

                } else {
                    // dismiss
                    if (!swiping) {

                        View curView = getItemFrontView(mRecyclerView, view);

                        // A tap on an open row returns here without onItemClicked and without the
                        // reset at the end of this case; the next ACTION_DOWN clears the tracker
                        // for reuse.
                        if(isOpenView(curView)) {

                            return false;
                        }

                        callback.onItemClicked(curView, mRecyclerView.getChildAdapterPosition(view));
                    } else {

                        if (touchedView != null && revealView != null) { //Something to handle
                            int isLeftSwipe = (int) Math.signum(touchedView.getTranslationX());
                            float width = revealView.getWidth();
                            // The reveal percentage is the front view's offset over the reveal
                            // view's width, and isLeftSwipe holds the sign of the offset. Example:
                            // 130 px over a 200 px reveal is 65%, which opens; 100 px is 50%,
                            // which settles back.
                            float revealPercent = (Math.abs(touchedView.getTranslationX()) * 100) / width;

                            View curView = getItemFrontView(mRecyclerView, view);

                            // A fully revealed open row stays open without settling.
                            if(isOpenView(curView) && revealPercent >= 100) {
                                // stays open
                            } else if (revealPercent >= 60) { //Open
                                swipeItem(mRecyclerView, view, isLeftSwipe);
                            } else {  //Settle
                                settleView(touchedView, view, mRecyclerView.getChildAdapterPosition(view), 0);
                            }
                        }
                    }

                }

                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                // restart
                touchedView = null;
                pendingView = null;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                if (velocityTracker == null || !swipeEnabled) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe starts once the horizontal drag passes the slop while the vertical drag
                // stays under half of it. Example: with a slop of 8, dx 20 and dy 9 start a swipe,
                // but dy 11 does not.
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {

                    swiping = true;
                    slopOffset = (deltaX > 0 ? touchSlop : -touchSlop);


                }
                if (swiping) {

                    // Dragging an open row starts from its open position, because the reveal width
                    // times the sign of its offset is added. Example: a row open left at -200 with
                    // a 200 px reveal, dragged 50 px right with a slop of 8, gets 50 - 200 - 8 =
                    // -158.
                    if(isOpenView(pendingView)) {
                        if (touchedView != null && revealView != null) {
                            touchedView = pendingView;
                            float isLeftSwipe = (Math.signum(touchedView.getTranslationX()));

                            deltaX += isLeftSwipe * (revealView.getWidth());

                            deltaX = deltaX - slopOffset;
                            float width = revealView.getWidth();
                            if (Math.abs(deltaX) <= width) { //Opening a open view go back
                                touchedView.setTranslationX(deltaX);
                            }
                        }
                    } else {
                        // The direction after the slop picks the reveal view; the row follows the
                        // finger only within the reveal width and stays at its last offset beyond
                        // it.
                        float dX = Math.signum(deltaX - slopOffset);
                        if ((touchedView = pendingView) != null) {
                            revealView = getRevealViewOf(mRecyclerView, view, dX);
                            View rView = revealView;

                            if (((leftSwipeEnabled && dX == -1) || (rightSwipeEnabled && dX == 1))) {

                                deltaX = deltaX - slopOffset;
                                if (rView != null) {
                                    float width = rView.getWidth();
                                    if (Math.abs(deltaX) <= width) { //Opening a open view go back
                                        touchedView.setTranslationX(deltaX);
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                if (touchedView != null && swiping) {
                    settleView(touchedView, view, mRecyclerView.getChildAdapterPosition(view), 0);
                }

                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                touchedView = null;
                pendingView = null;
                swiping = false;
                break;
            }
        }
        return false; //handled
    }




    /**
     * Whether the view was open is captured before animating: it counts as open only if it is
     * openView and either no row was swiped or it is that swiped row. Only then does the animation
     * end clear openView and report onItemClosed.
     */
    public void settleView(final View animateView, final View listItem, final int position, final int direction) {

        boolean alreadyOpenView = (swipedView == null || animateView == swipedView) && isOpenView(animateView);



        final boolean isOpen = alreadyOpenView;
        if (animateView != null) {
            animateView.animate().translationX(0).setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (isOpen) {
                                openView = null;
                                callback.onItemClosed(listItem, position, direction);
                            }
                        }
                    });
        }
    }


    /**
     * If touchedView is the open row, it is closed: openView and swipedView are cleared at once,
     * and onItemClosed is reported after the animation. Otherwise any previously swiped row is
     * animated back without a callback, onSwipeStarted is reported, and touchedView slides to
     * direction times the reveal width, for example -200 for direction -1 and a 200 px reveal,
     * with onItemSwiped at the end. With no reveal view, or one of zero width, only onSwipeStarted
     * fires.
     */
    public void swipeItem(final RecyclerView mRecycler, final View cView, final int direction){
        final RecyclerView.ViewHolder holder = mRecycler.getChildViewHolder(cView);
        final int position = mRecycler.getChildAdapterPosition(cView);

        if (holder instanceof SwipeViewHolder) {
            if(isOpenView(touchedView)) {
                touchedView.animate().translationX(0).setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                callback.onItemClosed(cView, position, direction);
                            }
                        });
                swipedView = null;
                openView = null;
            } else {
                if (swipedView != null) {
                    swipedView.animate().translationX(0).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                }
                            });
                }
                callback.onSwipeStarted(cView, position, direction);
                if (revealView != null && revealView.getWidth() > 0) {
                    touchedView.animate()
                            .translationX(direction * revealView.getWidth())
                            .setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    callback.onItemSwiped(cView, position, direction);
                                }
                            });
                    // Set before the animation ends, so a touch during the animation already sees
                    // this row as open.
                    swipedView = openView = touchedView;
                }
            }
        }
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setCallback(SwipeCallback callback) {
        this.callback = callback;
    }

    public void setInteractionEnabled(boolean interactionEnabled){
        this.interactionLocked = !interactionEnabled;
    }



    public void setLeftSwipeEnabled(boolean bool){

        leftSwipeEnabled = bool;

    }

    public void setRightSwipeEnabled(boolean bool){
        rightSwipeEnabled = bool;

    }


    /**
     * direction is -1 for left and 1 for right, and 0 when it comes from ACTION_DOWN or
     * settleView.
     */
    public interface SwipeCallback {
        void onItemSwiped(View item, int position, int direction);
        void onItemClicked(View item, int position);
        void onItemClosed(View item, int position, int direction);
        void onSwipeStarted(View item, int position, int direction);
    }

    /**
     * Rows must extend this to be swiped: the front view is the one translated, and the width of
     * the left or right reveal view sets how far it opens.
     */
    public static abstract class SwipeViewHolder extends RecyclerView.ViewHolder {
        protected SwipeViewHolder(View itemView) {
            super(itemView);
        }
        protected abstract View getLeftRevealView();
        protected abstract View getRightRevealView();
        protected abstract View getFrontView();
    }
}
