package com.ixreto;

/**
 * Attribute id arrays that custom views pass to obtainStyledAttributes and read by index.
 */
public final class AttrIdTable {
    /** MEditTextPlus: right icon colour, right icon, left icon colour, left icon, text colour, hint, input type. */
    public static final int[] attrIdSet48 = R.styleable.MEditTextPlus;

    private AttrIdTable() {
    }
}
