/*
 * Sends the managed-sender requests for one account: adding or removing a trusted sender, listing
 * managed or trusted senders, and posting extra entries. Every method first checks the context and
 * the session key and returns 7 if either is missing. It then builds a path under
 * managed-senders/user/<account key>, signs the request with HmacAuth, and runs it through a
 * DelegatingCacheLoader that decodes a JSONManageSenderListResponse. When a service id is given,
 * the loader is also queued on NetworkTaskQueue under that id before it runs. Each method returns
 * 0 on success and otherwise the loader's status, and the list methods copy results into a list
 * the caller passes in.
 */
package com.ixreto.api.service;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;
import com.ixreto.msa.v3.common.json.sender.JSONManageSenderListResponse;
import com.ixreto.msa.v3.common.json.sender.JSONManagedSenderResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.net.response.decode.ApiResponse;
import com.ixreto.net.response.decode.ClassDecoder;
import com.ixreto.api.request.HmacAuth;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.net.request.DelegatingCacheLoader;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;
import com.ixreto.auth.CredentialSession;
import com.ixreto.sdk.core.auth.operations.SenderOperations;
import com.ixreto.cleanup.task.EmailEncoder;

import java.util.List;

public class ManagedSenderHandler extends SenderOperations{
    public ManagedSenderHandler(){
        //Empty Constructor
    }

    /**
     * PUTs .../trust/<senderEmail> for the account. It returns 0 on success, 7 on bad arguments,
     * or the loader's status when the call fails; the decoded response body is never read.
     */
    @Override
    public int addTrustedSender(Context context, Pair<Entity, CredentialSession> accountInfo, String senderEmail, String serviceId) {
        // The session key is required even when the entity key is later used for the path, so a
        // session with a null or empty key returns 7 before any request is built.
        if(context == null || accountInfo == null || accountInfo.second == null || accountInfo.second.getKey() == null || accountInfo.second.getKey().length() <= 0){
            return 7;
        }
        // A null sender counts as nothing to do and reports success (0) without sending a request.
        if(senderEmail == null){
            return 0;
        }
        int retCode = 0;
        RequestConfig request = new RequestConfig();
        request.setAccount(accountInfo.second);
        Uri.Builder uriBuilder = new Uri.Builder().appendPath("managed-senders").appendPath("user");
        // The entity key is preferred; the session key is used only when the entity or its key is
        // null or empty.
        if(accountInfo.first != null && accountInfo.first.getKey() != null && accountInfo.first.getKey().length() > 0) {
            // It is appended as an already encoded segment and, unlike in fetchManagedSenders, is
            // not passed through EmailEncoder.
            uriBuilder.appendEncodedPath(accountInfo.first.getKey());
        } else {
            uriBuilder.appendEncodedPath(accountInfo.second.getKey());
        }
        uriBuilder.appendPath("trust"); //PUT or DELETE with path "/trust/$email_addr"
        // The sender goes in as an already encoded segment, so it lands in the path exactly as the
        // caller passes it; for example, key k and sender s give managed-senders/user/k/trust/s.
        uriBuilder.appendEncodedPath(senderEmail);

        // No scheme or host is set on the builder, so only the path and query go into the URI
        // string.
        request.setUri(uriBuilder.build().toString());
        request.setMethod(RequestConfig.HttpMethod.PUT);
        request.setRequest(new HmacAuth(request));

        //The following will do the HTTP request/reply
        ClassDecoder<JSONManageSenderListResponse> response = new ClassDecoder<>(JSONManageSenderListResponse.class);
        DelegatingCacheLoader<JSONManageSenderListResponse> requestLoader = new DelegatingCacheLoader<>(request, response);

        // Queuing is optional; with a null serviceId the request below still runs, only without
        // being registered.
        if(serviceId != null) {
            //Register the loader with the service's task queue.
            NetworkTaskQueue.addTask(serviceId, requestLoader);
        }
        // loadCached performs the exchange with the given context; the model it returns may be
        // null, which the check below handles.
        ApiResponse<JSONManageSenderListResponse> responseModel = requestLoader.loadCached(context);
        // A null model and an unsuccessful one are both reported through the loader's status
        // rather than through a fixed code.
        if (responseModel == null || !responseModel.isSuccessful()) {
            retCode = requestLoader.getStatus();
        }
        return retCode;
    }

    /**
     * GETs up to 1000 of the account's managed senders of one type and appends them to senders.
     * type must be non-null because its label is read unconditionally.
     */
    @Override
    public int fetchManagedSenders(Context context, Pair<Entity, CredentialSession> accountInfo, EManagedSenderType type, List<JSONManagedSenderResponse> senders, String serviceId) {
        if(context == null || senders == null || accountInfo == null || accountInfo.second == null || accountInfo.second.getKey() == null || accountInfo.second.getKey().length() <= 0){
            return 7;
        }
        // The list is emptied before the request, so on any failure or empty reply the caller sees
        // an empty list rather than stale entries.
        senders.clear();

        int retCode = 0;

        RequestConfig request = new RequestConfig();
        request.setAccount(accountInfo.second);
        Uri.Builder uriBuilder = new Uri.Builder().appendPath("managed-senders").appendPath("user");
        if(accountInfo.first != null && accountInfo.first.getKey() != null && accountInfo.first.getKey().length() > 0) {
            // Here the account key goes through EmailEncoder before being appended as an encoded
            // segment.
            uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(accountInfo.first.getKey()));
        } else {
            uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(accountInfo.second.getKey()));
        }
        // Only one page is requested, so senders beyond the first 1000 returned are not fetched by
        // this call.
        uriBuilder.appendQueryParameter("limit", "1000");
        // The type's label is wrapped in parentheses; for example, a label X gives types=(X).
        uriBuilder.appendQueryParameter("types", "(" + type.getRetrieveListLabel() + ")");
        request.setUri(uriBuilder.build().toString());
        request.setMethod(RequestConfig.HttpMethod.GET);
        request.setRequest(new HmacAuth(request));

        ClassDecoder<JSONManageSenderListResponse> response = new ClassDecoder<>(JSONManageSenderListResponse.class);
        //The following will do the HTTP request/reply
        DelegatingCacheLoader<JSONManageSenderListResponse> requestLoader = new DelegatingCacheLoader<>(request, response);

        if(serviceId != null) {
            //Register the loader with the service's task queue.
            NetworkTaskQueue.addTask(serviceId, requestLoader);
        }
        ApiResponse<JSONManageSenderListResponse> responseModel = requestLoader.loadCached(context);
        if (responseModel != null && responseModel.isSuccessful()) {
            JSONManageSenderListResponse body = responseModel.getBody();
            // A successful reply with no body leaves retCode at 0 and the list empty.
            if(body != null) {
                List<JSONManagedSenderResponse> senderList = body.getData();
                // A null or empty data list also counts as success, with nothing added.
                if(senderList == null || senderList.isEmpty()) {
                    return retCode;
                }

                // Entries are copied one by one into the caller's list in the order the server
                // returned them.
                for(JSONManagedSenderResponse curSender : senderList) {
                    senders.add(curSender);
                }
            }
        } else {
            // The loader's status becomes the result only when the model is null or unsuccessful.
            retCode = requestLoader.getStatus();
        }
        return retCode;
    }

    /**
     * GETs the account's trusted senders starting at row 0, up to 1000 entries, and fills senders
     * the same way fetchManagedSenders does. It differs in having no type filter and in not
     * passing the key through EmailEncoder.
     */
    @Override
    public int fetchTrustedSenders(Context context, Pair<Entity, CredentialSession> accountInfo, List<JSONManagedSenderResponse> senders, String serviceId) {
        if(context == null || senders == null || accountInfo == null || accountInfo.second == null || accountInfo.second.getKey() == null || accountInfo.second.getKey().length() <= 0){
            return 7;
        }
        // Cleared before the request, as in fetchManagedSenders, so failures leave the list empty.
        senders.clear();

        int retCode = 0;

        RequestConfig request = new RequestConfig();
        request.setAccount(accountInfo.second);
        Uri.Builder uriBuilder = new Uri.Builder().appendPath("managed-senders").appendPath("user");
        if(accountInfo.first != null && accountInfo.first.getKey() != null && accountInfo.first.getKey().length() > 0) {
            uriBuilder.appendEncodedPath(accountInfo.first.getKey());
        } else {
            uriBuilder.appendEncodedPath(accountInfo.second.getKey());
        }
        // Here trust is appended as an encoded segment, while the add and remove paths use
        // appendPath; for this plain word both give the same segment.
        uriBuilder.appendEncodedPath("trust");
        // startrow 0 with limit 1000 asks for the first page only.
        uriBuilder.appendQueryParameter("startrow", "0");
        uriBuilder.appendQueryParameter("limit", "1000");
        request.setUri(uriBuilder.build().toString());
        request.setMethod(RequestConfig.HttpMethod.GET);
        request.setRequest(new HmacAuth(request));

        ClassDecoder<JSONManageSenderListResponse> response = new ClassDecoder<>(JSONManageSenderListResponse.class);
        //The following will do the HTTP request/reply
        DelegatingCacheLoader<JSONManageSenderListResponse> requestLoader = new DelegatingCacheLoader<>(request, response);

        if(serviceId != null) {
            //Register the loader with the service's task queue.
            NetworkTaskQueue.addTask(serviceId, requestLoader);
        }
        ApiResponse<JSONManageSenderListResponse> responseModel = requestLoader.loadCached(context);
        if (responseModel != null && responseModel.isSuccessful()) {
            JSONManageSenderListResponse body = responseModel.getBody();
            if(body != null) {
                List<JSONManagedSenderResponse> senderList = body.getData();
                if(senderList == null || senderList.isEmpty()) {
                    return retCode;
                }

                for(JSONManagedSenderResponse curSender : senderList) {
                    senders.add(curSender);
                }
            }
        } else {
            retCode = requestLoader.getStatus();
        }
        return retCode;
    }

    /**
     * DELETEs .../trust/<senderEmail>; its argument checks and return codes match
     * addTrustedSender.
     */
    @Override
    public int removeSender(Context context, Pair<Entity, CredentialSession> accountInfo, String senderEmail, String serviceId) {
        if(context == null || accountInfo == null || accountInfo.second == null || accountInfo.second.getKey() == null || accountInfo.second.getKey().length() <= 0){
            return 7;
        }
        // As in addTrustedSender, a null sender returns 0 and no request is sent.
        if(senderEmail == null){
            return 0;
        }
        int retCode = 0;
        RequestConfig request = new RequestConfig();
        request.setAccount(accountInfo.second);
        Uri.Builder uriBuilder = new Uri.Builder().appendPath("managed-senders").appendPath("user");
        if(accountInfo.first != null && accountInfo.first.getKey() != null && accountInfo.first.getKey().length() > 0) {
            uriBuilder.appendEncodedPath(accountInfo.first.getKey());
        } else {
            uriBuilder.appendEncodedPath(accountInfo.second.getKey());
        }
        uriBuilder.appendPath("trust"); //PUT or DELETE with path "/trust/$email_addr"
        uriBuilder.appendEncodedPath(senderEmail);

        request.setUri(uriBuilder.build().toString());
        // The path matches addTrustedSender; only the method differs.
        request.setMethod(RequestConfig.HttpMethod.DELETE);
        request.setRequest(new HmacAuth(request));

        //The following will do the HTTP request/reply
        ClassDecoder<JSONManageSenderListResponse> response = new ClassDecoder<>(JSONManageSenderListResponse.class);
        DelegatingCacheLoader<JSONManageSenderListResponse> requestLoader = new DelegatingCacheLoader<>(request, response);

        if(serviceId != null) {
            //Register the loader with the service's task queue.
            NetworkTaskQueue.addTask(serviceId, requestLoader);
        }
        ApiResponse<JSONManageSenderListResponse> responseModel = requestLoader.loadCached(context);
        // The decoded body is not used; only success or the loader's status matters.
        if (responseModel == null || !responseModel.isSuccessful()) {
            retCode = requestLoader.getStatus();
        }
        return retCode;
    }

    /**
     * Add any additional email address to managed sender list.
     */
    public int addSenderEntries(Context context, Pair<Entity, CredentialSession> accountInfo, JSONAddManagedSenderRequest addEntries, String serviceId) {
        if(context == null || accountInfo == null || accountInfo.second == null || accountInfo.second.getKey() == null || accountInfo.second.getKey().length() <= 0){
            return 7;
        }

        // A null request object counts as nothing to add and returns 0.
        if(addEntries == null){
            return 0;
        }

        int retCode = 0;

        RequestConfig request = new RequestConfig();
        request.setAccount(accountInfo.second);
        Uri.Builder uriBuilder = new Uri.Builder().appendPath("managed-senders").appendPath("user");
        // The key is encoded with EmailEncoder, as in fetchManagedSenders.
        if(accountInfo.first != null && accountInfo.first.getKey() != null && accountInfo.first.getKey().length() > 0) {
            uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(accountInfo.first.getKey()));
        } else {
            uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(accountInfo.second.getKey()));
        }
        // POSTs to .../addentries; appendPath encodes this segment itself.
        uriBuilder.appendPath("addentries");
        request.setUri(uriBuilder.build().toString());
        request.setMethod(RequestConfig.HttpMethod.POST);
        request.setRequest(new HmacAuth(request));

        GsonBuilder gsonMapBuilder = new GsonBuilder();
        // addEntries is registered as the type adapter for its own class, so the JSON written for
        // it comes from the object itself. Gson rejects the registration if the object is not one
        // of its adapter kinds.
        gsonMapBuilder.registerTypeAdapter(JSONAddManagedSenderRequest.class, addEntries);
        Gson gsonObject = gsonMapBuilder.create();
        String body = gsonObject.toJson(addEntries);
        request.setBody(body, RequestConfig.ContentFormat.JSON);

        ClassDecoder<JSONManageSenderListResponse> response = new ClassDecoder<>(JSONManageSenderListResponse.class);
        //The following will do the HTTP request/reply
        DelegatingCacheLoader<JSONManageSenderListResponse> requestLoader = new DelegatingCacheLoader<>(request, response);

        if(serviceId != null) {
            //Register the loader with the service's task queue.
            NetworkTaskQueue.addTask(serviceId, requestLoader);
        }
        // Success returns 0; a null or failed reply returns the loader's status.
        ApiResponse<JSONManageSenderListResponse> responseModel = requestLoader.loadCached(context);
        if (responseModel == null || !responseModel.isSuccessful()) {
            retCode = requestLoader.getStatus();
        }

        return retCode;
    }
}
