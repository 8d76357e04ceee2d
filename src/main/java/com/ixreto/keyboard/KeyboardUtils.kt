package com.ixreto.keyboard

import android.app.Activity
import android.view.View

/**
 * @param onKeyboardToggleAction A action to apply when keyboard has been switched
 */
fun Activity.attachKeyboardListener(onKeyboardToggleAction: (Boolean) -> Unit): KeyboardToggleListener? {
    return with(findViewById<View?>(android.R.id.content)) {
        val listener = KeyboardToggleListener(this, onKeyboardToggleAction)

        // When the content view is missing, nothing is registered and null is returned.
        this?.viewTreeObserver?.run {
            addOnGlobalLayoutListener(listener)
            // The caller gets the same instance that was registered, so it can be removed from
            // this observer later.
            listener
        }
    }
}
