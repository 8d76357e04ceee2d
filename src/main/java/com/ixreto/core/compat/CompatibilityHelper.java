package com.ixreto.core.compat;

import android.content.Context;

import c.q.b_2;

public class CompatibilityHelper extends b_2 {

    /**
     * Returns true for every context, so callers never take an unsupported path.
     */
    public static boolean isSupported(Context context) {
        return true;
    }
}
