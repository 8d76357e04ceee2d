package com.ixreto.sdk.core.auth.operations;

import android.content.Context;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersMessagesResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;
import com.ixreto.auth.CredentialSession;
import com.ixreto.account.DeliveryReceipt;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.MessageApi;

import java.io.OutputStream;
import java.util.List;

/**
 * Mail operations, each returning an int status. Result-producing calls take a caller-supplied
 * list, and downloadMessage and downloadAttachment take a caller-supplied output stream.
 */
public abstract class MailOperations {

    public abstract int downloadMessage(Context context, CredentialSession credentialSession, String messageID, OutputStream outputStream, String tag);
    public abstract int fetchSenderProfile(Context context, CredentialSession credentialSession, MessageInfo messageInfo, String tag);
    /**
     * Only fetchBouncedOrRejected, fetchEmailSummaries and fetchFolderMessages take the entity
     * paired with its session. The other calls take the session alone.
     */
    public abstract int fetchBouncedOrRejected(Context context, Pair<Entity, CredentialSession> entityInfo, MessageApi.MailboxType mailboxType, String[] continuationUri, List<MessageBouncedRejectedResponse> responseList, String tag);
    public abstract int fetchDeliveryReceipt( Context context, CredentialSession credentialSession, String messageId, String recipientAddress, DeliveryReceipt deliveryReceipt, String tag);

    public abstract int fetchMessageBatch(Context context, CredentialSession credentialSession, List<String> messageIds, List<FetchMessageBatchResponse> responseList, String tag);

    /**
     * MailboxType is nested in MessageApi, so changing that enum changes this contract and every
     * implementation of it.
     */
    public abstract int fetchEmailSummaries(Context context, Pair<Entity, CredentialSession> entityInfo, MessageApi.MailboxType mailboxType, String[] nextUri, int startRow,
                                            List<EmailSummaryResponse> responseList, String tag);

    /**
     * startRow, here and in fetchEmailSummaries, is passed through as given, with no range check
     * at this level.
     */
    public abstract int fetchFolderMessages(Context context, Pair<Entity, CredentialSession> entityInfo, String folderId, int startRow,
                                            List<ExchangeFoldersMessagesResponse> responseList, String tag);

    public abstract int downloadAttachment( Context context, CredentialSession cred, String downloadUri, OutputStream outputStream, String tag);

    public abstract int retrieveMessageBody( Context context, CredentialSession cred, String bodyUri, String[] body, String tag);


}
