/*
 * Draws one policy button as an icon over a label, styled from XML attributes, and forwards every
 * tap to the shared HeaderProvider through bindView. Enabled, disabled and highlighted states are
 * shown only through click handling and the colours of the icon and label. Unhighlighting restores
 * the same colours as the enabled state.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.policy

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ixreto.R
import com.ixreto.composer.HeaderProvider

class PolicyButton(aContext: Context, attrs: AttributeSet?) : FrameLayout(aContext, attrs), View.OnClickListener {

    /**
     * Must be assigned before the first tap; PoliciesView sets it for each button in its init.
     */
    lateinit var presenter: HeaderProvider

    init {
        FrameLayout.inflate(context, R.layout.policy_button, this)
        attrs?.let{
            // The icon and label are read by index from the PolicyButton styleable. With no XML
            // attributes, both stay as inflated.
            val attrsArray = context.obtainStyledAttributes(attrs, R.styleable.PolicyButton)
            val icon = findViewById<ImageView>(R.id.policy_button_icon)
            icon.setImageDrawable(attrsArray.getDrawable(0))
            val label = findViewById<TextView>(R.id.policy_button_label)
            label.text = attrsArray.getString(1)
        }
        this.setOnClickListener( this )
    }

    override fun onClick(view: View?) {
        presenter.bindView(view!!)
    }

    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            isClickable = true
            findViewById<ImageView>(R.id.policy_button_icon).colorFilter = null
            findViewById<TextView>(R.id.policy_button_label).setTextColor(resources.getColor(R.color.material_light_text))
        } else {
            // An unclickable button no longer delivers taps, so the presenter cannot change the
            // policy of a disabled button.
            isClickable = false
            findViewById<ImageView>(R.id.policy_button_icon).setColorFilter(resources.getColor(R.color.greyed_out_icon))
            findViewById<TextView>(R.id.policy_button_label).setTextColor(resources.getColor(R.color.greyed_out_text))
        }

    }

    fun setHighlighted(isHighlighted: Boolean) {
        if(isHighlighted) {
            findViewById<ImageView>(R.id.policy_button_icon).setColorFilter(resources.getColor(R.color.button))
            findViewById<TextView>(R.id.policy_button_label).setTextColor(resources.getColor(R.color.button))
        } else {
            findViewById<ImageView>(R.id.policy_button_icon).colorFilter = null
            findViewById<TextView>(R.id.policy_button_label).setTextColor(resources.getColor(R.color.material_light_text))
        }
    }
}
