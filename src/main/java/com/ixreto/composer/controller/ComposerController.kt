/*
 * Carries out the message composer's background work: loading contacts, fetching a message body,
 * downloading embedded images, reading account policies, and sending or forwarding messages. Each
 * action builds a task, submits it to the shared TaskManager with an inner callback and keeps the
 * returned tag. The callbacks forward results to the presenter. Because every callback and
 * loadPolicies use the presenter, setPresenter has to be called first.
 */
package com.ixreto.composer.controller

import android.app.Activity
import android.content.Context
import android.util.Pair
import com.ixreto.account.MessageInfo
import com.ixreto.account.task.LoadAccountContactListTask
import com.ixreto.android.uem2.application.containers.EmailMessage
import com.ixreto.android.uem2.application.containers.MessageBase
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse
import com.ixreto.android.uem2.application.utils.DataSource
import com.ixreto.android.uem2.application.utils.PolicyType
import com.ixreto.android.uem2.session.AuthRegistry
import com.ixreto.api.task.RetrieveMessageBodyApiCallTask
import com.ixreto.api.task.SendMessageApiCallTask
import com.ixreto.app.api.message.onhold.SendAdminOnHoldMessageTask
import com.ixreto.attachment.embedded.EmbeddedImageDownloadTask
import com.ixreto.compose.action.ComposerInteractor
import com.ixreto.compose.action.ComposerInteractorListener
import com.ixreto.account.async.AsyncTaskBase
import com.ixreto.account.async.TaskCallback
import com.ixreto.account.async.TaskManager
import com.ixreto.msa.v3.application.gui.view.email.composer.EmbeddedAttachments
import java.util.Locale

class ComposerController(aContext: Context) : ComposerInteractor {
    /**
     * The Context must be an Activity; any other Context makes construction throw
     * ClassCastException.
     */
    private val activity: Activity = aContext as Activity
    /**
     * setPresenter must run before loadPolicies or any task callback. Otherwise this throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var iPresenter: ComposerInteractorListener
    /**
     * Keyed by embedded image id; a second download for the same id replaces the earlier task,
     * callback and tag.
     */
    private val attachmentTasks: HashMap<String, Pair<AsyncTaskBase<*, *>, TaskCallback<Void, AttachmentResponse>>> = hashMapOf()
    private val attachmentTaskTags: HashMap<String, String> = hashMapOf()
    private var contactsTaskTag: String? = null
    private var sendTaskTag: String? = null
    private var bodyTaskTag: String? = null

    override fun loadContacts() {
        val loadAccountContactListTask = LoadAccountContactListTask(activity, AuthRegistry.getInstance().getAccount())
        // Recipients reach the presenter through this task's progress updates, not through its
        // finish.
        contactsTaskTag = TaskManager.getInstance().submitTask(loadAccountContactListTask, ProgressCallback())

    }

    override fun loadMessageBody(bodyUri: String) {
        val retrieveMessageBodyApiCallTask = RetrieveMessageBodyApiCallTask(activity, bodyUri, true)
        val bodyCallback = BodyCallback()
        bodyTaskTag = TaskManager.getInstance().submitTask(retrieveMessageBodyApiCallTask, bodyCallback)
    }

    override fun downloadEmbeddedImage(embeddedImageId: String, anAttachmentResponseList: List<AttachmentResponse>) {
        // Nothing is submitted when no response matches the id.
        val attachmentResponse = EmbeddedAttachments.findById(embeddedImageId, anAttachmentResponseList)

        attachmentResponse?.let {
            val attachmentDownloadTask = EmbeddedImageDownloadTask(activity, it, AuthRegistry.getInstance().getAccount())
            val callback = AttachmentCallback()

            val embeddedTaskTag = TaskManager.getInstance().submitTask(attachmentDownloadTask, callback)
            attachmentTasks[embeddedImageId] = Pair(attachmentDownloadTask, callback)
            attachmentTaskTags[embeddedImageId] = embeddedTaskTag
        }
    }

    override fun setPresenter(presenter: ComposerInteractorListener) {
        iPresenter = presenter
    }

    override fun forwardHeldMessage(aEmailToSend: MessageBase, aMessageId: String) {
        // The message must be an EmailMessage or the cast throws, and the held message id is
        // written onto the passed object before submission.
        val email = aEmailToSend as EmailMessage
        email.messageId = aMessageId

        val sendMessagApiCallTask = SendAdminOnHoldMessageTask(activity, email)
        val callback = SendCallback()

        // Shares sendTaskTag with sendMessage, so only the latest send's tag is kept.
        sendTaskTag = TaskManager.getInstance().submitTask(sendMessagApiCallTask, callback)
    }

    override fun loadPolicies() {
        val account = AuthRegistry.getInstance().getAccount()
        // Policies and settings are looked up by the account key lowercased with the default
        // locale. A null account or key, an empty key, or missing or empty policies leave the
        // presenter uncalled.
        account?.key?.let {
            if (it.isNotEmpty()) {
                val policies: Map<PolicyType, DataSource>? = AuthRegistry.getInstance().getPolicyDataSources()[it.lowercase(Locale.getDefault())]
                val accountSettings = AuthRegistry.getInstance().getAccountSettings()[it.lowercase(Locale.getDefault())]

                // Defaults to false when the account has no settings entry.
                val allowNoStationery = accountSettings?.isEnabled("Stationery.AllowNoStationery") ?: false

                if (policies != null && policies.isNotEmpty()) {
                    iPresenter.onPoliciesLoaded(policies, allowNoStationery)
                }
            }

        }
    }

    override fun sendMessage(aEmailToSend: MessageBase, secure: Boolean) {
        val sendMessage = SendMessageApiCallTask(activity, aEmailToSend, secure)
        val callback = SendCallback()

        sendTaskTag = TaskManager.getInstance().submitTask(sendMessage, callback)
    }

    inner class ProgressCallback: TaskCallback<Pair<MutableList<String>, MutableMap<String, MessageInfo>>, Void> {
        override fun onTaskFinished(resultCode: Int, v: Void?) {
        }

        /**
         * A null pair reaches the presenter as two null arguments.
         */
        override fun onTaskInProgress(pair: Pair<MutableList<String>, MutableMap<String, MessageInfo>>?) {
           iPresenter.onRecipientsResolved(pair?.first, pair?.second)
        }

    }


   inner class AttachmentCallback: TaskCallback<Void, AttachmentResponse> {
        override fun onTaskFinished(resultCode: Int, response: AttachmentResponse?) {
            // The result code is passed through; the presenter retries the image unless it is 0.
            iPresenter.onEmbeddedImageLoaded(resultCode, response)
        }

        override fun onTaskInProgress(v: Void?) {
        }

    }

    inner class SendCallback: TaskCallback<Void, Void> {
        /**
         * Only the result code is forwarded; both sendMessage and forwardHeldMessage use this
         * callback.
         */
        override fun onTaskFinished(resultCode: Int, v: Void?) {
            iPresenter.onSendFinished(resultCode)
        }

        override fun onTaskInProgress(v: Void?) {
        }
    }

    inner class BodyCallback: TaskCallback<Void, String> {
        /**
         * The body text may be null, and it is passed on with the result code for the presenter to
         * judge.
         */
        override fun onTaskFinished(resultCode: Int, body: String?) {
           iPresenter.onBodyLoaded(resultCode, body);
        }

        override fun onTaskInProgress(v: Void?) {

        }

    }
}
