/*
 * Lays out children in rows that wrap when the width runs out, or in columns that wrap when the
 * height runs out, depending on orientation. onMeasure calls buildRows or buildColumns repeatedly;
 * each call consumes children until one no longer fits, then swaps the info object with its
 * scratch copy so counts and the largest child size carry over. The result gives the measured size
 * and maxRowHeight or maxColumnWidth. onLayout walks the children again with that maximum, so it
 * depends on onMeasure having run first.
 */
package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixreto.android.uem2.application.utils.ImageUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * WrappingViewGroup Component that arranges its children horizontally or vertically.
 */
public class WrappingViewGroup extends ViewGroup {
    /**
     * Orientation values.
     */
    public enum Orientation {
        E_VERTICAL,
        E_HORIZONTAL
    }

    /**
     * Counter for generateViewId, starting at 1.
     */
    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    /**
     * State of a row pass: the available width, the index of the next child to place, the rows
     * started so far and the tallest child content height seen.
     */
    public class RowInfo {
        public int groupWidth;
        public int viewListIndex;
        public int rowCount;
        public int rowHeight;

        @Override
        public String toString() {
            return "iGroupWidth " + groupWidth + " iViewListIndex " + viewListIndex + " iRowCount " + rowCount + " iRowHeight " + rowHeight;
        }
    }

    /**
     * State of a column pass: the available height, the next child index, the columns started and
     * the widest child.
     */
    private class ColumnInfo {
        private int groupHeight;
        private int viewListIndex;
        private int columnCount;
        private int columnWidth;
    }

    /**
     * The scratch objects receive each pass's output and are then swapped with the main ones.
     */
    private RowInfo rows;
    private RowInfo rowsScratch;
    private ColumnInfo columns;
    private ColumnInfo columnsScratch;

    /**
     * Orientation in which children are arranged.
     */
    private final Orientation orientation;

    /**
     * iSpacing Spacing between inner elements.
     */
    protected final int spacing;

    /**
     * iMaxRowHeight Maximum row height.
     */
    protected int maxRowHeight = 0;

    /**
     * maxColumnWidth Maximum column width.
     */
    private int maxColumnWidth = 0;

    /**
     * Generate id.
     *
     * @return id Returns calculated id.
     */
    public static int generateViewId() {
        // Compare-and-set loop: if another thread changes the counter between the read and the
        // write, the set fails and the read repeats, so concurrent callers never get the same
        // value. Values run from 1 to 0x00FFFFFF and then wrap to 1, never 0.
        for (; ; ) {
            final int result = nextGeneratedId.get();

            int newValue = result + 1;

            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.

            if (nextGeneratedId.compareAndSet(result, newValue)) return result;
        }
    }

    /**
     * Constructor has following parameters
     *
     * @param context     {@link Context}.
     * @param orientation {@link Orientation}.
     * @param spacing     {@link Integer}.
     */
    public WrappingViewGroup(Context context, Orientation orientation, int spacing) {
        super(context);

        this.orientation = orientation;
        // All layout arithmetic uses the value ImageUtils.dpToPixels returns for the spacing
        // argument.
        this.spacing = ImageUtils.dpToPixels(context, spacing);

        // Only the pair for this orientation is created; the other stays null, and onMeasure
        // touches only the matching pair.
        switch (this.orientation) {
            case E_HORIZONTAL:
                rows = new RowInfo();
                rowsScratch = new RowInfo();
                break;
            case E_VERTICAL:
                columns = new ColumnInfo();
                columnsScratch = new ColumnInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Height for the horizontal case: one spacing above plus each row's height and spacing.
     * Example: 2 rows of height 40 with spacing 10 give 10 + 2*50 = 110, plus vertical padding. A
     * positive parent height caps this at the inner height, and with no children the full inner
     * height is used.
     */
    private int measureHeight(WrappingViewGroup.RowInfo pRows, int pParentHeight) {
        int iRowCount = getRowCount(pRows);
        int iDesiredHeight;

        if (pParentHeight <= 0)
            iDesiredHeight = (iRowCount > 0 ? spacing : 0) + iRowCount * (pRows.rowHeight + spacing);
        else {
            if (getChildCount() > 0)
                iDesiredHeight = Math.min(pParentHeight - (getPaddingTop() + getPaddingBottom()),
                        (iRowCount > 0 ? spacing : 0) + iRowCount * (pRows.rowHeight + spacing));
            else
                iDesiredHeight = pParentHeight - (getPaddingTop() + getPaddingBottom());
        }

        return iDesiredHeight + (getPaddingTop() + getPaddingBottom());
    }

    /**
     * Width for the vertical case, computed the same way from the column count and the widest
     * column.
     */
    private int measureWidth(WrappingViewGroup.ColumnInfo pColumns, int pParentWidth) {
        int iDesiredWidth;

        if (pParentWidth <= 0)
            iDesiredWidth = (pColumns.columnCount > 0 ? spacing : 0) + pColumns.columnCount * (pColumns.columnWidth + spacing);
        else {
            if (getChildCount() > 0)
                iDesiredWidth = Math.min(pParentWidth - (getPaddingRight() + getPaddingLeft()),
                        (pColumns.columnCount > 0 ? spacing : 0) + pColumns.columnCount * (pColumns.columnWidth + spacing));
            else
                iDesiredWidth = pParentWidth - (getPaddingRight() + getPaddingLeft());
        }

        return iDesiredWidth + (getPaddingRight() + getPaddingLeft());
    }

    /**
     * Fills one column starting from pColumns' counts, measuring children from viewListIndex and
     * advancing it while they fit the available height. The first child that does not fit
     * increments columnCount, which ends the loop and leaves that child for the next call. With no
     * height limit, each child becomes its own column.
     */
    private void buildColumns(WrappingViewGroup.ColumnInfo pColumns, WrappingViewGroup.ColumnInfo pScratch) {
        pScratch.columnCount = pColumns.columnCount;
        int nextHeightIncrement = spacing;
        pScratch.columnWidth = pColumns.columnWidth;
        pScratch.viewListIndex = pColumns.viewListIndex;

        while (pColumns.columnCount >= pScratch.columnCount && pScratch.viewListIndex < getChildCount()) {
            View child = getChildAt(pScratch.viewListIndex);

            // Measuring with unspecified specs first gives the natural size.
            child.measure(0, 0);

            int viewHeight = child.getMeasuredHeight();
            int padding = child.getPaddingTop() + child.getPaddingBottom();
            int groupHeight = pColumns.groupHeight - padding - (spacing + spacing);

            // A child taller than the available height minus its padding and two spacings is
            // remeasured with that height as an upper bound.
            if (pScratch.groupHeight > 0 && groupHeight < viewHeight) {
                child.measure(0, MeasureSpec.makeMeasureSpec(groupHeight, MeasureSpec.AT_MOST));
                viewHeight = groupHeight;
            }

            pScratch.columnWidth = Math.max(pScratch.columnWidth, child.getMeasuredWidth());
            nextHeightIncrement += viewHeight + spacing;

            if (pColumns.groupHeight <= 0) {
                pScratch.viewListIndex++;
                pScratch.columnCount++;
            } else if (nextHeightIncrement + child.getPaddingBottom() <= pColumns.groupHeight) {
                pScratch.viewListIndex++;
            } else {
                pScratch.columnCount++;
            }
        }
    }

    protected int getRowCount(WrappingViewGroup.RowInfo pRows) {
        return pRows.rowCount;
    }

    /**
     * Fills one row the same way. Example: available width 100, spacing 10 and three children 30
     * wide without padding. The running width goes 10, 40 (50 with spacing, fits), 80 (90 fits),
     * 120 (130 > 100). So the third child increments rowCount and is placed in row 2 by the next
     * call.
     */
    protected void buildRows(final WrappingViewGroup.RowInfo pRows, WrappingViewGroup.RowInfo pScratch) {
        pScratch.rowCount = pRows.rowCount;
        int nextWidthIncrement = spacing;
        pScratch.rowHeight = pRows.rowHeight;
        pScratch.viewListIndex = pRows.viewListIndex;

        while (pRows.rowCount >= pScratch.rowCount && pScratch.viewListIndex < getChildCount()) {
            View child = getChildAt(pScratch.viewListIndex);

            child.measure(0, 0);

            int viewWidth = child.getMeasuredWidth();
            int padding = child.getPaddingLeft() + child.getPaddingRight();
            // A child wider than the available width, adjusted by its padding and two spacings, is
            // remeasured with that width as an upper bound.
            int groupWidth = pRows.groupWidth + padding - (spacing + spacing);

            if (pRows.groupWidth > 0 && groupWidth < viewWidth) {
                child.measure(MeasureSpec.makeMeasureSpec(groupWidth, MeasureSpec.AT_MOST), 0);
                viewWidth = groupWidth;
            }

            int viewHeight = child.getMeasuredHeight();
            int yPadding = child.getPaddingTop() + child.getPaddingBottom();
            int xPadding = child.getPaddingLeft() + child.getPaddingRight();

            // rowHeight carries over between calls through the swap, so it ends as the tallest
            // content height over all rows.
            pScratch.rowHeight = Math.max(pScratch.rowHeight, viewHeight - yPadding);
            nextWidthIncrement += viewWidth - xPadding;

            if (pRows.groupWidth <= 0) {
                pScratch.viewListIndex++;
                pScratch.rowCount++;
            } else if (nextWidthIncrement + spacing <= pRows.groupWidth) {
                pScratch.viewListIndex++;
                nextWidthIncrement += spacing;
            } else {
                pScratch.rowCount++;
            }
        }
    }

    /**
     * -1 means no child is justified; overriding it to return an index pins that child to the
     * right edge in rows or the bottom edge in columns.
     */
    protected int getJustifiableChildViewIndex() {
        return -1;
    }

    /**
     * Places children in measuring order with the same wrap rule, using maxRowHeight or
     * maxColumnWidth from the last onMeasure.
     */
    @Override
    protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
        int childTop;
        int childLeft;
        int childRight;
        int childBottom;
        int xStart = spacing;
        int yStart = spacing;

        // Converts the bounds to the group's own coordinates, so pRight and pBottom become its
        // width and height.
        pRight -= pLeft;
        pBottom -= pTop;
        pLeft = 0;
        pTop = 0;

        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            View child = getChildAt(childIndex);

            // Positions advance by content size only; a child's padding is placed outside its slot
            // by moving its edges outward.
            int viewWidth = child.getMeasuredWidth() - child.getPaddingLeft() - child.getPaddingRight();
            int viewHeight = child.getMeasuredHeight() - child.getPaddingTop() - child.getPaddingBottom();

            switch (orientation) {
                case E_HORIZONTAL:
                    // Wraps to a new row when the child plus trailing spacing would pass the right
                    // edge; every row is maxRowHeight tall.
                    if (pLeft + xStart + viewWidth + spacing > pRight) {
                        yStart += (maxRowHeight + spacing);
                        xStart = spacing;
                    }

                    // Centers the content vertically in the row; e.g. row height 40 and content 20
                    // give an offset of 10.
                    int vCenter = ((maxRowHeight - viewHeight) / 2);
                    childTop = pTop + yStart + vCenter;
                    childBottom = childTop + child.getMeasuredHeight();
                    childTop = childTop - child.getPaddingTop();

                    // The justifiable child is aligned to the right boundary.
                    if (childIndex == getJustifiableChildViewIndex()) {
                        childLeft = pRight - child.getMeasuredWidth();

                        // Pushing xStart past the right edge forces the next child onto a new row.
                        xStart = pRight + spacing;

                        childRight = pRight;
                    } else {
                        childLeft = pLeft + xStart;
                        childRight = childLeft + child.getMeasuredWidth();
                        childLeft = childLeft - child.getPaddingLeft();

                        xStart = xStart + viewWidth + spacing;
                    }

                    child.layout(childLeft, childTop, childRight, childBottom);
                    break;
                case E_VERTICAL:
                    // Wraps to a new column when the child would pass the bottom edge; the next
                    // column starts maxColumnWidth plus one spacing further right, since yStart
                    // was just reset to spacing.
                    if (pTop + yStart + viewHeight + child.getPaddingBottom() > pBottom) {
                        yStart = spacing;
                        xStart += (maxColumnWidth + yStart);
                    }

                    // Centers the content horizontally in the column.
                    int hCenter = ((maxColumnWidth - viewWidth) / 2);
                    childLeft = pLeft + xStart + hCenter;
                    childRight = childLeft + viewWidth + child.getPaddingLeft() + child.getPaddingRight();
                    childLeft = childLeft - child.getPaddingLeft();

                    // The justifiable child is aligned to the bottom boundary.
                    if (childIndex == getJustifiableChildViewIndex()) {
                        childTop = pBottom - (viewHeight + child.getPaddingBottom() + child.getPaddingTop());
                        // Pushing yStart past the bottom forces the next child into a new column.
                        yStart = pBottom + spacing;
                        childBottom = pBottom;
                    } else {
                        childTop = pTop + yStart;
                        childBottom = childTop + viewHeight + child.getPaddingBottom() + child.getPaddingTop();
                        childTop = childTop - child.getPaddingTop();

                        yStart = yStart + viewHeight + spacing;
                    }

                    child.layout(childLeft, childTop, childRight, childBottom);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Measures in passes: each buildRows or buildColumns call fills one row or column into the
     * scratch object, which is swapped in so the next pass continues from the next unplaced child,
     * until every child is placed.
     */
    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        int parentWidth;
        int parentHeight;

        switch (orientation) {
            case E_HORIZONTAL:
                parentWidth = MeasureSpec.getSize(pWidthMeasureSpec);
                parentHeight = MeasureSpec.getSize(pHeightMeasureSpec);
                rows.groupWidth = parentWidth - (getPaddingRight() + getPaddingLeft());
                rowsScratch.groupWidth = parentWidth - (getPaddingRight() + getPaddingLeft());
                // Starts at one row with no children placed and zero height.
                rows.rowCount = 1;
                rows.viewListIndex = 0;
                rows.rowHeight = 0;
                int childCount = getChildCount();

                while (rows.viewListIndex < childCount) {
                    buildRows(rows, rowsScratch);

                    WrappingViewGroup.RowInfo temp = rows;

                    rows = rowsScratch;
                    rowsScratch = temp;
                }

                // Stored for onLayout, which uses it as the height of every row.
                maxRowHeight = rows.rowHeight;

                // The width is taken from the spec as given; only the height depends on the rows.
                setMeasuredDimension(parentWidth, measureHeight(rows, parentHeight));
                break;
            case E_VERTICAL:
                parentHeight = MeasureSpec.getSize(pHeightMeasureSpec);
                parentWidth = MeasureSpec.getSize(pWidthMeasureSpec);
                columns.groupHeight = parentHeight - (getPaddingTop() + getPaddingBottom());
                columnsScratch.groupHeight = parentHeight - (getPaddingTop() + getPaddingBottom());
                columns.columnCount = 1;
                columns.viewListIndex = 0;
                columns.columnWidth = 0;

                while (columns.viewListIndex < getChildCount()) {
                    buildColumns(columns, columnsScratch);

                    WrappingViewGroup.ColumnInfo temp = columns;

                    columns = columnsScratch;
                    columnsScratch = temp;
                }

                // Stored for onLayout, which uses it as the width of every column.
                maxColumnWidth = columns.columnWidth;

                // The height is taken from the spec as given; only the width depends on the
                // columns.
                setMeasuredDimension(measureWidth(columns, parentWidth), parentHeight);
                break;
            default:
                break;
        }
    }
}
