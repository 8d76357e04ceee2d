/*
 * Hosts the composer's four policy buttons and relays between them, a PolicyPresenter and an
 * options dialog. Init inflates the layout, gives every button the same presenter and enables each
 * button by the signed-in account's entitlements. A button tap reaches the presenter, which calls
 * onComposerAction back here to open OptionsDialog. setSelectedItem and setListTag record a
 * choice, and onDismiss then forwards that choice to the presenter. The presenter drives button
 * state through the ComposerListener setters. setPolicyMap must run before taps do anything,
 * because the presenter ignores clicks until policies are loaded.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.policy

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.ixreto.R
import com.ixreto.android.uem2.application.utils.DataSource
import com.ixreto.android.uem2.application.utils.PolicySection
import com.ixreto.android.uem2.application.utils.PolicyType
import com.ixreto.auth.AuthManager
import com.ixreto.android.uem2.session.AuthRegistry
import com.ixreto.ui.dialog.listener.SelectionDialogListener
import com.ixreto.msa.v3.application.presentation.views.dialogs.OptionsDialog
import com.ixreto.composer.ComposerListener

class PoliciesView(aContext: Context, attrs: AttributeSet?) : FrameLayout(aContext, attrs),
    ComposerListener, SelectionDialogListener {

    var iPolicyPresenter: PolicyPresenter
    private var selectedItem: Int? = null
    private var listTag: Int? = null

    constructor(aContext: Context) : this(aContext, null)

    init {
        // The presenter is created before inflation so it can be handed to each button below, and
        // it keeps this view as its ComposerListener.
        iPolicyPresenter = PolicyPresenter(this)
        View.inflate(aContext, R.layout.policy_dashboard, this)
        val sendSecurePolicy = findViewById<PolicyButton>(R.id.send_secure_policy)
        sendSecurePolicy.presenter = iPolicyPresenter
        val stripFilesPolicy = findViewById<PolicyButton>(R.id.strip_files_policy)
        stripFilesPolicy.presenter = iPolicyPresenter
        val convertFilesPolicy = findViewById<PolicyButton>(R.id.convert_files_policy)
        convertFilesPolicy.presenter = iPolicyPresenter
        val stationeryPolicy = findViewById<PolicyButton>(R.id.add_stationary_policy)
        stationeryPolicy.presenter = iPolicyPresenter

        // Enable each policy button according to the signed-in account's entitlements
        AuthManager.getInstance().session.account?.key?.let {
            if (it.isNotEmpty()) {
                // The lookup uses the lowercased account key and requires a settings entry for
                // that key. With no account or an empty key, no entitlement check is applied and
                // the buttons keep their inflated state.
                val principal = AuthRegistry.getInstance().accountSettings[it.lowercase()]!!

                sendSecurePolicy.isEnabled =
                    principal.isEnabled("Gateway.Transport.CCM.V2")
                stripFilesPolicy.isEnabled =
                    principal.isEnabled("Gateway.Transport.Attachments.StripLink")
                convertFilesPolicy.isEnabled =
                    principal.isEnabled("Gateway.Transport.Attachments.Convert")
                stationeryPolicy.isEnabled =
                    principal.isEnabled("Gateway.Transport.Stationery")
            }
        }


    }

    fun setPolicyMap(
        aPolicyMap: Map<PolicyType, DataSource>,
        withRemoveOption: Boolean,
        aContext: Context
    ) {

        // Must run before any button tap: the presenter builds its dialog lists here and ignores
        // clicks until then.
        iPolicyPresenter.loadPolicies(aPolicyMap, withRemoveOption, aContext)
    }

    override fun onComposerAction(
        aContext: Context, type: Int,
        aDialogTitle: String, aPolicyItems: PolicySection, selection: Int
    ) {
        // Type 0 (secure send) shows each policy's description and details on two lines; the other
        // types show only the description.
        val policyContent = ArrayList<String>()
        for (pol in aPolicyItems.policies) {
            if (type == 0) {
                policyContent.add("${pol.description}\n${pol.details}")
            } else {
                policyContent.add(pol.description)
            }
        }
        // Both values are cleared first, so onDismiss acts only if they are set again while this
        // dialog is open, and a cancelled dialog does not reapply an earlier choice.
        selectedItem = null
        listTag = null
        OptionsDialog().show(
            aContext,
            aDialogTitle,
            policyContent,
            type,
            selection,
            this
        )
    }

    fun toggleVisibility() {
        if (this.visibility == VISIBLE)
            this.visibility = GONE
        else
            this.visibility = VISIBLE
    }

    override fun onDismiss(di: DialogInterface?) {
        // Both values must be present. For example, listTag 2 with selectedItem 3 highlights the
        // stationery button, stores the id of the fourth stationery entry and leaves
        // strip-and-link untouched.
        if (selectedItem != null && listTag != null)
            selectedItem?.let {
                listTag?.let { tag ->
                    setButtonHighlighted(tag, true)
                    iPolicyPresenter.onPolicySelected(tag, it)
                    // A secure-send choice (tag 0) disables the strip-and-link button and switches
                    // that policy off. This keeps the two mutually exclusive, as the presenter's
                    // bindView does in the other direction.
                    listTag?.let {
                        if(it == 0) {
                            setStripAndLinkEnabled(false)
                            iPolicyPresenter.stripFilesEnabled = false
                        }
                    }
                }
            }
    }

    override fun setButtonHighlighted(aPolicySection: Int, isHighlighted: Boolean) {
        // Section codes follow the presenter: 0 is secure send, and convertFilesType and
        // stationaryType are the other two. Strip-and-link has no case here because bindView
        // highlights that button directly.
        when (aPolicySection) {
            0 -> {
                val sendSecurePolicy = findViewById<PolicyButton>(R.id.send_secure_policy)
                sendSecurePolicy.setHighlighted(isHighlighted)
            }
            iPolicyPresenter.convertFilesType -> {
                val convertFilesPolicy = findViewById<PolicyButton>(R.id.convert_files_policy)
                convertFilesPolicy.setHighlighted(isHighlighted)
            }
            iPolicyPresenter.stationaryType -> {
                val addStationaryPolicy = findViewById<PolicyButton>(R.id.add_stationary_policy)
                addStationaryPolicy.setHighlighted(isHighlighted)
            }
        }


    }

    override fun setSendSecureEnabled(enabled: Boolean) {
        val sendSecurePolicy = findViewById<PolicyButton>(R.id.send_secure_policy)
        sendSecurePolicy.isEnabled = enabled
    }

    override fun setStripAndLinkEnabled(enabled: Boolean) {
        val stripAndLinkPolicy = findViewById<PolicyButton>(R.id.strip_files_policy)
        stripAndLinkPolicy.isEnabled = enabled
    }

    override fun setSelectedItem(aSelectedItem: Int) {
        this.selectedItem = aSelectedItem
    }

    override fun setListTag(aListTag: Int) {
        this.listTag = aListTag
    }

}
