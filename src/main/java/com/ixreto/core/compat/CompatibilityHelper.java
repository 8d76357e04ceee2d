/*
 * MultiDexApplication subclass whose isSupported check returns true for every context.
 */
package com.ixreto.core.compat;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

public class CompatibilityHelper extends MultiDexApplication {

    public static boolean isSupported(Context context) {
        return true;
    }
}
