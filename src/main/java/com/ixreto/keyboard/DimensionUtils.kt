/*
 * Converts dp to whole pixels by the view's display density, e.g. 200dp at density 2.0 gives 400.
 */
package com.ixreto.keyboard

import android.util.TypedValue
import android.view.View
import kotlin.math.roundToInt

fun View.dpToPx(dp: Float): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        resources.displayMetrics
    ).roundToInt()
