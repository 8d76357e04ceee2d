/*
 * Loads the held-message list for an administrator in one background call, after checking the
 * HELD_READ permission on the signed-in account. The search text and search-by filters given at
 * construction go to MessageApi.findHeldMessages together with a one-element page-token array.
 * Each returned JSONHeldEmail is then mapped twice: into EmailSummaryResponse rows, published as
 * progress along with the query and the parsed page token, and into FetchMessageBatchResponse
 * entries keyed by message id, which form the task result. Cancellation, a missing permission or a
 * non-zero status all leave the result map empty, so callers must check status to tell these
 * apart.
 */
package com.ixreto.api.onhold

import android.app.Activity
import android.util.Pair
import com.ixreto.android.uem2.application.rest.response.AddressResponse
import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse
import com.ixreto.android.uem2.model.account.Entity
import com.ixreto.android.uem2.session.AuthRegistry
import com.ixreto.api.service.MessageApi
import com.ixreto.app.task.base.BaseActivityTask
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminSearchBy
import com.ixreto.msa.v3.common.json.emails.onhold.JSONHeldEmail

class RetrieveAdminOnHoldTask :
    BaseActivityTask<Pair<List<EmailSummaryResponse>, Pair<String?, Int?>>, Map<String, FetchMessageBatchResponse>> {

    /**
     * One-element arrays, so the slot itself is handed to findHeldMessages; pageToken[0] is read
     * back after the call, and searchQuery[0] is reported with the progress.
     */
    private val searchQuery = arrayOfNulls<String>(1)
    private val pageToken = arrayOfNulls<String>(1)
    private var searchByList: List<JSONAdminSearchBy>? = null

    /**
     * Instantiates a new RetrieveAdminOnHoldTask task.
     *
     * @param anActivity    An Activity.
     */
    constructor(anActivity: Activity) : super(anActivity) {}

    /**
     * Instantiates a new RetrieveAdminOnHoldTask task.
     *
     * @param aCurrentActivity    An Activity.
     * @param aSearchQuery        the search query.
     */
    constructor(
        aCurrentActivity: Activity,
        aSearchQuery: String?,
        aSearchByList: List<JSONAdminSearchBy>?
    ) : this(
        aCurrentActivity
    ) {
        // Null arguments leave the defaults in place, a null query slot and a null filter list,
        // and these are passed on to findHeldMessages as they are.
        if (aSearchQuery != null) {
            searchQuery[0] = aSearchQuery
        }
        if (aSearchByList != null) {
            searchByList = aSearchByList
        }
    }

    override fun getAccount(): Entity {
        return AuthRegistry.getInstance().account
    }

    /**
     * Copy task for retry process.
     *
     * @return A new instance of a blank task.
     */
    override fun copyForRetry(): BaseActivityTask<Pair<List<EmailSummaryResponse>, Pair<String?, Int?>>, Map<String, FetchMessageBatchResponse>>? {
        // The copy is built with the single-argument constructor, so its search query, filters and
        // page token all start empty.
        val activity = getActivity()
        return RetrieveAdminOnHoldTask(
            activity
        )
    }

    override fun getTaskName(): String? {
        return "RetrieveAdminOnHoldApiCallTask"
    }

    override fun isBindingRequired(): Boolean {
        return true
    }

    override fun getPriority(): Int {
        return 0
    }

    override fun getRequiredDatabases(): Map<String, Boolean>? {
        return null
    }

    override fun getMaxAttempts(): Int {
        return 1
    }

    override fun doInBackground(vararg objects: Any?): Map<String, FetchMessageBatchResponse> {
        val responseMessages = HashMap<String, FetchMessageBatchResponse>()
        // A cancelled task skips the request and returns the empty map without touching status.
        if (!isCancelled) {
            val credentials = AuthRegistry.getInstance().account

            if (AuthRegistry.getInstance().isAllowed("HELD_READ")) {
                val api = MessageApi()
                val heldEmails: MutableList<JSONHeldEmail> = ArrayList<JSONHeldEmail>()

                // status receives the call's result code; heldEmails starts empty and is read only
                // when that code is 0.
                status = api.findHeldMessages(
                    activity,
                    Pair(null, credentials),
                    true,
                    pageToken,
                    searchQuery,
                    searchByList,
                    heldEmails,
                    instanceId
                )

                if (status == 0) {
                    // stays 0 when the returned value is not a number
                    var pageTokenFromQuery: Int? = 0
                    try {
                        // Example: a token of "3" gives 3 and "abc" throws and leaves 0, but null
                        // makes the let yield null, so the published page value is null rather
                        // than 0.
                        pageTokenFromQuery = pageToken[0]?.let { Integer.valueOf(it) }
                    } catch (ignored: NumberFormatException) {
                    }
                    val summaries: MutableList<EmailSummaryResponse> = ArrayList<EmailSummaryResponse>()
                    for (heldEmail in heldEmails) {
                        summaries.add(toEmailSummaryResponse(heldEmail))
                    }
                    // Progress is published before the detail map is built; its second part pairs
                    // the query text with the page value parsed above.
                    publishProgress(
                        Pair(
                            summaries,
                            Pair<String?, Int?>(searchQuery[0], pageTokenFromQuery)
                        )
                    )

                    // Keyed by message id in a HashMap, so a repeated id keeps only the last held
                    // email, and the map keeps no list order.
                    for (heldEmail in heldEmails) {
                        val fetchMessageResponse = toFetchMessageResponse(heldEmail)
                        responseMessages[fetchMessageResponse.id] = fetchMessageResponse
                    }
                }
            } else {
                // missing permission to read held messages
                status = 24
            }
        }
        return responseMessages
    }

    /**
     * @param aHeldEmail object.
     * @return mapped value.
     */
    private fun toFetchMessageResponse(aHeldEmail: JSONHeldEmail): FetchMessageBatchResponse {
        // Copies the held email field by field; the held reason is written to reason, reasonId and
        // reasonCode alike, and the size is narrowed to Int.
        val fetchMessageResponse = FetchMessageBatchResponse()
        val messageDetailResponse = MessageDetailResponse()
        messageDetailResponse.setReason(aHeldEmail.getHeldReason())
        messageDetailResponse.setSubject(aHeldEmail.getSubject())
        // Sender headers are optional: a null address leaves the field unset instead of building
        // an empty AddressResponse.
        if (aHeldEmail.getFromHdr() != null) {
            messageDetailResponse.setHeaderFromAddress(
                AddressResponse(
                    aHeldEmail.getFromHdr()
                        .emailAddress, aHeldEmail.getFromHdr().displayableName
                )
            )
        }
        messageDetailResponse.setRoute(aHeldEmail.getRoute())
        messageDetailResponse.setSize(aHeldEmail.getSize().toInt())
        messageDetailResponse.setReasonId(aHeldEmail.getHeldReason())
        messageDetailResponse.setDateReceived(aHeldEmail.getReceived())
        messageDetailResponse.setPolicyInfo(aHeldEmail.getMessageInfo())
        if (aHeldEmail.getFromEnv() != null) {
            messageDetailResponse.setFrom(
                AddressResponse(
                    aHeldEmail.getFromEnv()
                        .emailAddress, aHeldEmail.getFromEnv().displayableName
                )
            )
        }
        messageDetailResponse.setId(aHeldEmail.getId())
        messageDetailResponse.setReasonCode(aHeldEmail.getHeldReason())
        // Every To recipient is copied in order; a null list leaves To unset, while an empty list
        // sets an empty one.
        if (aHeldEmail.getTo() != null) {
            val addresses =
                ArrayList<AddressResponse>()
            for (emailAddress in aHeldEmail.getTo()) {
                addresses.add(
                    AddressResponse(
                        emailAddress.emailAddress,
                        emailAddress.displayableName
                    )
                )
            }
            messageDetailResponse.setTo(addresses)
        }
        messageDetailResponse.setHasAttachments(aHeldEmail.hasAttachments())
        fetchMessageResponse.id = aHeldEmail.getId()
        fetchMessageResponse.message = messageDetailResponse
        return fetchMessageResponse
    }

    /**
     * @param aHeldEmail object.
     * @return mapped value.
     */
    private fun toEmailSummaryResponse(aHeldEmail: JSONHeldEmail): EmailSummaryResponse {
        // Builds the list-row form of a held email, which is always marked as a full message.
        val emailSummaryResponse = EmailSummaryResponse()
        emailSummaryResponse.setDateReceived(aHeldEmail.getReceived())
        if (aHeldEmail.getFromEnv() != null) {
            emailSummaryResponse.setFrom(
                AddressResponse(
                    aHeldEmail.getFromEnv()
                        .emailAddress, aHeldEmail.getFromEnv().displayableName
                )
            )
        }
        emailSummaryResponse.setId(aHeldEmail.getId())
        emailSummaryResponse.setSize(aHeldEmail.getSize().toInt())
        emailSummaryResponse.setSubject(aHeldEmail.getSubject())
        // Only the first To recipient is kept, so a message to a and b shows only a; a null or
        // empty list leaves To unset.
        if (aHeldEmail.getTo() != null && aHeldEmail.getTo().size > 0) {
            emailSummaryResponse.setTo(
                AddressResponse(
                    aHeldEmail.getTo()
                        .get(0).emailAddress,
                    aHeldEmail.getTo()
                        .get(0).displayableName
                )
            )
        }
        emailSummaryResponse.setPolicyInfo(aHeldEmail.getMessageInfo())
        emailSummaryResponse.setReason(aHeldEmail.getHeldReason())
        emailSummaryResponse.setFullMessage(true)
        return emailSummaryResponse
    }

}
