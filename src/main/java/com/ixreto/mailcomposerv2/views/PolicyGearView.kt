/*
 * A frame layout that inflates the policy gear icon layout into itself and lets callers show or
 * hide its count text.
 */
package com.ixreto.mailcomposerv2.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.ixreto.R

class PolicyGearView : FrameLayout {

    constructor(aContext: Context) : this(aContext, null)

    constructor(aContext: Context, aAttrs: AttributeSet?) : super(aContext, aAttrs) {
        View.inflate(aContext, R.layout.policy_gear_icon, this)
    }

    fun setNotificationSpotVisible(aVisible: Boolean) {
        if (aVisible) {
            findViewById<TextView>(R.id.policy_count_text).visibility = VISIBLE
        } else {
            // GONE removes the count text from layout instead of only making it invisible.
            findViewById<TextView>(R.id.policy_count_text).visibility = GONE
        }
    }
}
