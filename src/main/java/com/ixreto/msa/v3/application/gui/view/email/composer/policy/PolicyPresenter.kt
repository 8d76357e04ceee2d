/*
 * Holds the composer's policy choices and turns them into outgoing mail headers. loadPolicies
 * prepares one option list per dialog section, bindView reacts to button taps by toggling
 * strip-and-link or asking the ComposerListener to open a dialog, and onPolicySelected records the
 * id of the chosen option. Each section's id is null when nothing is chosen, "0" for the inserted
 * default entry and "-1" for the inserted remove entry; getHeaderItems, getTitle, getHeaderName
 * and updatePolicyCount read this state. Secure send and strip-and-link exclude each other, so
 * turning one on disables and clears the other. iPoliciesActionItem must be set before any tap or
 * selection, since each of these updates its badge.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.policy

import android.content.Context
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.ixreto.R
import com.ixreto.android.uem2.application.rest.response.HeaderKeyValueResponse
import com.ixreto.android.uem2.application.utils.DataSource
import com.ixreto.android.uem2.application.utils.PolicyItem
import com.ixreto.android.uem2.application.utils.PolicySection
import com.ixreto.android.uem2.application.utils.PolicyType
import com.ixreto.android.uem2.model.account.Entity
import com.ixreto.android.uem2.session.MailAccount
import com.ixreto.composer.ComposerListener
import com.ixreto.composer.HeaderProvider

class PolicyPresenter(
    private val dashboard: ComposerListener
) : HeaderProvider {

    private val logTag = "PolicyPresenter"
    /**
     * Each id below is null when nothing is chosen in that section and otherwise holds the id of
     * the chosen PolicyItem.
     */
    private var sendSecurePolicyId: String? = null
    private var sendSecurePolicies: PolicySection? = null
    private var convertFilesPolicyId: String? = null
    private var convertFilesPolicies: PolicySection? = null
    private var stationaryPolicyId: String? = null
    private var stationaryPolicies: PolicySection? = null
    private var policyMap: Map<PolicyType, DataSource>? = null
    var stripFilesEnabled: Boolean = false
    private var activePolicyCount = 0

    /**
     * These section codes are shared with the dialog type and PoliciesView.setButtonHighlighted;
     * secure send uses the literal 0 throughout.
     */
    val convertFilesType = 1
    val stationaryType = 2

    companion object {
        /**
         * Policy codes placed in the POL= field of the generated headers.
         */
        private const val STRIP_FILES_POLICY = "20070"
        private const val CONVERT_FILES_POLICY = "20310"
        private const val STATIONARY_POLICY = "20010"
    }

    /**
     * Its action view must contain policy_count_text. updatePolicyCount reads it on every change,
     * so this must be set before the first tap.
     */
    lateinit var iPoliciesActionItem: MenuItem

    /**
     * The value uses folder for ACC and key for FROM, e.g. key "k" and folder "f" give "ACC=f
     * FROM=k".
     */
    private fun createAccountHeader(key: String, folder: String) : HeaderKeyValueResponse{
        val headerOrgName = HeaderKeyValueResponse()
        headerOrgName.name = "x-mc-policy-header"
        headerOrgName.value = String.format("ACC=%s FROM=%s", folder, key)
        return headerOrgName
    }

    /**
     * Builds a new list with a section-specific default entry of id "0" at index 0, followed by
     * the section's own policies, and leaves the input list unchanged. An unknown type gets no
     * default entry. For a section of two policies, the result has three entries, and index 0
     * selects the default.
     */
    private fun withDefaultPolicy(
        context: Context,
        policySection: PolicySection,
        type: Int
    ) : PolicySection {
        val teamPolicies: ArrayList<PolicyItem> = arrayListOf()
        if (type == 0) {
            teamPolicies.add(
                0,
                PolicyItem("0", context.getString(R.string.default_message_policy), "")
            )
        } else if(type == convertFilesType) {
            teamPolicies.add(
                0,
                PolicyItem("0", context.getString(R.string.default_document_conversion_policy), "")
            )
        } else if(type == stationaryType) {
            teamPolicies.add(
                0,
                PolicyItem("0", context.getString(R.string.default_stationary_policy), "")
            )
        }
        for(policy in policySection.policies) {
            teamPolicies.add(policy)
        }
        return PolicySection(
            policySection.titleRes,
            policySection.defaultRes,
            policySection.removeRes,
            teamPolicies
        )
    }

    // Inserts a "remove" entry right after the default entry
    private fun addRemoveOption(
        context: Context,
        policySection: PolicySection
    ) : PolicySection {
        // Unlike withDefaultPolicy, this changes the given list in place. Afterwards, index 0 is
        // the default (id "0"), index 1 is remove (id "-1"), and the loaded policies start at
        // index 2. Inserting at index 1 needs at least one entry already, which withDefaultPolicy
        // supplies for these sections.
        policySection.policies.add(1, PolicyItem("-1", context.getString(policySection.removeRes), ""))
        return policySection
    }

    /**
     * Headers are emitted only when the entity is a MailAccount with a non-empty folder and key;
     * any other entity type fails the cast. Secure send produces no header here, and its id is
     * exposed through getTitle instead.
     */
    override fun getHeaderItems(aEntity: Entity?): List<HeaderKeyValueResponse> {
        val headerList: MutableList<HeaderKeyValueResponse> = ArrayList()
        aEntity?.let{
            val principal = it as MailAccount
            val accountId = principal.folder ?: ""
            val key = principal.key ?: ""
            if (key.isNotEmpty() && accountId.isNotEmpty()) {
                // Header names are numbered in the order they are added, so the suffixes stay
                // consecutive whichever policies are active. For example, with strip-and-link on,
                // conversion id "-1" and no stationery, the result is X-MC-Policy-0 adding the
                // strip policy, X-MC-Policy-1 removing the conversion policy, and then the account
                // header.
                var headerCount = 0
                if (stripFilesEnabled) {
                    val headerOrg = HeaderKeyValueResponse()
                    headerOrg.name = String.format("X-MC-Policy-%d", headerCount++)
                    headerOrg.value = String.format("CMD=ADD POL=%s VAL=%s", STRIP_FILES_POLICY, "1024")
                    headerList.add(headerOrg)

                }
                // Null and "0" (default) produce no header; "-1" sends a removal, and any other id
                // is sent as the value.
                if(convertFilesPolicyId != null && convertFilesPolicyId != "0") {
                    val headerConvert = HeaderKeyValueResponse()
                    headerConvert.name = String.format("X-MC-Policy-%d", headerCount++)
                    if(convertFilesPolicyId == "-1")
                        headerConvert.value = String.format("CMD=REM POL=%s", CONVERT_FILES_POLICY)
                    else
                        headerConvert.value = String.format("CMD=ADD POL=%s VAL=%s", CONVERT_FILES_POLICY, convertFilesPolicyId)
                    headerList.add(headerConvert)
                }
                if(stationaryPolicyId != null && stationaryPolicyId != "0") {
                    val headerStationary = HeaderKeyValueResponse()
                    headerStationary.name = String.format("X-MC-Policy-%d", headerCount++)
                    if(stationaryPolicyId == "-1")
                        headerStationary.value = String.format("CMD=REM POL=%s", STATIONARY_POLICY)
                    else
                        headerStationary.value = String.format("CMD=ADD POL=%s VAL=%s", STATIONARY_POLICY, stationaryPolicyId)
                    headerList.add(headerStationary)
                }
                // The account header is appended last and only alongside at least one policy
                // header, so an empty result means no policy is active.
                if (headerList.isNotEmpty()) {
                    val headerOrgName = createAccountHeader(key, accountId)
                    headerList.add(headerOrgName)
                }
            }
        }
        return headerList
    }

    override fun getTitle(): String? {
        return sendSecurePolicyId
    }

    /**
     * Taps before loadPolicies are ignored. Strip-and-link toggles directly. The other three
     * buttons open their dialog when nothing is chosen and otherwise clear the choice, so a chosen
     * default ("0") is also cleared by a second tap rather than reopening the dialog.
     */
    override fun bindView(view: View) {
        if (policyMap != null) {
            if(view.id == R.id.strip_files_policy) {
                // Turning strip-and-link on disables secure send and drops its choice; turning it
                // off re-enables secure send.
                if(stripFilesEnabled) {
                    (view as PolicyButton).setHighlighted(false)
                    updateStripFiles(false)
                    updateSendSecure(true)
                } else {
                    (view as PolicyButton).setHighlighted(true)
                    updateSendSecure(false)
                    updateStripFiles(true)
                }
                // updateStripFiles has already refreshed the badge, so returning here skips the
                // shared updatePolicyCount below.
                return
            }
            if (view.id == R.id.send_secure_policy) {
                if (sendSecurePolicyId == null) {
                    dashboard.onComposerAction(
                        view.context, 0,
                        view.context.getString(R.string.send_secure_policy_dashboard),
                        sendSecurePolicies!!, 0
                    )
                } else {
                    sendSecurePolicyId = null
                    (view as PolicyButton).setHighlighted(false)
                    // Clearing secure send re-enables strip-and-link, which a secure-send choice
                    // disables in PoliciesView.onDismiss.
                    dashboard.setStripAndLinkEnabled(true)
                }
            }
            if(view.id == R.id.convert_files_policy) {
                if (convertFilesPolicyId == null) {
                    dashboard.onComposerAction(
                        view.context, convertFilesType,
                        view.context.getString(R.string.convert_files_policy_dashboard),
                        convertFilesPolicies!!, 0
                    )
                } else {
                    convertFilesPolicyId = null
                    (view as PolicyButton).setHighlighted(false)
                }
            }
            if(view.id == R.id.add_stationary_policy) {
                if (stationaryPolicyId == null) {
                    dashboard.onComposerAction(
                        view.context, stationaryType,
                        view.context.getString(R.string.add_stationary_policy_dashboard),
                        stationaryPolicies!!, 0
                    )
                } else {
                    stationaryPolicyId = null
                    (view as PolicyButton).setHighlighted(false)
                }
            }
            updatePolicyCount()
        }
    }

    override fun getHeaderName(type: Int): String? {
        val policyId = when {
            type == 0 -> {
                sendSecurePolicyId
            }
            type == convertFilesType -> {
                convertFilesPolicyId
            }
            type == stationaryType -> {
                stationaryPolicyId
            }
            else -> {
                null
            }
        }
        // Null is returned both for an unknown type and for a section with nothing chosen.
        if(policyId == null) Log.d(logTag, "policy id not found")
        return policyId
    }

    fun loadPolicies(
        aPolicyMap: Map<PolicyType, DataSource>,
        withRemoveOption: Boolean,
        aContext: Context
    ) {
        policyMap = aPolicyMap
        // All three map entries must exist. The lists are rebuilt on every call, so earlier dialog
        // lists are replaced while already chosen ids are kept.
        sendSecurePolicies = withDefaultPolicy(aContext, aPolicyMap[PolicyType.ESecureMessagePolicyType]!!.get(), 0)
        convertFilesPolicies = withDefaultPolicy(aContext, aPolicyMap[PolicyType.EDocumentConversionPolicyType]!!.get(), convertFilesType)
        stationaryPolicies = withDefaultPolicy(aContext, aPolicyMap[PolicyType.EStationaryPolicyType]!!.get(), stationaryType)
        // Only conversion and stationery get a remove entry, so secure-send lists never contain
        // "-1".
        if(withRemoveOption) {
            convertFilesPolicies = addRemoveOption(aContext, convertFilesPolicies!!)
            stationaryPolicies = addRemoveOption(aContext, stationaryPolicies!!)
        }
    }

    fun onPolicySelected(aPolicySection: Int, aIndex: Int) {
        // Index 0 is always the default entry, so picking it unhighlights the button, while any
        // other index, including remove, highlights it. This overrides the highlight that
        // PoliciesView.onDismiss set just before.
        when {
            aIndex == 0 -> dashboard.setButtonHighlighted(aPolicySection, false)
            else -> dashboard.setButtonHighlighted(aPolicySection, true)
        }
        // aIndex must be a valid position in that section's list as built by loadPolicies; an
        // unknown section code stores nothing.
        when (aPolicySection) {
            0 -> {
                sendSecurePolicyId = sendSecurePolicies!!.policies[aIndex].id
            }
            convertFilesType -> {
                convertFilesPolicyId = convertFilesPolicies!!.policies[aIndex].id
            }
            stationaryType -> {
                stationaryPolicyId = stationaryPolicies!!.policies[aIndex].id
            }
        }
        updatePolicyCount()

    }

    fun updateSendSecure(enabled: Boolean) {
        dashboard.setSendSecureEnabled(enabled)
        // Disabling also drops any secure-send choice, so that choice is no longer counted or
        // returned by getTitle.
        if(!enabled) sendSecurePolicyId = null
    }

    fun updateStripFiles(enabled: Boolean) {
        stripFilesEnabled = enabled
        updatePolicyCount()
    }

    fun updatePolicyCount() {
        // Counts non-default choices, so a remove entry ("-1") counts as active; for example,
        // stationery "-1" plus strip-and-link on gives 2. The badge is shown only when the count
        // is above zero.
        activePolicyCount = 0
        if(sendSecurePolicyId != null && sendSecurePolicyId != "0") activePolicyCount++
        if(convertFilesPolicyId != null && convertFilesPolicyId != "0") activePolicyCount++
        if(stationaryPolicyId != null && stationaryPolicyId != "0") activePolicyCount++
        if(stripFilesEnabled) activePolicyCount++
        val badge = iPoliciesActionItem.actionView.findViewById<TextView>(R.id.policy_count_text)
        if(activePolicyCount == 0) {
            badge.visibility = View.GONE
        } else {
            badge.visibility = View.VISIBLE
        }
    }

}
