package com.ixreto.msa.v3.application.presentation.extras;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Class defining dividers to be placed between RecyclerView Items.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Attributes set this item decorator is used as an attribute.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    /**
     * Current divider orientation.
     */
    private int orientation;
    /**
     * Divider's drawable.
     */
    private Drawable divider;

    /**
     * Constructor.
     *
     * @param context     current Context.
     * @param orientation current RecyclerView orientation.
     */
    public DividerItemDecoration(Context context, int orientation) {
        // The divider drawable comes from the theme's listDivider attribute. The TypedArray is
        // recycled right after reading, since it must not be used after recycle.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        setOrientation(orientation);
    }

    /**
     * Method drawing vertical dividers.
     *
     * @param c      canvas to draw on.
     * @param parent RecyclerView to decorate.
     */
    private void drawVerticalDividers(Canvas c, RecyclerView parent) {
        // Vertical dividers span the padded height of the list and start just right of each
        // child's right margin.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Only attached children are visited, so dividers are drawn only for laid-out items.
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Method drawing horizontal dividers.
     *
     * @param c      canvas to draw on.
     * @param parent RecyclerView to decorate.
     */
    private void drawHorizontalDividers(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Each divider starts below the child's bottom margin, is as tall as the drawable's
            // intrinsic height, and spans the padded width.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Orientation setter method.
     *
     * @param orientation RecyclerView orientation.
     */
    private void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // Reserves room after every item, including the last: below the item for VERTICAL, and to
        // its right for any other orientation value.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        // A vertical list gets horizontal lines between rows; any other orientation gets vertical
        // lines between columns.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontalDividers(c, parent);
        } else {
            drawVerticalDividers(c, parent);
        }
    }
}
