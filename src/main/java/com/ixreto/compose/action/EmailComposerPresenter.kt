/*
 * Coordinates an email composer screen, sitting between a UI callback and an interactor that does
 * the loading and sending. restoreState must run first: it sets the mode, the original message and
 * the sender address, and the lateinit fields read by almost every other method depend on them.
 * showError then fills recipients and subject for the mode, and loadOriginalBody asks the
 * interactor for the body, which comes back through onBodyLoaded and is written into initialEmail.
 * Embedded images go through a queue with a cap on concurrent downloads and a retry limit.
 * sendEmail builds the outgoing message for the interactor, and onSendFinished turns the result
 * code into UI feedback.
 */
package com.ixreto.compose.action

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.ixreto.R
import com.ixreto.android.uem2.application.containers.EmailMessage
import com.ixreto.android.uem2.application.containers.MessageBase
import com.ixreto.android.uem2.application.containers.SecureEmailMessage
import com.ixreto.android.uem2.application.rest.response.AddressResponse
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse
import com.ixreto.android.uem2.application.rest.response.HeaderKeyValueResponse
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse
import com.ixreto.android.uem2.application.utils.DataSource
import com.ixreto.android.uem2.application.utils.PolicyType
import com.ixreto.auth.AuthManager
import com.ixreto.android.uem2.session.AuthRegistry
import com.ixreto.account.MessageInfo
import com.ixreto.msa.v3.application.gui.view.email.composer.BodyWebView
import com.ixreto.msa.v3.application.gui.view.email.composer.EmbeddedAttachments
import com.ixreto.msa.v3.application.gui.view.email.composer.attachment.AttachmentDataModel
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.RecipientConverter
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.contact.Contact
import com.ixreto.msa.v3.application.presentation.extras.PendingMessageDetail
import com.ixreto.msa.v3.application.presentation.views.activities.ApiActivity
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * The constructor casts the context to Activity, so a non-Activity context throws
 * ClassCastException. It also registers this object with the interactor so the interactor's
 * results come back here.
 */
class EmailComposerPresenter(aView: ComposerUiCallback, aContext: Context, private val interactor: ComposerInteractor) : ComposerView, ComposerInteractorListener {

    /**
     * Set only by restoreState in FORWARD_AS_ATTACHMENT mode; showError attaches the file at this
     * path.
     */
    private var attachmentEmlPath: String? = null
    /**
     * Assigned in restoreState; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mode: MailActionTypes.ActionType
    /**
     * Created by the FORWARD_HELD branch of showError and deleted again in onSendFinished and
     * onDestroy when the mode is FORWARD_HELD.
     */
    private var attachmentFile: File? = null
    private var currentActivity: Activity? = null
    private var view: ComposerUiCallback
    /**
     * Used by REPLY_ALL to drop the user's own address from To and Cc. While it is null, no
     * address is dropped.
     */
    private var senderAddress: AddressResponse? = null
    /**
     * Either the pending detail handed over through PendingMessageDetail or an empty
     * MessageDetailResponse. onBodyLoaded overwrites its body fields in place.
     */
    private lateinit var initialEmail: MessageDetailResponse
    /**
     * Accumulates over every onRecipientsResolved call, so contacts from earlier results stay in
     * it.
     */
    private var recipientProfiles: HashMap<String, MessageInfo> = HashMap()
    /**
     * Replaced by a new message object on each sendEmail that passes the secure checks.
     */
    private lateinit var emailToSend: MessageBase

    /**
     * Queue of image ids still to load. Insertion order is kept and duplicates are dropped, so
     * asking for the same id twice queues it once.
     */
    private val embeddedImageIds = LinkedHashSet<String>()
    /**
     * Ids already handed to the interactor. requestNextEmbeddedImage skips them, and a failed id
     * is taken out again only when it is re-queued for another try.
     */
    private val processingImageIds = ArrayList<String>()
    /**
     * Counts downloads in flight: one is added per request and one is removed per
     * onEmbeddedImageLoaded callback. Volatile makes each write visible to other threads.
     */
    @Volatile
    private var pendingImageCount = 0
    /**
     * Ids that used up their retries. If this set is non-empty when the queue drains, the failure
     * dialog is shown instead of the body.
     */
    private val failedImageIds = HashSet<String>()
    /**
     * Failure count per id, cleared only in onDestroy.
     */
    private val imageRetryCounts = HashMap<String, Int>()
    private val maxConcurrentImages = 10
    /**
     * With 5, an id is re-queued after failures one to five and marked failed on the sixth, so one
     * id gets at most six download attempts.
     */
    private val maxImageRetries = 5

    init {
        interactor.setPresenter(this)
        // Throws ClassCastException when the context is not an Activity.
        currentActivity = aContext as Activity
        view = aView
    }

    /**
     * Code 28 goes to the activity's special-error handler. Code 0 stores and shows the loaded
     * body, and any other code shows a "not loaded" text instead of the original body.
     */
    override fun onBodyLoaded(code: Int, value: String?) {
        if (28 == code) {
            currentActivity?.let {
                // The error is not raised on an activity that is already finishing.
                if (it is ApiActivity && !it.isFinishing) {
                    it.handleSpecialError("actionSystemPermissionError", false)
                }
            }
        } else if (initialEmail != null && view != null) {
            if (code == 0) {
                if (initialEmail.isHtmlBodyTooLong()) {
                    initialEmail.htmlBody = ""
                    view?.showTitledMessage(
                        currentActivity?.resources?.getString(R.string.uem_error)!!,
                        currentActivity?.resources?.getString(R.string.error_message_body_too_long)!!
                    )
                }
                // The HTML link wins over the text link, the same order loadOriginalBody used to
                // pick the URL. The loaded value is therefore read as the kind of body that was
                // requested.
                if (initialEmail.htmlBodyLink?.uri != null && initialEmail.htmlBodyLink.uri.length > 0) {
                    initialEmail.htmlBody = value
                    // The cache is written after htmlBody is assigned, so it holds the freshly
                    // loaded body.
                    BodyWebView.helper.cacheHtmlBody(initialEmail, currentActivity?.applicationContext)
                    view.showHtmlBody(initialEmail.htmlBody, true)
                } else if (initialEmail.textBodyLink != null && initialEmail.textBodyLink.uri != null && initialEmail.textBodyLink.uri.isNotEmpty()) {
                    initialEmail.textBody = value
                    // textBody keeps the raw text, while htmlBody gets an escaped copy so the web
                    // view shows it literally. The false passed to showHtmlBody marks it as not
                    // HTML.
                    initialEmail.htmlBody = BodyWebView.helper.escapeForHtml(value)
                    BodyWebView.helper.cacheHtmlBody(initialEmail, currentActivity?.applicationContext)
                    view.showHtmlBody(initialEmail.htmlBody, false)
                }
            } else {
                // A localized placeholder is shown in plain-text mode when the body request fails.
                view.showHtmlBody(currentActivity?.resources?.getString(R.string.uem_email_details_message_not_loaded_reply), false)
            }
        }
    }

    /**
     * Fills the composer's recipient and subject fields from initialEmail according to mode. Any
     * field a branch does not set stays null and is passed to the view as null. EMPTY mode only
     * hides the body spinner.
     */
    override fun showError() {
        var to : List<Contact>? = null
        var cc : List<Contact>? = null
        var bcc  : List<Contact>? = null
        var subject: String? = null

        if (mode != MailActionTypes.ActionType.EMPTY) {
            if (view != null && initialEmail != null) {
                when (mode) {
                    MailActionTypes.ActionType.REPLY -> {
                        val recipients = ArrayList<Contact>()
                        // If the reply-to field contains an empty value we should set the send field value to the regular from field.
                        if (initialEmail.replyTo != null && !initialEmail.replyTo.emailAddress.isNullOrEmpty()) {
                            recipients.add(RecipientConverter.toContact(initialEmail.replyTo))
                        } else {
                            recipients.add(RecipientConverter.toContact(initialEmail.headerFromAddress))
                        }
                        to  = recipients
                        subject = MailActionTypes.SubjectPrefix.REPLY.value + initialEmail.subject
                    }
                    MailActionTypes.ActionType.REPLY_ALL -> {
                        val recipientsTo = ArrayList<Contact>()
                        // The original sender comes first, then each To address that is not the
                        // user's own. equals compares exact strings, so with sender "a@x" and To
                        // ["a@x", "b@x"] the result is [from, "b@x"], but "A@x" would be kept.
                        recipientsTo.add(RecipientConverter.toContact(initialEmail.headerFromAddress))

                        for (addressResponse in initialEmail.to) {
                            if (!addressResponse.emailAddress.equals(senderAddress?.emailAddress)) {
                                recipientsTo.add(RecipientConverter.toContact(addressResponse))
                            }
                        }
                        to = recipientsTo
                        // A null or empty Cc gives null. Otherwise the user's own address is
                        // removed, the same way as for To.
                        val expectedRecipientsCc = if (!initialEmail.cc.isNullOrEmpty()) RecipientConverter.toContacts(initialEmail.cc) else null

                        cc = if (expectedRecipientsCc != null) {
                            expectedRecipientsCc.filterNot { contact ->
                                val email = contact.email
                                email == senderAddress?.emailAddress
                            }
                        } else {
                            null
                        }
                        subject =MailActionTypes.SubjectPrefix.REPLY.value + initialEmail.subject
                    }
                    MailActionTypes.ActionType.FORWARD -> {
                        subject = MailActionTypes.SubjectPrefix.FORWARD.value + initialEmail.subject
                    }
                    MailActionTypes.ActionType.FORWARD_HELD -> {
                        // A held message is forwarded as an attachment. An empty .eml file is
                        // created in the cache directory and attached with the original message
                        // size, and the attach and policies buttons are hidden.
                        view.hideBodyLoading()
                        try {
                            // Path separators in the subject must not lead out of the cache directory
                            attachmentFile = File(currentActivity?.cacheDir, (initialEmail.subject + ".eml").replace(File.separatorChar, '_'))
                            attachmentFile?.createNewFile()
                        } catch (e: IOException) {
                            Log.e("EmailComposerPresenter", "IOException make admin held file")
                        }

                        // The FW prefix is written out here rather than taken from
                        // MailActionTypes.SubjectPrefix.
                        subject = "FW: " + initialEmail.subject

                        val fileEml = Uri.parse("file://" + attachmentFile?.toURI())

                        view.addAttachmentWithSize(fileEml, initialEmail.size.toLong())
                        view.hideAttachAndPoliciesButtons()
                    }
                    MailActionTypes.ActionType.FORWARD_AS_ATTACHMENT -> {
                        subject = MailActionTypes.SubjectPrefix.FORWARD.value + initialEmail.subject

                        view.hideBodyLoading()
                        // The path comes from the "eml_path" bundle entry read in restoreState.
                        view.addAttachment(Uri.parse("file://" + attachmentEmlPath))
                    }
                    MailActionTypes.ActionType.EMPTY_WITH_RECIPIENT -> {
                        // Only To is filled in. Subject, Cc and Bcc stay null.
                        view.hideBodyLoading()
                        val recipients = ArrayList<Contact>()
                        if (initialEmail.to != null) {
                            for (addressResponse in initialEmail.to) {
                                recipients.add(RecipientConverter.toContact(addressResponse))
                            }
                        }
                        to = recipients
                    }
                    // To, Cc, Bcc and subject are copied as given, with no prefix. Empty Cc or Bcc
                    // lists become null.
                    MailActionTypes.ActionType.MAIL_TO -> {
                        val recipients = ArrayList<Contact>()
                        if (initialEmail.to != null) {
                            for (addressResponse in initialEmail.to) {
                                recipients.add(RecipientConverter.toContact(addressResponse))
                            }
                        }
                        to = recipients
                        cc = if (!initialEmail.cc.isNullOrEmpty()) RecipientConverter.toContacts(initialEmail.cc) else null
                        bcc = if (!initialEmail.bcc.isNullOrEmpty()) RecipientConverter.toContacts(initialEmail.bcc) else null
                        subject = if (initialEmail.subject != null) initialEmail.subject else null

                        view.hideBodyLoading()
                    }

                    else -> {}
                }

                // Runs for every mode except EMPTY. The embedded attachments go to the view so it
                // can later call requestEmbeddedImage for them.
                view.showAddresses(to, cc, bcc)
                view.showSubject(subject)
                if (initialEmail.attachments != null) {
                    view.setEmbeddedImages(initialEmail.attachments)
                }
            }
        } else {
            view.hideBodyLoading()
        }
    }

    /**
     * A null map leaves the policy UI unchanged.
     */
    override fun onPoliciesLoaded(map: Map<PolicyType, DataSource>?, allowNoStationery: Boolean) {
        if (map != null) {
            view.showPolicies(map, allowNoStationery)
        }
    }

    override fun getActionType(): MailActionTypes.ActionType {
        return mode
    }

    /**
     * The temporary held-message file is deleted before the result code is looked at, so it is
     * gone whether or not the send succeeded.
     */
    override fun onSendFinished(resultCode: Int) {
        if (mode == MailActionTypes.ActionType.FORWARD_HELD) {
            attachmentFile?.let {
                if (it.exists()) {
                    it.delete()
                }
            }
        }
        if (view != null) {
            view.hideLoading()

            // Result codes of the send request
            when (resultCode) {
                // Success: a toast is shown and the composer closes.
                0 -> {
                    view.showToast(currentActivity?.resources?.getString(R.string.msa_message_sent_notification))
                    view.closeComposer()
                }
                // These codes produce no message from this method.
                5, 4, 12, 27, 23, 26 -> {
                    /* Do nothing */
                }
                9 -> view.showErrorMessage(R.string.error_connection_timeout)
                1 -> view.showErrorMessage(R.string.error_no_connection)
                11 -> view.showErrorMessage(R.string.error_invalid_attachment)
                10 -> view.showErrorMessage(R.string.error_connection_general)
                14 -> view.showErrorMessage(R.string.error_wrong_date)
                20 -> view.showErrorMessage(R.string.error_invalid_ip)
                15, 16 -> view.showErrorMessage(R.string.error_invalid_email)
                // 28 is the same permission error handled in onBodyLoaded.
                28 -> currentActivity?.let {
                    if (it is ApiActivity) {
                        it.handleSpecialError("actionSystemPermissionError", false)
                    }
                }
                34 -> view.showErrorMessage(R.string.error_connection_timeout)
                35 -> view.showTitledErrorMessage(R.string.error_binding_not_found, R.string.error_send_fail)
                37 -> currentActivity?.let {
                    if (it is ApiActivity) {
                        it.handleSpecialError("actionInValidCredential", false)
                    }
                }
                40 -> view.showErrorMessage(R.string.error_expired_message)
                else -> {
                    // Any code not listed above gets the general error text.
                    view.showErrorMessage(R.string.error_general)
                }
            }
        }
    }

    override fun loadPolicies() {
        interactor.loadPolicies()
    }

    override fun showPinPrompt() {}

    /**
     * Queues the id and tries to start downloads. Exceptions are logged, not passed to the caller.
     */
    override fun requestEmbeddedImage(embeddedImageId: String) {
        try {
            embeddedImageIds.add(embeddedImageId)
            requestNextEmbeddedImage()
        } catch (e: Exception) {
            Log.e("Composer", "requestEmbeddedImage failed: " + e.message)
        }
    }

    override fun getAttachments(): List<AttachmentResponse> {
        return initialEmail.attachments
    }

    /**
     * The in-flight count drops on every callback, even when attachmentResponse is null, so a slot
     * is freed either way. The final requestNextEmbeddedImage fills that freed slot from the
     * queue.
     */
    override fun onEmbeddedImageLoaded(status: Int, attachmentResponse: AttachmentResponse?) {
        Log.d("Composer", "Composer onEmbeddedImagesRetrieved ")

        pendingImageCount--
        if (attachmentResponse != null ) {
            val attachmentId = attachmentResponse.id
            if (!attachmentId.isNullOrEmpty()) {
                // The id leaves the queue at once. A failed id that still has retries left is
                // added back below.
                embeddedImageIds.remove(attachmentId)

                if (status == 0) {
                    failedImageIds.remove(attachmentId)
                } else {
                    // Example: the first failure gives retryCount 1, which is at most 5, so the id
                    // is re-queued and removed from processingImageIds, and the next pass requests
                    // it again.
                    val retryCount = (imageRetryCounts[attachmentId] ?: 0) + 1
                    imageRetryCounts[attachmentId] = retryCount
                    if (maxImageRetries >= retryCount) {
                        embeddedImageIds.add(attachmentId)
                        processingImageIds.remove(attachmentId)
                    } else {
                        // Out of retries: the id stays out of the queue and is recorded as failed.
                        failedImageIds.add(attachmentId)
                    }
                }
            }

            // The queue is empty only once every id has either succeeded or run out of retries. At
            // that point one outcome is shown: the failure dialog if any id failed, otherwise the
            // stored HTML body.
            if (embeddedImageIds.size <= 0) {
                if (failedImageIds.size > 0) {
                    view?.showTitledMessage(
                        currentActivity?.resources?.getString(R.string.uem_composer_failed_title)!!,
                        currentActivity?.resources?.getString(R.string.uem_composer_failed_question)!!
                    )
                } else {
                    view.showHtmlBody(initialEmail.htmlBody, true)
                }
            }
        }
        requestNextEmbeddedImage()
    }

    /**
     * With skipSecureChecks false, the secure-message checks run first and may stop the send.
     * Confirming the non-secure warning calls this again with skipSecureChecks true, which skips
     * both checks. bcc must be non-null when skipSecureChecks is false.
     */
    override fun sendEmail(to: List<AddressResponse>?, cc: List<AddressResponse>?, bcc: List<AddressResponse>?, subject: String?, aPolicyHeaders: List<HeaderKeyValueResponse>, policyId: String?, attachments: Set<Map.Entry<Uri, AttachmentDataModel>>, attachmentResponse: List<AttachmentResponse>, body: String?, ccm: Boolean, skipSecureChecks: Boolean) {
        if (!skipSecureChecks){
            // A secure send with any Bcc recipient shows an information dialog, and the send
            // stops.
            if (hasSecureRecipients(ccm, bcc!!)) {
                view.showDialog(
                    R.string.error_secure_messaging_title,
                    R.string.error_secure_messaging_description,
                    R.string.uem_ok,
                    DialogInterface.OnClickListener { dialog, which ->   /* do nothing */ },
                    DialogInterface.OnClickListener { dialog, which ->  /* do nothing */ },
                    false,
                    null
                )
                return
            }

            // Replying without security to a secure original asks for confirmation. The positive
            // button repeats the call with skipSecureChecks true.
            if (shouldWarnNonSecureReply(ccm)) {
                view.showDialog(
                    R.string.uem_composer_reply_non_secure_to_secure_message_notification_title,
                    R.string.uem_composer_reply_non_secure_to_secure_message_notification_body,
                    R.string.uem_composer_reply_non_secure_to_secure_send,

                    DialogInterface.OnClickListener { dialog, which ->
                        sendEmail(to, cc, bcc, subject, aPolicyHeaders, policyId, attachments, attachmentResponse, body, ccm, true)
                    },
                    DialogInterface.OnClickListener { dialog, which ->   /* do nothing */ },
                    true,
                    null
                )
                return
            }
        }

        // The loading indicator appears only after the checks pass and is hidden again in
        // onSendFinished.
        view.showLoading()

        // ccm selects the secure message container.
        emailToSend = if (ccm) SecureEmailMessage() else EmailMessage()
        emailToSend.setTos(to)
        emailToSend.setCcs(cc)
        emailToSend.setBccs(bcc)
        emailToSend.setSubject(subject)
        // Attachments the user added in the composer
        val attachmentsForSending: MutableList<AttachmentResponse> = ArrayList()
        emailToSend.attachments = attachmentsForSending
        for (item in attachments) {
            val attachmentData = AttachmentResponse()
            // If aSize is null, the response keeps its default size.
            if (item.value.aSize != null) {
                attachmentData.size = item.value.aSize!!
            }
            attachmentData.path = item.value.aDirectory
            attachmentData.fileName = item.value.aName
            emailToSend.attachments.add(attachmentData)
        }
        // Attachments that belong to the composer body
        for (item in attachmentResponse) {
            emailToSend.attachments.add(item)
        }
        // Embedded attachments of the original email go along with the body
        if (initialEmail.attachments != null && !initialEmail.attachments.isEmpty()) {
            for (attachment in initialEmail.attachments) {

                if (attachment.isEmbedded) {
                    EmbeddedAttachments.rewriteEmbeddedSrc(attachment, body)
                    emailToSend.attachments.add(attachment)
                }
            }
        }

        // The body is set after the loop above has used it for the embedded attachments.
        emailToSend.setHtmlText(currentActivity, body)

        for (header in aPolicyHeaders) {
            emailToSend.addHeader(header)
        }

        // toString on a null policyId gives the string "null".
        emailToSend.setPolicyId(policyId.toString())

        if (interactor != null) {
            // A held message is forwarded using the original's id instead of being sent as a new
            // message.
            if (mode == MailActionTypes.ActionType.FORWARD_HELD) {
                interactor.forwardHeldMessage(emailToSend, initialEmail.id)
            } else {
                interactor.sendMessage(emailToSend, ccm)
            }
        }
    }

    /**
     * Used by shouldWarnNonSecureReply to decide whether a non-secure reply needs confirmation.
     */
    override fun isOriginalSecure(): Boolean {
        return initialEmail.isCcm
    }

    /**
     * New profiles are merged into the running map, and the view gets contacts for every profile
     * collected so far.
     */
    override fun onRecipientsResolved(addresses: List<String>?, profiles: Map<String, MessageInfo>?) {
        RecipientConverter.addProfilesByEmail(recipientProfiles, profiles)
        if (view != null && recipientProfiles.isNotEmpty()) {
            view.showRecipients(RecipientConverter.profilesToContacts(recipientProfiles))
        }
    }

    /**
     * Deletes the temporary held-message file and clears the image queue, the retry counts and the
     * failed set.
     */
    override fun onDestroy() {
        if (mode == MailActionTypes.ActionType.FORWARD_HELD) {
            attachmentFile?.let {
                if (it.exists()) {
                    it.delete()
                }
            }
        }
        embeddedImageIds.clear()
        imageRetryCounts.clear()
        failedImageIds.clear()
    }

    override fun loadOriginalBody() {
        // These modes do not load a body of their own, so no request is made.
        if (mode == MailActionTypes.ActionType.FORWARD_AS_ATTACHMENT || mode ==  MailActionTypes.ActionType.FORWARD_HELD ||mode ==  MailActionTypes.ActionType.MAIL_TO) {
            return
        }

        // As in onBodyLoaded, the HTML link is preferred. When neither link has a URI, the
        // interactor is given an empty URL.
        val url = if (initialEmail.htmlBodyLink?.uri != null && initialEmail.htmlBodyLink?.uri?.length ?: 0 > 0) {
            initialEmail.htmlBodyLink?.uri ?: ""
        } else if (initialEmail.textBodyLink?.uri != null && initialEmail.textBodyLink?.uri?.length ?: 0 > 0) {
            initialEmail.textBodyLink?.uri ?: ""
        } else {
            ""
        }

        interactor.loadMessageBody(url)
    }

    override fun loadContacts() {
        interactor.loadContacts()
    }

    /**
     * Must run before any method that reads mode or initialEmail, because both are lateinit.
     */
    override fun restoreState(aBundle: Bundle) {
        // A blank sender is the fallback whenever the session, account key or server map is
        // missing.
        senderAddress = AddressResponse("", "")
        val session = AuthManager.getInstance().session

        if (session != null) {
            val principal = session.account
            if (principal != null && principal.key != null) {
                // The server map is only available when the session is an AuthRegistry.
                val registry = session as? AuthRegistry
                if (principal.key.isNotEmpty() && registry!= null) {
                    if (registry.servers != null) {
                        val infoHashMap = registry.servers
                        // The map is searched with the lowercased key, so key "User@X" finds the
                        // entry stored under "user@x". The display name is the entry's recipient
                        // when it is non-empty, otherwise the key itself.
                        val messageInfo = infoHashMap[principal.key.lowercase(Locale.getDefault())]
                        var senderName = principal.key
                        if (messageInfo != null && messageInfo.recipient != null && messageInfo.recipient.isNotEmpty()) {
                            senderName = messageInfo.recipient
                        }
                        senderAddress = AddressResponse(principal.key, senderName)
                    }
                }
            }
        }
        // The mode comes from the "messageType" bundle string.
        mode = MailActionTypes.parse(aBundle.getString("messageType"))
        initialEmail = if (PendingMessageDetail.hasMessageDetail()) {
            // A pending detail is used when one is available; otherwise an empty response is used
            // so that later reads of initialEmail do not fail.
            PendingMessageDetail.takeMessageDetail()
        } else {
            MessageDetailResponse()
        }

        when (mode) {
            MailActionTypes.ActionType.FORWARD_AS_ATTACHMENT ->{
                // Only forward-as-attachment reads the .eml path.
                attachmentEmlPath = aBundle.getString("eml_path")
            }
            else -> {/* DO Nothing */}
        }
    }

    /**
     * Walks the queue in insertion order and requests each id not already in flight. No more than
     * 10 requests are outstanding at once; ids over the limit wait for the next call from
     * onEmbeddedImageLoaded.
     */
    private fun requestNextEmbeddedImage() {
        val iterator = embeddedImageIds.iterator()
        while (iterator.hasNext()) {
            val attachmentId = iterator.next()
            // Example: with 10 requests outstanding, every queued id is skipped until
            // onEmbeddedImageLoaded lowers the count.
            if (pendingImageCount < maxConcurrentImages && !processingImageIds.contains(attachmentId)) {
                pendingImageCount++
                processingImageIds.add(attachmentId)
                val attachments = initialEmail.attachments
                // Passes the original attachment list so the interactor can look up the requested
                // id.
                interactor.downloadEmbeddedImage(attachmentId, attachments)
            }
        }
    }

    private fun hasSecureRecipients(ccm: Boolean, bccs: List<AddressResponse>): Boolean {
        // True for a secure send with at least one Bcc recipient.
        return ccm && bccs.isNotEmpty()
    }

    private fun shouldWarnNonSecureReply(ccm: Boolean): Boolean {
        // True only for REPLY or REPLY_ALL to a secure original when the reply itself is not
        // secure.
        return (mode == MailActionTypes.ActionType.REPLY || mode == MailActionTypes.ActionType.REPLY_ALL) &&
                isOriginalSecure() && !ccm
    }

}
