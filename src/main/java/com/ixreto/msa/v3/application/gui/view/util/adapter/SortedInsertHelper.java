/*
 * Adds one item with a binary search and a single insert; the adapter stays sorted only if it was
 * already sorted by the same comparator.
 */
package com.ixreto.msa.v3.application.gui.view.util.adapter;

import android.widget.ArrayAdapter;

import java.util.Comparator;

/**
 * Inserts into an already sorted ArrayAdapter at the place the comparator gives.
 */
public final class SortedInsertHelper {

    private SortedInsertHelper() {
    }

    /**
     * Binary search for the first position whose item compares greater than the new one, so equal
     * items keep their order of arrival. Returns the position used.
     */
    public static <T> int insertSorted(ArrayAdapter<T> adapter, T item, Comparator<? super T> comparator) {
        int low = 0;
        // An empty adapter skips the loop and inserts at 0.
        int high = adapter.getCount();
        while (low < high) {
            // The unsigned shift halves the sum correctly even if low + high overflows int.
            int middle = (low + high) >>> 1;
            // Example: with items [1, 3, 3, 5] and a new 3, both 3s compare ≤ 0 and move low
            // right, so the new one goes at index 3, after them.
            if (comparator.compare(adapter.getItem(middle), item) <= 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        adapter.insert(item, low);
        return low;
    }
}
