/*
 * Sends signed HTTP requests to a mail service to download messages and attachments, look up
 * sender profiles and delivery receipts, and list mailbox pages, folder contents, bounced or
 * rejected mail and held messages. Each method checks its inputs and builds a path-only URI. It
 * puts that URI, the session, the HTTP method, the signer and any Gson JSON body into a
 * RequestConfig, runs it through a DelegatingCacheLoader and registers the loader with
 * NetworkTaskQueue under the tag. Byte bodies are streamed with saveTo; other bodies are decoded
 * by loadCached and copied into caller-supplied lists, one-slot arrays or objects. The int result
 * is a status, and one-slot String arrays act as paging cursors.
 */
package com.ixreto.api.service;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixreto.android.uem2.application.rest.response.BasicProfileListResponse;
import com.ixreto.android.uem2.application.rest.response.BasicProfileResponse;
import com.ixreto.android.uem2.application.rest.response.EmailSummaryListResponse;
import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersMessagesResponse;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchListResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedListResponse;
import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;
import com.ixreto.account.DeliveryReceipt;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.net.response.decode.ByteArrayDecoder;
import com.ixreto.net.response.decode.ClassDecoder;
import com.ixreto.net.response.decode.DefaultResponse;
import com.ixreto.net.response.decode.StringDecoder;
import com.ixreto.net.request.DelegatingCacheLoader;
import com.ixreto.api.request.AppKeyHmacAuth;
import com.ixreto.api.request.HmacAuth;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.sdk.core.auth.operations.MailOperations;
import com.ixreto.cleanup.task.EmailEncoder;
import com.ixreto.crypto.hmac.model.RecipientItem;
import com.ixreto.crypto.hmac.model.RecipientListRequest;
import com.ixreto.msa.v3.common.json.JSONMessageDeliveryStatusResponse;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminHoldMessageDataResponse;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminHoldMessageListRequest;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminHoldMessageListResponse;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldGetInfoRequest;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldGetInfoResponse;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldGetInfoResponseData;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminSearchBy;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONHeldEmail;
import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.error.JSONFailError;
import com.ixreto.msa.v3.common.json.meta.JSONResponsePagination;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the MailOperations calls against REST endpoints and adds downloadFile,
 * fetchMessageInfo and findHeldMessages, which sign with the app's client id and secret instead of
 * HmacAuth.
 */
public class MessageApi extends MailOperations {

    /**
     * Streams the raw RFC 822 form of one message into outputStream. Returns 7 when context,
     * account or its key is missing or empty; otherwise returns 0 when saveTo succeeds and the
     * loader's status when it fails. messageId goes through appendPath, so characters such as '/'
     * are percent-encoded and stay inside one path segment.
     */
    @Override
    public int downloadMessage(Context context, CredentialSession account, String messageId,
                               OutputStream outputStream, String tag) {
        int status = 0;

        if (context == null || account == null || account.getKey() == null || account.getKey().length() <= 0)
            return 7;

        //
        // Request the raw RFC 822 message.
        //
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("messages");
        builder.appendPath(messageId);
        builder.appendPath("rfc822");

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        // ByteArrayDecoder is paired with saveTo below rather than loadCached, so the body is
        // written to the caller's stream instead of being returned as a value; the stream is
        // neither opened nor closed here.
        DelegatingCacheLoader<byte[]> cacheLoader =
                new DelegatingCacheLoader<>(requestConfig, new ByteArrayDecoder(byte[].class));
        if (tag != null) {
            NetworkTaskQueue.addTask(tag, cacheLoader);
        }

        if (!cacheLoader.saveTo(outputStream, context)) {
            status = cacheLoader.getStatus();
        }

        return status;
    }

    /**
     * Looks up the basic profile of the message's sender and writes it into messageInfo. A message
     * without a sender is not an error: it returns 0 without sending any request. A missing
     * context, account or key returns 7.
     */
    @Override
    public int fetchSenderProfile(Context context, CredentialSession account, MessageInfo messageInfo,
                           String tag) {
        if (context == null || account == null || account.getKey() == null || account.getKey().length() <= 0)
            return 7;

        if (messageInfo == null || messageInfo.getSender() == null ||
                messageInfo.getSender().length() <= 0) {
            return 0;
        }

        //
        // Request the basic persons information.
        //
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("user-profile");
        builder.appendPath("basic-profile");

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(builder.build().toString());

        // The endpoint takes a list of recipients; exactly one item holding the sender address is
        // sent, and Gson serialises the RecipientListRequest wrapper into the POST body.
        RecipientItem item = new RecipientItem();
        item.setEmailAddress(messageInfo.getSender());

        List<RecipientItem> recipients = new ArrayList<>();
        recipients.add(item);

        RecipientListRequest request = new RecipientListRequest();
        request.setProfileRequests(recipients);

        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        requestConfig.setRequest(new HmacAuth(requestConfig));
        requestConfig.setBody(new Gson().toJson(request), RequestConfig.ContentFormat.JSON);

        DelegatingCacheLoader<BasicProfileListResponse> cacheLoader =
                new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(BasicProfileListResponse.class));
        if (tag != null) {
           NetworkTaskQueue.addTask(tag, cacheLoader);
        }
        // loadCached decodes the JSON body into BasicProfileListResponse. A null or unsuccessful
        // response returns the loader's status and leaves messageInfo untouched.
        DefaultResponse<BasicProfileListResponse> response = cacheLoader.loadCached(context);

        if (response == null || !response.isSuccessful()) {
            return cacheLoader.getStatus();
        }

        //
        // Parse the basic persons information.
        //
        BasicProfileListResponse profilesResponse = response.getBody();
        if (profilesResponse == null) {
            return 0;
        }

        // Only the first profile is applied, even if the server returns several. A null or empty
        // list leaves messageInfo unchanged and still returns 0.
        List<BasicProfileResponse> profiles = profilesResponse.getProfiles();
        if (profiles != null && profiles.size() > 0) {
            BasicProfileResponse profile = profiles.iterator().next();
            profile.toPersonProfile(messageInfo);
        }

        return 0;
    }

    /**
     * Reads the delivery metadata recorded for one recipient of a message and copies it into
     * deliveryReceipt. Context is not checked here. A missing account key or receipt holder
     * returns 7, while a missing message id or recipient returns 0 with no request, so 0 alone
     * does not mean the receipt was filled.
     */
    @Override
    public int fetchDeliveryReceipt(Context context, CredentialSession account, String messageId,
                           String recipientAddress, DeliveryReceipt deliveryReceipt, String tag) {
        if (account == null || account.getKey() == null || account.getKey().length() <= 0)
            return 7;

        if (deliveryReceipt == null)
            return 7;

        //
        // Verify the information required to request a delivery receipt is specified.
        //
        if (messageId == null || messageId.isEmpty() || recipientAddress == null || recipientAddress.isEmpty())
            return 0;

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("messages");
        // messageId and recipientAddress go in with appendEncodedPath, so they are not
        // percent-encoded here and must already be valid path text; a '/' inside either would
        // split it into extra path segments.
        builder.appendEncodedPath(messageId);
        builder.appendPath("metadata");
        builder.appendPath("delivery");
        builder.appendEncodedPath(recipientAddress);

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        DelegatingCacheLoader<JSONMessageDeliveryStatusResponse> cacheLoader =
                new DelegatingCacheLoader<>(
                        requestConfig, new ClassDecoder<>(JSONMessageDeliveryStatusResponse.class));
        if (tag != null) {
           NetworkTaskQueue.addTask(tag, cacheLoader);
        }
        DefaultResponse<JSONMessageDeliveryStatusResponse> response = cacheLoader.loadCached(context);

        if (response == null || !response.isSuccessful()) {
            return cacheLoader.getStatus();
        }

        // The receipt acknowledgement becomes the reference and the remote IP becomes the detail,
        // set through chained setters. A null body leaves deliveryReceipt as it was.
        JSONMessageDeliveryStatusResponse deliveryResponse = response.getBody();

        if (deliveryResponse != null) {
            deliveryReceipt.setReference(deliveryResponse.getReceiptAcknowledgement()).
                    setDetail(deliveryResponse.getRemoteIp());
        }

        return 0;
    }

    /**
     * Retrieves the metadata of several messages in a single call.
     */
    @Override
    public int fetchMessageBatch(Context context, CredentialSession account, List<String> messageIds,
                                 List<FetchMessageBatchResponse> messageBatch, String tag) {
        // messageBatch is cleared before any check, so every early return, including status 7,
        // hands back an empty list.
        messageBatch.clear();

        if (context == null || account == null || account.getKey() == null || account.getKey().length() <= 0)
            return 7;

        if (messageIds == null || messageIds.isEmpty())
            return 0;

        // Gson turns this one-entry map into the body object; for example, ids a and b give
        // {"messageIds":["a","b"]}.
        HashMap<String, List<String>> bodyParams = new HashMap<>(1);
        bodyParams.put("messageIds", messageIds);

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("messages");
        builder.appendPath("batch-message-fetch");
        // previewSize is fixed at 100 for every batch and travels as a query parameter, while the
        // ids travel in the POST body.
        builder.appendQueryParameter("previewSize", "100");

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        requestConfig.setRequest(new HmacAuth(requestConfig));
        requestConfig.setBody(new Gson().toJson(bodyParams), RequestConfig.ContentFormat.JSON);

        DelegatingCacheLoader<FetchMessageBatchListResponse> cacheLoader =
                new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(FetchMessageBatchListResponse.class));
        if (tag != null) {
           NetworkTaskQueue.addTask(tag, cacheLoader);
        }
        DefaultResponse<FetchMessageBatchListResponse> response = cacheLoader.loadCached(context);

        if (response == null || !response.isSuccessful()) {
            return cacheLoader.getStatus();
        }

        FetchMessageBatchListResponse listResponse = response.getBody();
        if (listResponse == null) {
            return 0;
        }

        // Items are appended in the server's order. A null or empty item list still returns 0 with
        // messageBatch left empty.
        List<FetchMessageBatchResponse> items = listResponse.getItems();
        if (items != null && !items.isEmpty()) {
            for (FetchMessageBatchResponse batchResponse : items) {
                messageBatch.add(batchResponse);
            }
        }

        return 0;
    }

    /**
     * Fetches one page of email summaries for the mailbox that mailboxType selects. account.first
     * names the mailbox owner when present, and account.second supplies the credentials. nextUri
     * is a one-slot cursor: a null or empty value starts from the first page, and any other value
     * is requested as given.
     */
    @Override
    public int fetchEmailSummaries(Context context, Pair<Entity, CredentialSession> account,
                                   MailboxType mailboxType, String[] nextUri,
                                   int startRow, List<EmailSummaryResponse> emailSummaries, String tag) {
        // Cleared first so that an early return never leaves stale summaries from an earlier call.
        emailSummaries.clear();

        // Only account.second's key is checked; account.first may be null and is handled per
        // mailbox type below.
        if (context == null || account == null || account.second == null || account.second.getKey().length() <= 0)
            return 7;

        //
        // Verify next URI.
        //
        if (nextUri == null || 1 != nextUri.length) return 0;

        //
        // Request the list of emails.
        //
        Uri.Builder uriBuilder;
        if (nextUri[0] != null && nextUri[0].length() > 0) {
            uriBuilder = Uri.parse(nextUri[0]).buildUpon();
            uriBuilder.scheme(null);
            uriBuilder.authority(null);
        }
        else {
            uriBuilder = new Uri.Builder();
            // First page: mailboxType picks the path. The owner address is run through
            // EmailEncoder.encodeAddress and added with appendEncodedPath, so the encoder's output
            // enters the path without further escaping.
            switch (mailboxType) {
            case EOnlineInbox:
                uriBuilder.appendPath("mail");
                uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.first == null ? account.second.getKey() : account.first.getKey()));
                uriBuilder.appendPath("inbox");
                uriBuilder.appendQueryParameter("pageSize", Integer.toString(25));
                break;
            case EOnlineSentItem:
                uriBuilder.appendPath("mail");
                uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.first == null ? account.second.getKey() : account.first.getKey()));
                uriBuilder.appendPath("sent-items");
                // "pageSize".toLowerCase() yields the query name pagesize, while the inbox case
                // above sends pageSize with a capital S.
                uriBuilder.appendQueryParameter("pageSize".toLowerCase(), Integer.toString(25));
                break;
            // The two row-based on-hold modes send startRow as startrow. Moderated sends the page
            // size of 25 as pagesize, and personal sends it as limit.
            case EOnHoldModerated:
                uriBuilder.appendPath("hold-queue").appendPath("release-requests");

                uriBuilder.appendPath("user");
                // The owner falls back to account.second's key when account.first is null or has a
                // null or empty key. This test is stricter than the inbox cases, which only check
                // first for null.
                if (account.first != null && account.first.getKey() != null && account.first.getKey().length() > 0) {
                    uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.first.getKey()));
                }
                else {
                    uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.second.getKey()));
                }

                uriBuilder.appendQueryParameter("startrow", Integer.toString(startRow));
                uriBuilder.appendQueryParameter("pageSize".toLowerCase(), Integer.toString(25));
                break;
            case EOnHoldPersonal:
                uriBuilder.appendPath("hold-queue").appendPath("on-hold");

                uriBuilder.appendPath("user");
                if (account.first != null && account.first.getKey() != null && account.first.getKey().length() > 0) {
                    uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.first.getKey()));
                }
                else {
                    uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.second.getKey()));
                }

                uriBuilder.appendQueryParameter("startrow", Integer.toString(startRow));
                uriBuilder.appendQueryParameter("limit", Integer.toString(25));
                break;
            // The token-based on-hold modes use the hold root instead of hold-queue and send no
            // startrow, so later pages come only through the nextUri continuation.
            case EOnHoldModeratedTokenBased:
                uriBuilder.appendPath("hold").appendPath("release-requests");

                uriBuilder.appendPath("user");
                if (account.first != null && account.first.getKey() != null && account.first.getKey().length() > 0) {
                    uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.first.getKey()));
                }
                else {
                    uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.second.getKey()));
                }
                uriBuilder.appendQueryParameter("pageSize".toLowerCase(), Integer.toString(25));
                break;
            case EOnHoldPersonalTokenBased:
                uriBuilder.appendPath("hold").appendPath("on-hold");

                uriBuilder.appendPath("user");
                if (account.first != null && account.first.getKey() != null && account.first.getKey().length() > 0) {
                    uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.first.getKey()));
                }
                else {
                    uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.second.getKey()));
                }
                uriBuilder.appendQueryParameter("pageSize".toLowerCase(), Integer.toString(25));
                break;
            }
        }

        RequestConfig requestConfig = new RequestConfig();
        // Credentials always come from account.second, whichever entity's address was put in the
        // path.
        requestConfig.setAccount(account.second);
        requestConfig.setUri(uriBuilder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        DelegatingCacheLoader<EmailSummaryListResponse> cacheLoader =
                        new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(EmailSummaryListResponse.class));
        if (tag != null) {
           NetworkTaskQueue.addTask(tag, cacheLoader);
        }

        //
        // Verify the response is successful.
        //
        DefaultResponse<EmailSummaryListResponse> response;
        // A failed or missing response returns before nextUri is touched, so the caller's cursor
        // survives and the same page can be requested again. After a success the cursor is first
        // reset to null.
        if ((response = cacheLoader.loadCached(context)) == null || !response.isSuccessful()) {
            return cacheLoader.getStatus();
        }

        //
        // Update the pagination URI.
        //
        nextUri[0] = null;

        //
        // Verify the response contains data.
        //
        EmailSummaryListResponse listResponse = response.getBody();
        if (listResponse == null) return 0;

        // A response without page information leaves nextUri[0] null, which the next call treats
        // as a request for the first page.
        if (listResponse.getPage() != null)
            nextUri[0] = listResponse.getPage().getUri();

        //
        // Add all of the items in the list of email summaries to the result list.
        //
        ArrayList<EmailSummaryResponse> items;
        // The cursor is already updated at this point, even when the page holds no items.
        if ((items = listResponse.getItems()) == null || items.isEmpty()) return 0;

        for (EmailSummaryResponse itemResponse : items) {
            emailSummaries.add(itemResponse);
        }

        return 0;
    }

    /**
     * Lists the messages under folderId with a page size of 25. Paging is by row offset rather
     * than by continuation URI, so the caller must advance startRow itself. Returns 7 for a
     * missing context, session or empty key, the loader's status on failure, and 0 otherwise.
     */
    @Override
    public int fetchFolderMessages(Context context, Pair<Entity, CredentialSession> account, String folderId, int startRow, List<ExchangeFoldersMessagesResponse> folderMessagesResponse, String tag) {
        folderMessagesResponse.clear();
        if (context == null || account == null || account.second == null || account.second.getKey().length() <= 0)
            return 7;

        //
        // Request the messages of the folder.
        //
        Uri.Builder uriBuilder;
        uriBuilder = new Uri.Builder();
        uriBuilder.appendPath("metadata");
        uriBuilder.appendPath("onlinefolders");
        uriBuilder.appendPath("messages");
        // startRow is passed through unchanged as offSet, and folderId as parentId;
        // appendQueryParameter percent-encodes both values.
        uriBuilder.appendQueryParameter("offSet", Integer.toString(startRow));
        uriBuilder.appendQueryParameter("pageSize", Integer.toString(25));
        uriBuilder.appendQueryParameter("parentId", folderId);

        // Unlike the path-based mailboxes in fetchEmailSummaries, the owner goes into a user query
        // parameter as the raw key, without EmailEncoder. With no usable owner, the parameter is
        // left out.
        if (account.first != null && account.first.getKey() != null && account.first.getKey().length() > 0) {
            uriBuilder.appendQueryParameter("user", account.first.getKey());
        }

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account.second);
        requestConfig.setUri(uriBuilder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        DelegatingCacheLoader<ExchangeFoldersSummaryResponse> cacheLoader =
                new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(ExchangeFoldersSummaryResponse.class));
        if (tag != null) {
           NetworkTaskQueue.addTask(tag, cacheLoader);
        }
        //
        // Verify the response is successful.
        //
        DefaultResponse<ExchangeFoldersSummaryResponse> response;
        if ((response = cacheLoader.loadCached(context)) == null || !response.isSuccessful()) {
            return cacheLoader.getStatus();
        }

        //
        // Verify the response contains data.
        //
        ExchangeFoldersSummaryResponse summaryResponse = response.getBody();
        if (summaryResponse == null) return 0;

        //
        // Add all of the folder messages to the result list.
        //
        List<ExchangeFoldersMessagesResponse> items;
        if ((items = summaryResponse.getItems()) == null || items.isEmpty()) return 0;

        for (ExchangeFoldersMessagesResponse itemResponse : items) {
            folderMessagesResponse.add(itemResponse);
        }

        return 0;
    }

    /**
     * Streams an attachment from a URI supplied by the server into outputStream. A null or empty
     * URI or a null stream returns 0 without a request; otherwise it returns 0 on success and the
     * loader's status on failure.
     */
    @Override
    public int downloadAttachment(Context context, CredentialSession account, String downloadUri,
                             OutputStream outputStream, String tag) {
        int status = 0;

        // Only a MailAccount can download an attachment; any other session type returns 7 before
        // a request is built.
        if (context == null || account == null || !(account instanceof MailAccount) || account.getKey() == null || account.getKey().length() <= 0)
            return 7;

        //
        // Verify the Uri is specified.
        //
        if (downloadUri == null || downloadUri.length() <= 0 || outputStream == null)
            return 0;

        //
        // Request the message download.
        //
        Uri.Builder uriBuilder = Uri.parse(downloadUri).buildUpon();
        // Only the path and query of downloadUri are kept, as with the continuation URIs in the
        // listing methods.
        uriBuilder.scheme(null);
        uriBuilder.authority(null);

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setUri(uriBuilder.build().toString());
        requestConfig.setAccount(account);
        requestConfig.setRequest(new HmacAuth(requestConfig));
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);

        DelegatingCacheLoader<byte[]> cacheLoader =
                new DelegatingCacheLoader<>(requestConfig, new ByteArrayDecoder(byte[].class));
        if (tag != null) {
           NetworkTaskQueue.addTask(tag, cacheLoader);
        }

        if (!cacheLoader.saveTo(outputStream, context)) {
            status = cacheLoader.getStatus();
        }

        return status;
    }

    /**
     * Downloads a message body as text into body[0]. The account check comes first and returns 7.
     * A null context, an empty URI or a body array without exactly one slot returns 0 without a
     * request and leaves body untouched.
     */
    @Override
    public int retrieveMessageBody(Context context, CredentialSession account, String bodyUri,
                              String[] body, String tag) {
        if (account == null || account.getKey() == null || account.getKey().length() <= 0)
            return 7;

        if (context == null)
            return 0;

        //
        // Verify the Uri is specified.
        //
        if (bodyUri == null || bodyUri.length() <= 0)
            return 0;

        //
        // Verify the array has one element.
        //
        if (body == null || 1 != body.length)
            return 0;

        Uri.Builder uriBuilder = Uri.parse(bodyUri).buildUpon();
        uriBuilder.scheme(null);
        uriBuilder.authority(null);

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(uriBuilder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        // StringDecoder yields the body as a String through loadCached, instead of streaming it
        // the way the byte downloads do.
        DelegatingCacheLoader<String> cacheLoader =
                new DelegatingCacheLoader<>(requestConfig, new StringDecoder(String.class));
        if (tag != null) {
           NetworkTaskQueue.addTask(tag, cacheLoader);
        }

        // body[0] is written only after a successful response. It receives whatever getBody
        // returns, which may itself be null.
        DefaultResponse<String> response = cacheLoader.loadCached(context);
        if (response == null || !response.isSuccessful()) {
            return cacheLoader.getStatus();
        }

        //
        // Store the body.
        //
        body[0] = response.getBody();

        return 0;
    }

    /**
     * Fetches one page of bounced or rejected messages for user.first, or for user.second when
     * first is null. It uses the same one-slot cursor scheme as fetchEmailSummaries:
     * continuationUri[0] is reset only after a successful response and then set from the page URI.
     */
    @Override
    public int fetchBouncedOrRejected(Context context, Pair<Entity, CredentialSession> user,
                              MailboxType mailboxType, String[] continuationUri,
                              List<MessageBouncedRejectedResponse> responses, String tag) {
        // status starts at 7, the code returned for a missing user or key, and becomes 0 only once
        // a successful response arrives.
        int status = 7;

        responses.clear();

        if (user == null || user.second == null || user.second.getKey().length() <= 0)
            return status;

        // A cursor array without exactly one slot returns 24, whereas fetchEmailSummaries returns
        // 0 in the same case.
        if (continuationUri == null || 1 != continuationUri.length)
            return 24;

        Uri.Builder uriBuilder;
        if (continuationUri[0] != null && continuationUri[0].length() > 0) {
            uriBuilder = Uri.parse(continuationUri[0]).buildUpon();
            uriBuilder.scheme(null);
            uriBuilder.authority(null);
        }
        else {
            uriBuilder = new Uri.Builder();

            // A CredentialSession serves as the Entity here, so the session's own key names the
            // mailbox when no separate user is given.
            Entity userEntity = user.first != null ? user.first : user.second;
            // Only EBounced and ERejected add a path. The bounce and rejection roots both page
            // with pagesize 25 and take the owner through EmailEncoder.
            switch (mailboxType) {
            case EBounced:
                uriBuilder.appendPath("bounce").appendPath("user").
                                appendEncodedPath(EmailEncoder.encodeAddress(userEntity.getKey())).
                                appendQueryParameter("pageSize".toLowerCase(), Integer.toString(25));
                break;
            case ERejected:
                uriBuilder.appendPath("rejection").appendPath("user").
                        appendEncodedPath(EmailEncoder.encodeAddress(userEntity.getKey())).
                        appendQueryParameter("pageSize".toLowerCase(), Integer.toString(25));
                break;
            }
        }

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(user.second);
        requestConfig.setUri(uriBuilder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        DelegatingCacheLoader<MessageBouncedRejectedListResponse> cacheLoader =
                new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(MessageBouncedRejectedListResponse.class));
        NetworkTaskQueue.addTask(tag, cacheLoader);

        DefaultResponse<MessageBouncedRejectedListResponse> response;
        if ((response = cacheLoader.loadCached(context)) == null || !response.isSuccessful()) {
            status = cacheLoader.getStatus();
            return status;
        }

        status = 0;
        continuationUri[0] = null;

        MessageBouncedRejectedListResponse listResponse = response.getBody();
        if (listResponse == null) return status;

        if (listResponse.getPage() != null)
            continuationUri[0] = listResponse.getPage().getUri();

        ArrayList<MessageBouncedRejectedResponse> items = listResponse.getItems();
        if (items == null || items.isEmpty()) return status;

        // Each item is stamped with the requested mailboxType before it is added, so the list
        // records which kind it came from.
        for (MessageBouncedRejectedResponse response1 : items) {
            response1.setType(mailboxType);
            responses.add(response1);
        }

        return status;
    }

    /**
     * Downloads a file through the message finder API into the given stream.
     */
    public int downloadFile(String fileId, CredentialSession account, OutputStream outputStream,
                            Context context, String tag) {
        // Returns 0 with nothing written when context is null or account is not a MailAccount. The
        // account key is not checked here.
        if (context == null || account == null || !(account instanceof MailAccount))
            return 0;

        Uri.Builder builder = new Uri.Builder();
        // fileId goes through appendPath, so it is percent-encoded as a single segment, giving
        // /api/message-finder/get-file/<fileId>.
        builder.appendPath("api").appendPath("message-finder").appendPath("get-file").appendPath(fileId);
        // Clearing scheme and authority on a freshly built path leaves the URI unchanged.
        builder.scheme(null);
        builder.authority(null);

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        // Signed with AppKeyHmacAuth using the client id and secret from ManagedAppConfig rather
        // than HmacAuth; fetchMessageInfo and findHeldMessages sign the same way.
        requestConfig.setRequest(new AppKeyHmacAuth(requestConfig,
                ManagedAppConfig.getInstance(context).getClientId(),
                ManagedAppConfig.getInstance(context).getClientSecret()));

        DelegatingCacheLoader<byte[]> cacheLoader =
                new DelegatingCacheLoader<>(requestConfig, new ByteArrayDecoder(byte[].class));
        if (tag != null) {
            NetworkTaskQueue.addTask(tag, cacheLoader);
        }

        if (!cacheLoader.saveTo(outputStream, context)) {
            return cacheLoader.getStatus();
        }

        return 0;
    }

    /**
     * Posts a get-message-info request for conversationId and stores the first returned data
     * record in responseData[0]. Returns 24 when context, session or the session key is missing or
     * empty.
     */
    public int fetchMessageInfo(Context context, CredentialSession session, String conversationId,
                                JSONAdminOnHoldGetInfoResponseData[] responseData, String tag) {
        if (context == null || session == null || session.getKey() == null || session.getKey().length() <= 0)
            return 24;

        int status;

        RequestConfig requestConfig = new RequestConfig();

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("api").appendPath("message-finder").appendPath("get-message-info");

        requestConfig.setAccount(session);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        requestConfig.setRequest(new AppKeyHmacAuth(requestConfig,
                ManagedAppConfig.getInstance(context).getClientId(),
                ManagedAppConfig.getInstance(context).getClientSecret()));

        // The JSON body comes from makeGetInfoRequest and is serialised by a default Gson made
        // with GsonBuilder.
        JSONAdminOnHoldGetInfoRequest msgInfoRequest = JSONAdminOnHoldGetInfoRequest.makeGetInfoRequest(conversationId);

        requestConfig.setBody(new GsonBuilder().create().toJson(msgInfoRequest),
                RequestConfig.ContentFormat.JSON);

        DelegatingCacheLoader<JSONAdminOnHoldGetInfoResponse> cacheLoader =
                new DelegatingCacheLoader<>(requestConfig,
                        new ClassDecoder<>(JSONAdminOnHoldGetInfoResponse.class, true));

        if (tag != null) {
            NetworkTaskQueue.addTask(tag, cacheLoader);
        }

        DefaultResponse<JSONAdminOnHoldGetInfoResponse> response = cacheLoader.loadCached(context);

        // Status is settled in three steps, and each later step overrides the earlier one. First
        // comes the loader's status. Then, if a body decoded, the metadata status mapped by
        // mapHttpStatus, or 0 when there is no metadata. Last, if the body lists a failure, the
        // first error mapped by mapErrorCode. isSuccessful is never consulted, so a body decoded
        // from an error response is still examined.
        status = cacheLoader.getStatus();

        if (response != null) {
            JSONAdminOnHoldGetInfoResponse body = response.getBody();

            if (body != null) {
                if (body.getMetaData() != null) {
                    status = ErrorCodeMapper.mapHttpStatus(body.getMetaData().getStatus());
                } else {
                    status = 0;
                }

                List<JSONAdminOnHoldGetInfoResponseData> data = body.getData();
                if (data != null && data.size() > 0) {
                    // Only the first data record is used. An empty list or a null first record
                    // leaves responseData[0] as the caller set it, and a body with both data and a
                    // failure fills the slot yet returns the error's status.
                    JSONAdminOnHoldGetInfoResponseData res = data.get(0);
                    if (res != null) {
                        responseData[0] = res;
                    }
                }

                List<JSONFail> fail = body.getFail();
                if (fail != null && !fail.isEmpty()) {
                    JSONFail error = fail.get(0);
                    if (error != null) {
                        List<JSONFailError> errors = error.getErrors();
                        if (errors != null && !errors.isEmpty()) {
                            JSONFailError res = errors.get(0);
                            if (res != null) {
                                // mapErrorCode receives the metadata status when metadata is
                                // present, and otherwise the response's HTTP status code, along
                                // with the context.
                                status = ErrorCodeMapper.mapErrorCode(
                                        res, body.getMetaData() != null ? body.getMetaData().getStatus() : response.getStatusCode(), context);
                            }
                        }
                    }
                }
            }
        }

        return status;
    }

    /**
     * Posts a find-held-messages request for user.first, or for user.second when first is null,
     * with isModerated choosing moderated or personal holds. conversationId[0] carries the paging
     * cursor in and out, pageSize[0] receives the server's page size, and found emails are
     * appended to heldEmails.
     */
    public int findHeldMessages(Context context, Pair<Entity, CredentialSession> user, boolean isModerated,
                                String[] pageSize, String[] conversationId, List<JSONAdminSearchBy> advancedFilterConditions,
                                List<JSONHeldEmail> heldEmails, String tag) {

        // Returns 24 when the pair, its session or the session key is missing. Context is not
        // checked before ManagedAppConfig reads the client credentials.
        if (user == null || user.second == null ||
                user.second.getKey().length() <= 0) return 24;

        int status;

        Entity userEntity = user.first != null ? user.first : user.second;

        RequestConfig requestConfig = new RequestConfig();

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("api").appendPath("gateway").appendPath("find-held-messages");

        requestConfig.setAccount(user.second);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        requestConfig.setRequest(new AppKeyHmacAuth(requestConfig,
                            ManagedAppConfig.getInstance(context).getClientId(),
                            ManagedAppConfig.getInstance(context).getClientSecret()));

        JSONAdminHoldMessageListRequest request;
        // A null or empty filter list builds the plain list request, and any conditions switch to
        // the search-by request. Both take the cursor from conversationId[0] and the owner's key.
        if (advancedFilterConditions == null || (advancedFilterConditions != null &&
                advancedFilterConditions.isEmpty())) {
            request = JSONAdminHoldMessageListRequest.
                    makeGetHoldMessageListRequest(conversationId[0], userEntity.getKey(), isModerated);
        } else {
            request = JSONAdminHoldMessageListRequest.makeGetHoldMessageListRequestForSearchBy(
                    conversationId[0], userEntity.getKey(), isModerated, advancedFilterConditions);
        }

        requestConfig.setBody(new GsonBuilder().create().toJson(request),
                RequestConfig.ContentFormat.JSON);

        DelegatingCacheLoader<JSONAdminHoldMessageListResponse> cacheLoader =
                new DelegatingCacheLoader<>(requestConfig,
                        new ClassDecoder<>(JSONAdminHoldMessageListResponse.class, true));

        if (tag != null) {
            NetworkTaskQueue.addTask(tag, cacheLoader);
        }

        DefaultResponse<JSONAdminHoldMessageListResponse> response = cacheLoader.loadCached(context);
        // Status follows the same three-step override as in fetchMessageInfo: loader status, then
        // the mapped metadata status or 0, then the first failure's mapped code.
        status = cacheLoader.getStatus();

        if (response != null) {
            JSONAdminHoldMessageListResponse body = response.getBody();

            if (body != null) {
                if (body.getMetaData() != null) {
                    status = ErrorCodeMapper.mapHttpStatus(body.getMetaData().getStatus());

                    JSONResponsePagination pagination = body.getMetaData().getPagination();
                    if (pagination != null) {
                        // The cursor is replaced with pagination.getNext() whenever pagination is
                        // present; without metadata or pagination, conversationId[0] keeps its old
                        // value. pageSize[0] changes only for a non-empty value and is never read,
                        // so it only reports the size back.
                        conversationId[0] = pagination.getNext();
                        if (pagination.getPageSize() != null && !pagination.getPageSize().isEmpty()) {
                            pageSize[0] = pagination.getPageSize();
                        }
                    }
                } else {
                    status = 0;
                }

                // heldEmails is appended to and never cleared, so repeated calls accumulate pages.
                // Only the first data record's emails are taken.
                List<JSONAdminHoldMessageDataResponse> data = body.getData();
                if (data != null && !data.isEmpty()) {
                    List<JSONHeldEmail> emails = data.get(0).getHeldEmails();
                    if (emails != null && !emails.isEmpty()) {
                        heldEmails.addAll(emails);
                    }
                }

                List<JSONFail> fail = body.getFail();
                if (fail != null && !fail.isEmpty()) {
                    JSONFail error = fail.get(0);
                    if (error != null) {
                        List<JSONFailError> errors = error.getErrors();
                        if (errors != null && !errors.isEmpty()) {
                            JSONFailError res = errors.get(0);
                            if (res != null) {
                                status = ErrorCodeMapper.mapErrorCode(
                                        res, body.getMetaData() != null ? body.getMetaData().getStatus() : response.getStatusCode(), context);
                            }
                        }
                    }
                }
            }
        }

        return status;
    }

    /**
     * Kinds of message lists that can be requested.
     */
    public enum MailboxType {
        /**
         * The first six constants select paths in fetchEmailSummaries. EBounced and ERejected
         * select paths in fetchBouncedOrRejected and are stamped onto its results.
         */
        EOnlineInbox,
        EOnlineSentItem,
        EOnHoldModerated,
        EOnHoldPersonal,
        EOnHoldModeratedTokenBased,
        EOnHoldPersonalTokenBased,
        EBounced,
        ERejected
    }
}
