/*
 * Holds a start index and a non-negative length, and compares ranges by both values.
 */
package com.ixreto.android.uem2.application.ui;

/**
 * Start index / length pair.
 */
public class Range {
    public int start;
    public int length;

    /**
     * Constructor; a negative length is treated as zero.
     */
    public Range(int iStart, int iLength) {
        if (iLength < 0)
            iLength = 0;

        this.length = iLength;
        this.start = iStart;
    }

    /**
     * Return last index in range
     *
     * @return int
     */
    public int getLastIndex() {
        // An empty range has no last index and gives -1; otherwise e.g. start 3 and length 4 give
        // 6.
        if (this.length == 0)
            return -1;

        return this.start + this.length - 1;
    }

    @Override
    public boolean equals(Object pObject) {
        if (!(pObject instanceof Range))
            return false;

        Range range = (Range) pObject;

        return range != null && range.start == this.start && range.length == this.length;
    }

    @Override
    public int hashCode() {
        // Every instance returns the same hash, which stays consistent with equals.
        return 42;
    }
}
