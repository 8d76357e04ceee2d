/*
 * Runs the email compose screen: it binds the To, Cc and Bcc recipient groups, the subject field,
 * the HTML body editor and the attachment list, and passes user actions to a presenter it builds
 * in onCreate. The presenter calls back through the ComposerUiCallback methods to fill these views
 * with contacts, addresses, subject, body, attachments and policies, and to show dialogs, toasts
 * and loading state. Recipient groups report opened and closed suggestion lists, and the screen
 * reacts by hiding or showing the other inputs. Sending reads the body asynchronously and gathers
 * recipients, subject, header items and attachments before the presenter's sendEmail runs.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.ixreto.R
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse
import com.ixreto.android.uem2.application.utils.DataSource
import com.ixreto.android.uem2.application.utils.PolicyType
import com.ixreto.auth.AuthManager
import com.ixreto.view.util.ViewUtils
import com.ixreto.compose.action.ComposerInteractor
import com.ixreto.compose.action.ComposerUiCallback
import com.ixreto.compose.action.ComposerView
import com.ixreto.compose.action.EmailComposerPresenter
import com.ixreto.compose.action.MailActionTypes
import com.ixreto.composer.HeaderProvider
import com.ixreto.msa.v3.application.gui.view.email.composer.BodyWebView
import com.ixreto.msa.v3.application.gui.view.email.composer.attachment.AttachmentsView
import com.ixreto.msa.v3.application.gui.view.email.composer.policy.PoliciesView
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.RecipientConverter
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.RecipientInputLayout
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.RecipientInputListener
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.Contact
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.ContactListAdapter
import com.ixreto.msa.v3.application.presentation.views.activities.listeners.ActivityStateListener
import com.ixreto.msa.v3.application.presentation.views.custom.LockableNestedScrollView
import com.ixreto.msa.v3.application.presentation.views.custom.ToastUtils
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog
import java.io.File
import java.util.ArrayList
import kotlin.math.roundToInt

/**
 * Both constructor values are kept for the fragment's lifetime: the interactor goes only to the
 * presenter, and the header provider is read only when a message is sent.
 */
class EmailComposerFragmentV2(
    private val iInteractor: ComposerInteractor,
    private val policyPresenter: HeaderProvider
) : Fragment(), ComposerUiCallback, RecipientInputListener, TextWatcher {

    /**
     * Assigned in onCreate, so any view or method that touches it, including onCreateView, must
     * run after onCreate.
     */
    private lateinit var iPresenter: ComposerView
    private lateinit var iLockableNestedScrollView: LockableNestedScrollView
    private lateinit var iLoadingSendingPI: ProgressBar
    private lateinit var iMainContainerLinearLayout: LinearLayout
    private lateinit var iSubjectEditText: EditText
    private lateinit var iBodyWebView: BodyWebView
    private lateinit var iAttachmentsView: AttachmentsView
    private lateinit var iInvisibleSecureView: View
    private lateinit var iToRecipientInputLayout: RecipientInputLayout
    private lateinit var iCcRecipientInputLayout: RecipientInputLayout
    private lateinit var iBccRecipientInputLayout: RecipientInputLayout
    /**
     * The three adapters are assigned only in showRecipients, each wrapping the same contact list,
     * so they stay uninitialised until the presenter delivers contacts.
     */
    private lateinit var toContactListAdapter: ContactListAdapter
    private lateinit var ccContactListAdapter: ContactListAdapter
    private lateinit var bccContactListAdapter: ContactListAdapter
    /**
     * Stays null until setActivityListener is called; every use checks for null, so loading and
     * enabling calls do nothing without it.
     */
    private var activityListener: ActivityStateListener? = null

    /**
     * Needs an attached activity and a non-null arguments Bundle; if either is missing, the !! or
     * the cast throws before the presenter exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iPresenter = EmailComposerPresenter(this, activity!!, iInteractor)
        // Restores composer state from the fragment arguments, so values such as the action type,
        // the forwarded attachments and whether the original was secure are already set when
        // onCreateView reads them.
        iPresenter.restoreState(arguments as Bundle)
    }

    /**
     * Binds every view before anything asks the presenter for data, because presenter callbacks
     * such as showRecipients and showAddresses write into these lateinit views.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_email_composer, container, false)
        iLockableNestedScrollView = view.findViewById(R.id.composer_scroll_view_NSV)
        iLoadingSendingPI = view.findViewById(R.id.sending_PI)
        iMainContainerLinearLayout = view.findViewById(R.id.composer_container_LL)
        iToRecipientInputLayout = view.findViewById(R.id.recipient_to_IL)
        iCcRecipientInputLayout = view.findViewById(R.id.recipient_cc_IL)
        iBccRecipientInputLayout = view.findViewById(R.id.recipient_bcc_IL)
        iSubjectEditText = view.findViewById(R.id.composer_subject_ET)
        iBodyWebView = view.findViewById(R.id.composer_body_WVL)
        // The body editor gets the presenter before any body request, so it can pass editor events
        // back to it.
        iBodyWebView.setEmailComposerPresenter(iPresenter)
        iAttachmentsView = view.findViewById(R.id.attachments_view)
        iInvisibleSecureView = view.findViewById(R.id.id_invisible_secure_automation)
        // The fragment listens to all three groups, so their suggestion show and hide events and
        // their recipient add and remove events reach the handlers below.
        iToRecipientInputLayout.setRecipientGroupListener(this)
        iCcRecipientInputLayout.setRecipientGroupListener(this)
        iBccRecipientInputLayout.setRecipientGroupListener(this)
        iLockableNestedScrollView.setScrollingEnabled(true)
        iMainContainerLinearLayout.requestDisallowInterceptTouchEvent(true)
        iSubjectEditText.addTextChangedListener(this)
        // Contacts and policies are requested only after the views are bound; their results come
        // back through showRecipients and showPolicies.
        iPresenter.loadContacts()
        iPresenter.loadPolicies()
        // The original body and any pending error are loaded only once the editor reports ready;
        // setting HTML before that point would have no editor to receive it.
        val listener = object : BodyWebView.SummernoteListener {
            override fun onSummernoteReady() {
                iPresenter.loadOriginalBody()
                iPresenter.showError()
            }
        }
        iBodyWebView.setSummernoteListener(listener)
        // Only a forward copies the restored attachment responses into the attachment view; a
        // reply or any other action type starts with none, and a null or empty list adds nothing.
        if (iPresenter.actionType == MailActionTypes.ActionType.FORWARD) {
            val responses = iPresenter.attachments
            if (responses != null && !responses.isEmpty()) {
                for (response in responses) {
                    iAttachmentsView.addAttachmentResponse(response, context!!)
                }
            }
        }
        // The secure-message description is set only for a reply to a secure original.
        if (iPresenter.isOriginalSecure) {
            if (iPresenter.actionType == MailActionTypes.ActionType.REPLY) {
                iInvisibleSecureView.contentDescription =
                    activity!!.resources.getString(R.string.secure_message_title)
            }
        }
        return view
    }

    /**
     * Resets the body editor and tells the presenter to clean up whenever the view is torn down,
     * so a recreated view starts with a fresh editor.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        iBodyWebView.reset()
        iPresenter.onDestroy()
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Any subject edit re-runs the send-state check, although that check looks only at recipients.
     */
    override fun afterTextChanged(editable: Editable?) {
        updateSendState()
    }

    /**
     * Hides an open contact suggestion list when the touch lands outside of it.
     */
    fun handleTouchOutside(event: MotionEvent?) {
        // Raw screen coordinates are rounded to whole pixels. The groups are checked in the order
        // To, Cc, Bcc, and at most one list is hidden per touch: with the To list open and the
        // touch outside it, only To is hidden and the method returns.
        val point = Point(event!!.rawX.roundToInt(), event.rawY.roundToInt())
        if (!ViewUtils.isPointInView(iToRecipientInputLayout.contactListRecyclerView, point)) {
            if (iToRecipientInputLayout.isListVisible()) {
                iToRecipientInputLayout.hideList()
                return
            }
        }
        if (!ViewUtils.isPointInView(iCcRecipientInputLayout.contactListRecyclerView, point)) {
            if (iCcRecipientInputLayout.isListVisible()) {
                iCcRecipientInputLayout.hideList()
                return
            }
        }
        // Bcc is the last check, so it needs no early return.
        if (!ViewUtils.isPointInView(iBccRecipientInputLayout.contactListRecyclerView, point) &&
            iBccRecipientInputLayout.isListVisible()
        ) {
            iBccRecipientInputLayout.hideList()
        }
    }

    /**
     * Collects the composed message and hands it to the presenter once the body HTML has been read.
     */
    fun sendEmail(skipSecureChecks: Boolean) {
        if (iPresenter != null) {
            val toContacts = RecipientConverter.toAddressResponses(iToRecipientInputLayout.recipientMap)
            val ccContacts = RecipientConverter.toAddressResponses(iCcRecipientInputLayout.recipientMap)
            val bccContacts = RecipientConverter.toAddressResponses(iBccRecipientInputLayout.recipientMap)
            val subject = iSubjectEditText.text.toString()
            // The account session, header items, header name and attachment lists are all read
            // now, when the send begins, not when the body arrives; edits made while the body is
            // being read are not included.
            val session = AuthManager.getInstance().session.account
            val headerItems = policyPresenter.getHeaderItems(session)
            // Asks the header provider for the header name at index 0.
            val headerName = policyPresenter.getHeaderName(0)
            val hasTitle = policyPresenter.title != null
            val ids = iAttachmentsView.attachmentsController.attachmentEntries
            val responses = iAttachmentsView.attachmentsController.responses
            val listener = object : BodyWebView.BodyListener {
                override fun onBodyReceived(body: String) {
                    iPresenter.sendEmail(
                        toContacts,
                        ccContacts,
                        bccContacts,
                        subject,
                        headerItems,
                        headerName,
                        ids,
                        responses,
                        body,
                        hasTitle,
                        skipSecureChecks
                    )
                }
            }
            // The body is read asynchronously, so the presenter's sendEmail runs only from this
            // callback, once the HTML arrives.
            iBodyWebView.requestHtmlBody(listener)
        }
    }

    /**
     * A null subject text counts as empty, so this returns false both for no text and for an empty
     * string.
     */
    fun hasSubject(): Boolean {
        return !(iSubjectEditText.text ?: "").isEmpty()
    }

    /**
     * Expects the picked file's path in the "RESULT_PATH" extra; nothing is added if the intent,
     * the context or that extra is null.
     */
    fun onAttachmentPicked(data: Intent?) {
        if (data != null && context != null) {
            // The path is wrapped as a file Uri before being added, so it must be a local file
            // path, not a content Uri.
            val attachmentPath = data.getStringExtra("RESULT_PATH")
            if (attachmentPath != null) {
                iAttachmentsView.addAttachment(Uri.fromFile(File(attachmentPath)), context!!)
            }
        }
    }

    /**
     * Closes all three suggestion lists only when not full screen; a true argument leaves them as
     * they are.
     */
    fun collapseRecipientInputs(fullScreen: Boolean) {
        if (!fullScreen) {
            iToRecipientInputLayout.hideList()
            iCcRecipientInputLayout.hideList()
            iBccRecipientInputLayout.hideList()
        }
    }

    /**
     * The attachment is built from the absolute picture path, so nothing is added when that path
     * is null.
     */
    fun addCameraPicture(aUri: Uri, anAbsoluteCameraPicPath: String?) {
        if (iAttachmentsView != null && context != null) {
            if (anAbsoluteCameraPicPath != null) {
                iAttachmentsView.addAttachment(Uri.fromFile(File(anAbsoluteCameraPicPath)), context!!)
            }
        }
    }

    /**
     * The activity sets this to receive loading and enabled changes; setInputsEnabled and
     * updateSendState report to it.
     */
    fun setActivityListener(aListener: ActivityStateListener) {
        activityListener = aListener
    }

    /**
     * Shows the sending progress bar and calls setInputsEnabled(true), which sets each input's
     * enabled flag to the opposite of the passed value.
     */
    override fun showLoading() {
        iLoadingSendingPI.visibility = View.VISIBLE
        setInputsEnabled(true)
    }

    /**
     * Hides the progress bar and calls setInputsEnabled(false), the reverse of showLoading.
     */
    override fun hideLoading() {
        iLoadingSendingPI.visibility = View.GONE
        setInputsEnabled(false)
    }

    override fun hideAttachAndPoliciesButtons() {
        val listener = activityListener
        if (listener != null) {
            listener.showContent()
            listener.hideContent()
        }
    }

    /**
     * The policy dashboard is found in the activity's layout, not in this fragment's view, so the
     * hosting activity must contain that view id.
     */
    override fun showPolicies(aPolicyMap: Map<PolicyType, DataSource>, allowNoStationery: Boolean) {
        if (!requireActivity().isFinishing && isAdded) {
            val container = requireActivity().findViewById<PoliciesView>(R.id.policy_dashboard)
            container.setPolicyMap(aPolicyMap, allowNoStationery, context!!)
        }
    }

    override fun showSubject(subject: String?) {
        iSubjectEditText.setText(subject)
    }

    /**
     * Every call is dropped while the activity is finishing or the fragment is not added, so the
     * confirm, cancel and dismiss listeners never fire in that case.
     */
    override fun showDialog(
        titleResId: Int,
        messageResId: Int,
        buttonResId: Int,
        confirmListener: DialogInterface.OnClickListener,
        cancelListener: DialogInterface.OnClickListener,
        showCancel: Boolean,
        dismissListener: DialogInterface.OnDismissListener?
    ) {
        if (!requireActivity().isFinishing && isAdded) {
            MessageAlertDialog.showDialog(
                context,
                getString(messageResId),
                getString(titleResId),
                getString(buttonResId),
                confirmListener,
                cancelListener,
                showCancel,
                dismissListener
            )
        }
    }

    override fun showToast(message: String?) {
        val activity = activity
        // A null message or a missing or finishing activity shows no toast.
        if (activity != null && !activity.isFinishing && isAdded && message != null) {
            ToastUtils.showToast(activity, message, false)
        }
    }

    /**
     * Each group gets its own adapter over the same contact list, and the group listener is
     * registered again along with it.
     */
    override fun showRecipients(aContactList: ArrayList<Contact>) {
        toContactListAdapter = ContactListAdapter(aContactList)
        iToRecipientInputLayout.setContactListAdapter(toContactListAdapter, aContactList)
        iToRecipientInputLayout.setRecipientGroupListener(this)
        ccContactListAdapter = ContactListAdapter(aContactList)
        iCcRecipientInputLayout.setContactListAdapter(ccContactListAdapter, aContactList)
        iCcRecipientInputLayout.setRecipientGroupListener(this)
        bccContactListAdapter = ContactListAdapter(aContactList)
        iBccRecipientInputLayout.setContactListAdapter(bccContactListAdapter, aContactList)
        iBccRecipientInputLayout.setRecipientGroupListener(this)
    }

    /**
     * Each group receives its own list as given, including null, and the layout decides what null
     * means.
     */
    override fun showAddresses(
        toContacts: List<Contact>?,
        ccContacts: List<Contact>?,
        bccContacts: List<Contact>?
    ) {
        iToRecipientInputLayout.setRecipients(toContacts)
        iCcRecipientInputLayout.setRecipients(ccContacts)
        iBccRecipientInputLayout.setRecipients(bccContacts)
    }

    override fun showTitledMessage(aTitle: String, aMessage: String) {
        if (!requireActivity().isFinishing && isAdded) {
            MessageAlertDialog.showTitledMessage(activity, aTitle, aMessage)
        }
    }

    override fun showErrorMessage(message: Int) {
        if (!requireActivity().isFinishing && isAdded) {
            MessageAlertDialog.showTitledMessage(activity, null, getString(message))
        }
    }

    override fun addAttachmentWithSize(aUri: Uri, aSize: Long) {
        if (iAttachmentsView != null && context != null) {
            iAttachmentsView.addAttachmentWithSize(aUri, context!!, aSize)
        }
    }

    /**
     * Passed to the body editor so images embedded in the HTML can be matched to attachment
     * responses.
     */
    override fun setEmbeddedImages(anAttachmentResponseList: List<AttachmentResponse>) {
        iBodyWebView.setEmbeddedImages(anAttachmentResponseList)
    }

    /**
     * Skipped when there is no context, for example while the fragment is detached.
     */
    override fun addAttachment(aUri: Uri) {
        if (iAttachmentsView != null && context != null) {
            iAttachmentsView.addAttachment(aUri, context!!)
        }
    }

    override fun showTitledErrorMessage(title: Int, message: Int) {
        if (!requireActivity().isFinishing && isAdded) {
            MessageAlertDialog.showTitledMessage(
                activity,
                getString(title),
                getString(message)
            )
        }
    }

    /**
     * Adding or removing the last recipient re-runs the send-state check, so it follows whether
     * any group has recipients.
     */
    override fun onRecipientAdded() {
        updateSendState()
    }

    override fun onLastRecipientRemoved() {
        updateSendState()
    }

    override fun closeComposer() {
        val activity = activity
        // A successful send closes the whole activity, but only while it is still running.
        if (activity != null && !activity.isFinishing && isAdded) {
            activity.finish()
        }
    }

    /**
     * The when matches by equality against the three bound groups; a layout that is none of them
     * changes no group, but subject, body and scrolling below are still restored.
     */
    override fun onSuggestionsHidden(recipientInputLayout: RecipientInputLayout) {
        // Whichever group hid its suggestion list keeps focus. The suggestion lists of the other
        // two groups are closed and those groups are shown again.
        when (recipientInputLayout) {
            iToRecipientInputLayout -> {
                iCcRecipientInputLayout.hideList()
                iBccRecipientInputLayout.hideList()
                iCcRecipientInputLayout.visibility = View.VISIBLE
                iBccRecipientInputLayout.visibility = View.VISIBLE
            }

            iCcRecipientInputLayout -> {
                iToRecipientInputLayout.hideList()
                iBccRecipientInputLayout.hideList()
                iToRecipientInputLayout.visibility = View.VISIBLE
                iBccRecipientInputLayout.visibility = View.VISIBLE
            }

            iBccRecipientInputLayout -> {
                iToRecipientInputLayout.hideList()
                iCcRecipientInputLayout.hideList()
                iToRecipientInputLayout.visibility = View.VISIBLE
                iCcRecipientInputLayout.visibility = View.VISIBLE
            }
        }
        // Subject, body and scrolling come back together, undoing what onSuggestionsShown hides.
        iSubjectEditText.visibility = View.VISIBLE
        iBodyWebView.visibility = View.VISIBLE
        iLockableNestedScrollView.setScrollingEnabled(true)
        updateSendState()
    }

    /**
     * Opposite of onSuggestionsHidden: opening one group's suggestion list collapses the other two
     * and locks scrolling until onSuggestionsHidden runs.
     */
    override fun onSuggestionsShown(recipientInputLayout: RecipientInputLayout) {
        // An open suggestion list hides the suggestion lists and inputs of the other two groups,
        // so only the edited group stays visible.
        when (recipientInputLayout) {
            iToRecipientInputLayout -> {
                iCcRecipientInputLayout.hideList()
                iBccRecipientInputLayout.hideList()
                iCcRecipientInputLayout.visibility = View.GONE
                iBccRecipientInputLayout.visibility = View.GONE
            }

            iCcRecipientInputLayout -> {
                iToRecipientInputLayout.hideList()
                iBccRecipientInputLayout.hideList()
                iToRecipientInputLayout.visibility = View.GONE
                iBccRecipientInputLayout.visibility = View.GONE
            }

            iBccRecipientInputLayout -> {
                iToRecipientInputLayout.hideList()
                iCcRecipientInputLayout.hideList()
                iToRecipientInputLayout.visibility = View.GONE
                iCcRecipientInputLayout.visibility = View.GONE
            }
        }
        // Subject and body are hidden and scrolling is locked until the suggestion list is hidden
        // again.
        iSubjectEditText.visibility = View.GONE
        iBodyWebView.visibility = View.GONE
        iLockableNestedScrollView.setScrollingEnabled(false)
    }

    /**
     * The fromHtml flag is not read here; the HTML goes to the editor and its loading indicator is
     * hidden.
     */
    override fun showHtmlBody(html: String?, fromHtml: Boolean) {
        // The body must not be null, or this throws.
        iBodyWebView.setHTMLBody(html!!)
        iBodyWebView.hideLoading()
    }

    /**
     * Used when no body will be shown, so the editor's loading indicator still gets cleared.
     */
    override fun hideBodyLoading() {
        iBodyWebView.hideLoading()
    }

    /**
     * Each input is set to the inverse of the flag: passing true disables the recipient groups,
     * attachments, body and subject, while the activity receives setLoading(true) and
     * setEnabled(false). Without an activity listener nothing changes, including the inputs.
     */
    private fun setInputsEnabled(enabled: Boolean) {
        val listener = activityListener
        if (listener != null) {
            listener.setLoading(!enabled)
            listener.setEnabled(!enabled)
            iToRecipientInputLayout.isEnabled = !enabled
            iAttachmentsView.isEnabled = !enabled
            iCcRecipientInputLayout.isEnabled = !enabled
            iBccRecipientInputLayout.isEnabled = !enabled
            iBodyWebView.isEnabled = !enabled
            iSubjectEditText.isEnabled = !enabled
        }
    }

    /**
     * Yields true when at least one of the three recipient maps has an entry; for example, To
     * empty, Cc with one recipient and Bcc empty gives true, and all three empty gives false. The
     * result is passed to the activity listener's setLoading, if set.
     */
    private fun updateSendState() {
        val shouldEnable =
            !iToRecipientInputLayout.recipientMap.isEmpty() || !iCcRecipientInputLayout.recipientMap.isEmpty() || !iBccRecipientInputLayout.recipientMap.isEmpty()
        activityListener?.setLoading(shouldEnable)
    }

    companion object
}
