package com.ixreto.keyboard

import android.view.View
import android.view.ViewTreeObserver

open class KeyboardToggleListener(
    private val rootView: View?,
    private val onKeyboardToggleAction: (Boolean) -> Unit
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Last keyboard state storage (true = open)
     */
    private var keyboardOpen = false
    /**
     * Called whenever a global layout event has happened in view tree
     */
    override fun onGlobalLayout() {
        rootView?.run {
            // Inside run, rootView is the view's own topmost root. The difference is how much the
            // content view has shrunk within the window.
            val heightDiff: Int = this.rootView.height - this.height
            // Differences at or below 200dp count as closed, e.g. 525px at density 2.625.
            val marginOfError = dpToPx(200f)
            val isKeyboardOpen = heightDiff > marginOfError
            // The action runs only on a change of state, so no call happens until the keyboard
            // first opens.
            if (keyboardOpen != isKeyboardOpen) {
                onKeyboardToggleAction(isKeyboardOpen)
                keyboardOpen = isKeyboardOpen
            }
        }
    }
}
