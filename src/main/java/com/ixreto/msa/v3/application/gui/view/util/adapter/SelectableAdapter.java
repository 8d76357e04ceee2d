/*
 * Keeps a single position, used in modes 1 and 3, and a sorted set of positions, used in mode 2,
 * plus a swipe anchor. isSelected reads whichever one the current mode uses, and each change
 * redraws only the rows it touches. The mode, the single position and the set are saved to a
 * Bundle and restored with a full redraw; the anchor is not saved. Positions are not shifted when
 * items are inserted or removed, so callers must clear or reset them.
 */
package com.ixreto.msa.v3.application.gui.view.util.adapter;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * RecyclerView adapter with a selection. In mode 1 one row (the opened one) is selected, in mode
 * 2 any set of rows, and in mode 3 a swiped row is anchored while the single selection stays.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements SelectableListAdapter {

    private static final String KEY_MODE = "selectionMode";
    private static final String KEY_SINGLE = "singlePosition";
    private static final String KEY_SELECTED = "selectedPositions";

    /**
     * Sorted, so positions come out in ascending order.
     */
    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    private int selectionMode = 1;
    /**
     * A value of -1 means no row.
     */
    private int singlePosition = -1;
    private int anchorPosition = -1;
    private int anchorDirection = 0;

    @Override
    public int getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
    }

    public int getSinglePosition() {
        return singlePosition;
    }

    /**
     * Marks the row as the single selection and redraws the old and the new row.
     */
    public void setSinglePosition(int position) {
        int old = singlePosition;
        singlePosition = position;
        // The bounds checks skip the redraw for -1 or for a stale position past the end of the
        // list.
        if (old >= 0 && old < getItemCount()) {
            notifyItemChanged(old);
        }
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    /**
     * Clears the single selection.
     */
    public void refreshSingle() {
        setSinglePosition(-1);
    }

    public boolean isSelected(int position) {
        if (selectionMode == 2) {
            // Example: in mode 2 with the set {2, 5}, row 5 counts as selected even if
            // singlePosition is 3.
            return selectedPositions.contains(position);
        }
        return position == singlePosition;
    }

    public void toggleSelection(int position) {
        // remove returns false when the position was absent, so one call either adds or removes
        // it.
        if (!selectedPositions.remove(position)) {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public int[] getSelectedPositions() {
        int[] positions = new int[selectedPositions.size()];
        int index = 0;
        for (Integer position : selectedPositions) {
            positions[index++] = position;
        }
        return positions;
    }

    public List<Integer> getSelectedPositionList() {
        return new ArrayList<>(selectedPositions);
    }

    /**
     * Clears the multiple selection and redraws the rows that were selected.
     */
    public void refreshSelected() {
        // The positions are copied first so the rows can be redrawn after the set is cleared, and
        // then draw as unselected.
        List<Integer> old = getSelectedPositionList();
        selectedPositions.clear();
        for (Integer position : old) {
            notifyItemChanged(position);
        }
    }

    public void setAnchor(int position, int direction) {
        anchorPosition = position;
        anchorDirection = direction;
    }

    public int getAnchorPosition() {
        return anchorPosition;
    }

    public int getAnchorDirection() {
        return anchorDirection;
    }

    /**
     * Drops the swiped row; a swipe mode without an anchor goes back to single selection.
     */
    public void resetAnchor() {
        anchorPosition = -1;
        anchorDirection = 0;
        // Modes 1 and 2 stay as they are.
        if (selectionMode == 3) {
            selectionMode = 1;
        }
    }

    @Override
    public Bundle saveInstanceState() {
        Bundle state = new Bundle();
        state.putInt(KEY_MODE, selectionMode);
        state.putInt(KEY_SINGLE, singlePosition);
        state.putIntArray(KEY_SELECTED, getSelectedPositions());
        return state;
    }

    @Override
    public void restoreInstanceState(Bundle state) {
        // The defaults match the fields' starting values, so a bundle without these keys restores
        // a fresh state.
        selectionMode = state.getInt(KEY_MODE, 1);
        singlePosition = state.getInt(KEY_SINGLE, -1);
        selectedPositions.clear();
        int[] positions = state.getIntArray(KEY_SELECTED);
        if (positions != null) {
            for (int position : positions) {
                selectedPositions.add(position);
            }
        }
        // The whole list is redrawn, since any row's selection may have changed.
        notifyDataSetChanged();
    }
}
