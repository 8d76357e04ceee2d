package com.ixreto;

/**
 * Styleable attribute arrays under the names the views use; each hands on to its R.styleable array.
 */
public final class AttrIdTable {
    /** MEditTextPlus attributes. */
    public static final int[] attrIdSet48 = R.styleable.MEditTextPlus;
    /** RecipientInputLayout attributes. */
    public static final int[] attrIdSet114 = R.styleable.RecipientInputLayout;

    private AttrIdTable() {
    }
}
