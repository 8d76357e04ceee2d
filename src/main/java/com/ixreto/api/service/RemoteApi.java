/*
 * Wraps a set of signed REST calls to a remote management server, each returning an int status: 0
 * for success, 7 or 24 for inputs it rejects or bodies it cannot use, otherwise the loader's own
 * status. Every method follows the same path: check inputs, build a relative path with
 * Uri.Builder, fill a fresh RequestConfig with the account, URI, HTTP method and a signer
 * (HmacAuth, or AppKeyHmacAuth with a client id and secret), then wrap it with a decoder in a
 * DelegatingCacheLoader. When a queue id is given, the loader is also registered with
 * NetworkTaskQueue. The decoded body is then copied into a caller-owned list, settings object,
 * profile or output stream. The three policy fetches share one private helper, and the class keeps
 * no state of its own between calls.
 */
package com.ixreto.api.service;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.GsonBuilder;
import com.ixreto.android.uem2.application.rest.response.AbstractPoliciesResponse;
import com.ixreto.android.uem2.application.rest.response.ContactListResponse;
import com.ixreto.android.uem2.application.rest.response.ContactResponse;
import com.ixreto.android.uem2.application.rest.response.DelegatesResponse;
import com.ixreto.android.uem2.application.rest.response.DocumentConversionPolicyListResponse;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersListResponse;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.application.rest.response.SecureMessagePolicyListResponse;
import com.ixreto.android.uem2.application.rest.response.SmartFolderListResponse;
import com.ixreto.android.uem2.application.rest.response.SmartFolderResponse;
import com.ixreto.android.uem2.application.rest.response.StationaryPolicyListResponse;
import com.ixreto.android.uem2.service.response.RegisterDeviceResponse;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.net.request.DelegatingCacheLoader;
import com.ixreto.api.request.AppKeyHmacAuth;
import com.ixreto.api.request.HmacAuth;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.net.response.decode.ByteArrayDecoder;
import com.ixreto.net.response.decode.ClassDecoder;
import com.ixreto.net.response.decode.PairDecoder;
import com.ixreto.net.response.decode.ApiResponse;
import com.ixreto.net.response.decode.StringDecoder;
import com.ixreto.keyboard.ClientConfig;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;
import com.ixreto.cleanup.task.EmailEncoder;
import com.ixreto.msa.v3.common.json.account.JSONGetProfileRequest;
import com.ixreto.msa.v3.common.json.account.JSONRetrieveAccountResponse;
import com.ixreto.msa.v3.common.json.clientsettings.JSONResponseCapabilities;
import com.ixreto.msa.v3.common.json.clientsettings.JSONResponseClientSettingResponseData;
import com.ixreto.msa.v3.common.json.clientsettings.JSONResponseGetClientSettingResponse;
import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.error.JSONFailError;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Has no fields, so each call builds its own RequestConfig and loader and nothing held by this
 * object carries over from one call to the next.
 */
public class RemoteApi implements ManagedSenderOperations {
    /**
     * Get sender's addresses.
     *
     * @param context    the context
     * @param account    the credentialSession
     * @param addresses list that receives the delegate addresses returned by the server
     * @param networkTaskQueueId the network task queue id
     * @return 0 on success, otherwise an error code
     */
    @Override
    public int fetchSenderAddresses(Context context, CredentialSession account, List<String> addresses, String networkTaskQueueId) {
        // Null context or account gives the same code 7 as a non-MailAccount or an empty account address.
        if (context == null || account == null) {
            return 7;
        }

        // The session key serves as the account's mail address; it is checked for null and
        // emptiness before use.
        final String emailAddress = account.getKey();
        // The account address is sent as the emailAddress query parameter, which Uri.Builder escapes
        // itself.
        if (account instanceof MailAccount && emailAddress != null && emailAddress.length() > 0) {
            // No scheme or host is set on the builder, so the string passed to setUri carries only
            // the path and the query.
            Uri.Builder builder = new Uri.Builder().appendPath("users").appendPath("delegates");
            builder.appendQueryParameter("emailAddress", emailAddress);


            RequestConfig requestConfig = new RequestConfig();
            requestConfig.setAccount(account);
            requestConfig.setUri(builder.build().toString());
            requestConfig.setMethod(RequestConfig.HttpMethod.GET);
            // The signer is built from the same RequestConfig it is attached to, after the
            // account, URI and method are already set.
            requestConfig.setRequest(new HmacAuth(requestConfig));

            // Decodes the response body into a DelegatesResponse, whose getData collection
            // supplies the addresses.
            ClassDecoder<DelegatesResponse> decoder = new ClassDecoder<>(DelegatesResponse.class);
            DelegatingCacheLoader<DelegatesResponse> loader = new DelegatingCacheLoader<>(requestConfig, decoder);

            // Queue registration is optional and does not replace the direct loadCached call
            // below, which runs in every case.
            if (networkTaskQueueId != null) {
                NetworkTaskQueue.addTask(networkTaskQueueId, loader);
            }

            // Either a null or an unsuccessful response falls through to the loader status in the
            // else branch.
            ApiResponse<DelegatesResponse> response = loader.loadCached(context);

            // Success returns 0 even when the body or its data is null or empty. The addresses
            // list is not cleared first, so a list holding ["x"] and a reply of ["a","b"] ends as
            // ["x","a","b"].
            if (response != null && response.isSuccessful()) {
                if (response.getBody() != null) {
                    final Collection<String> data = response.getBody().getData();
                    if (data != null && !data.isEmpty()) {
                        for (String contactResponse : response.getBody().getData()) {
                            addresses.add(contactResponse);
                        }
                    }
                }
                return 0;
            } else {
                // The error code comes from the loader rather than from the response object, which
                // may be null here.
                return loader.getStatus();
            }
        } else {
            // Reached for a session that is not a MailAccount or that has a null or empty key.
            return 7;
        }
    }

    /**
     * Register device with the UEM server
     *
     * @param context    the context
     * @param account    the account
     * @param request    the register request DTO
     * @param networkTaskQueueId the network task queue id
     * @return 0 on success, otherwise an error code
     */
    public int registerDevice(Context context, CredentialSession account, RegisterDeviceResponse request, String networkTaskQueueId) {
        // Rejects a missing context or account with 7 before any request is built.
        if (context == null || account == null) {
            return 7;
        }

        // A single path segment with no query, so the account address is not part of the URL here.
        final Uri.Builder builder = new Uri.Builder().appendPath("register-device");

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        requestConfig.setRequest(new HmacAuth(requestConfig));
        // The request object is serialized with default Gson settings, which leave null fields out
        // of the JSON body.
        requestConfig.setBody(new GsonBuilder().create().toJson(request), RequestConfig.ContentFormat.JSON);

        // The response text is decoded but never read; only the success flag decides the result.
        StringDecoder decoder = new StringDecoder(String.class);
        DelegatingCacheLoader<String> loader = new DelegatingCacheLoader<>(requestConfig, decoder);

        if (networkTaskQueueId != null) {
            NetworkTaskQueue.addTask(networkTaskQueueId, loader);
        }

        ApiResponse<String> response = loader.loadCached(context);

        if (response != null && response.isSuccessful()) {
            return 0;
        } else {
            return loader.getStatus();
        }
    }

    /**
     * Fetch profile.
     *
     * @param context    the context
     * @param account the credential session
     * @param info the message info
     * @return 0 on success or when there is nothing to fetch, otherwise an error code
     */
    public int fetchProfile(Context context, CredentialSession account, MessageInfo info, String networkTaskQueueId) {
        // Status starts at 0, so each early return below reports success with nothing fetched,
        // unlike most other methods here, which return 7 for bad input.
        int status = 0;
        if (context == null || info == null || info.getSender() == null || info.getSender().length() <= 0) {
            return status;
        }

        // A null account or a non-MailAccount also returns 0 without sending any request.
        if (account != null && account instanceof MailAccount) {
            Uri.Builder builder = new Uri.Builder().appendPath("api").appendPath("user")
                    .appendPath("get-profile");

            RequestConfig requestConfig = new RequestConfig();
            requestConfig.setAccount(account);
            requestConfig.setUri(builder.build().toString());
            requestConfig.setMethod(RequestConfig.HttpMethod.POST);
            // Uses the app-key signer with client id and secret from the ManagedAppConfig instance
            // for this context, not the plain HmacAuth used by the user-level calls.
            requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(),
                    ManagedAppConfig.getInstance(context).getClientSecret()));
            // The profile is requested for the message sender, not for the account's own address.
            JSONGetProfileRequest request = new JSONGetProfileRequest(info.getSender(), false);
            // The profile request travels as a JSON body of the POST, not in the URL.
            requestConfig.setBody(new GsonBuilder().create().toJson(request), RequestConfig.ContentFormat.JSON);

            ClassDecoder<JSONRetrieveAccountResponse> decoder = new ClassDecoder<>(JSONRetrieveAccountResponse.class);
            DelegatingCacheLoader<JSONRetrieveAccountResponse> loader = new DelegatingCacheLoader<>(requestConfig, decoder);
            if (networkTaskQueueId != null) {
                NetworkTaskQueue.addTask(networkTaskQueueId, loader);
            }
            ApiResponse<JSONRetrieveAccountResponse> response = loader.loadCached(context);
            if (response != null && response.isSuccessful()) {
                final JSONRetrieveAccountResponse body = response.getBody();
                // A decoded body that is null or fails isValid gives 24, even though the HTTP call
                // itself succeeded.
                if (body != null && body.isValid()) {
                    // Copies the fetched profile fields into the caller's MessageInfo.
                    body.toPersonProfile(info);
                    final String tenantAddress = account.getKey();
                    // Both sides are lowercased with Locale.ENGLISH so the match does not change
                    // with the device locale. The account itself is updated only when the profile
                    // fetched is its own address's.
                    if (tenantAddress != null && tenantAddress.toLowerCase(Locale.ENGLISH).equals(info.getSender().toLowerCase(Locale.ENGLISH))) {
                        // Example: a key of "AbC" and a sender of "aBc" both lowercase to "abc",
                        // so the account is also refreshed from this profile.
                        body.toUserAccount(account);
                    }
                } else {
                    status = 24;
                }
            } else {
                // Covers both a null response and an unsuccessful one.
                status = loader.getStatus();
            }
        }
        return status;
    }

    /**
     * Works like fetchProfile, with three differences: the signer's client id and secret come from
     * the passed ClientConfig, no JSON body is attached to the POST, and a valid body is applied
     * through toPersonProfileWithEmail. Returns 0 without a request when context or info is null
     * or the account is not a MailAccount.
     */
    public int fetchProfileWithEmail(
            Context context, CredentialSession account, MessageInfo info, String networkTaskQueueId, ClientConfig config) {
        int status = 0;
        if (context == null || info == null) {
            return status;
        }

        // instanceof is false for null, so a null account also skips the request and returns 0.
        if (account instanceof MailAccount) {
            Uri.Builder builder = new Uri.Builder().appendPath("api").appendPath("user")
                    .appendPath("get-profile");

            RequestConfig requestConfig = new RequestConfig();
            requestConfig.setAccount(account);
            requestConfig.setUri(builder.build().toString());
            requestConfig.setMethod(RequestConfig.HttpMethod.POST);
            // Credentials are taken from the caller's config rather than from ManagedAppConfig.
            requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, config.getClientId(), config.getClientSecret()));

            // The request reaches the loader with no body set.
            ClassDecoder<JSONRetrieveAccountResponse> decoder = new ClassDecoder<>(JSONRetrieveAccountResponse.class);
            DelegatingCacheLoader<JSONRetrieveAccountResponse> loader = new DelegatingCacheLoader<>(requestConfig, decoder);
            if (networkTaskQueueId != null) {
                NetworkTaskQueue.addTask(networkTaskQueueId, loader);
            }
            ApiResponse<JSONRetrieveAccountResponse> response = loader.loadCached(context);
            if (response != null && response.isSuccessful()) {
                final JSONRetrieveAccountResponse body = response.getBody();
                if (body != null && body.isValid()) {
                    body.toPersonProfileWithEmail(info);
                    final String tenantAddress = account.getKey();
                    // The same locale-independent, case-insensitive match as in fetchProfile
                    // decides whether the account is updated too.
                    if (tenantAddress != null && tenantAddress.toLowerCase(Locale.ENGLISH).equals(info.getSender().toLowerCase(Locale.ENGLISH))) {
                        body.toUserAccount(account);
                    }
                } else {
                    status = 24;
                }
            } else {
                status = loader.getStatus();
            }
        }
        return status;
    }
    /**
     * Fetch client settings.
     *
     * @param context    the context
     * @param account the credential session
     * @param settings the settings
     * @param networkTaskQueueId the network task queue id
     * @return 0 on success, otherwise an error code
     */
    public int fetchClientSettings(Context context, CredentialSession account, AccountSettings settings, String networkTaskQueueId, ClientConfig managedAppConfig) {
        // A null account returns 24 here, where most other methods return 7.
        int status = 0;

        if (account == null) {
            return 24;
        }

        final String emailAddress = account.getKey();

        // Created before the account check, but only filled in and used in the MailAccount branch.
        RequestConfig requestConfig = new RequestConfig();

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("api")
                .appendPath("client")
                .appendPath("client-settings")
                .appendPath("get-client-settings");
        if (account instanceof MailAccount) {
            if (emailAddress != null && emailAddress.length() > 0) {
                requestConfig.setAccount(account);
                requestConfig.setUri(builder.build().toString());
                requestConfig.setMethod(RequestConfig.HttpMethod.POST);
                requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, managedAppConfig.getClientId(), managedAppConfig.getClientSecret()));

                // Unlike the other ClassDecoder uses, this one is built with an extra true
                // argument.
                ClassDecoder<JSONResponseGetClientSettingResponse> decoder = new ClassDecoder<>(JSONResponseGetClientSettingResponse.class, true);
                DelegatingCacheLoader<JSONResponseGetClientSettingResponse> loader = new DelegatingCacheLoader<>(requestConfig, decoder);

                if (networkTaskQueueId != null) {
                    NetworkTaskQueue.addTask(networkTaskQueueId, loader);
                }

                ApiResponse<JSONResponseGetClientSettingResponse> response = loader.loadCached(context);

                // The loader status is taken first and is the result only if no response comes
                // back.
                status = loader.getStatus();

                if (response != null) {
                    final JSONResponseGetClientSettingResponse body = response.getBody();
                    if (body != null) {
                        // Once a body is decoded, its meta status mapped through ErrorCodeMapper
                        // replaces the loader status, and a missing meta gives 0.
                        status = body.getMeta()!=null?ErrorCodeMapper.mapHttpStatus(body.getMeta().getStatus()):0;
                        final List<JSONFail> fail = body.getFail();
                        // Only the first fail entry and its first error are looked at, and any
                        // further entries are ignored.
                        if(fail != null && !fail.isEmpty()){
                            final JSONFail jsonFail = fail.get(0);
                            if(jsonFail != null){
                                final List<JSONFailError> errors = jsonFail.getErrors();
                                if(errors != null && !errors.isEmpty()){
                                    final JSONFailError jsonFailError = errors.get(0);
                                    if(jsonFailError != null){
                                        // The error is mapped against the meta status when meta
                                        // exists, otherwise against the raw HTTP status code.
                                        status = ErrorCodeMapper.mapErrorCode(jsonFailError, body.getMeta() != null ? body.getMeta().getStatus() : response.getStatusCode(), context);
                                    }
                                }
                            }
                        }

                        final List<JSONResponseClientSettingResponseData> data = body.getData();
                        // When there is no data, the mapped status, possibly an error, is returned
                        // with the settings left as they were.
                        if (data == null || data.isEmpty()) {
                            // do not clear settings when no data is returned
                            return status;
                        }

                        // Clearing comes only after data is known to be present. If the first
                        // element is null, the settings end up empty and the mapped status is
                        // returned.
                        settings.getSettings().clear();

                        final JSONResponseClientSettingResponseData jsonResponseClientSettingResponseData = data.get(0);
                        if (jsonResponseClientSettingResponseData != null) {
                            // The client type comes from the ManagedAppConfig instance for this
                            // context, not from the managedAppConfig parameter.
                            final int timeout = jsonResponseClientSettingResponseData.getSecurityTimeout(ManagedAppConfig.getInstance(context).getClientType());
                            settings.putInt("pinlockMinuteCoundown", timeout);
                            // The feedback flag is stored as the string "1" or "0", not as an int.
                            settings.putString("mso4.allowfeedback", jsonResponseClientSettingResponseData.isFeedbackAllowed() ? "1" : "0");
                            final Map<String, JSONResponseCapabilities> capabilities = jsonResponseClientSettingResponseData.getCapabilities();
                            if (capabilities != null && capabilities.size() > 0) {
                                // Each capability with a non-empty key becomes 1 or 0. For example
                                // {"x": enabled, "y": null} stores x=1 and y=0, and empty keys are
                                // skipped.
                                for (Map.Entry<String, JSONResponseCapabilities> entry : capabilities.entrySet()) {
                                    final String key = entry.getKey();
                                    final JSONResponseCapabilities capability = entry.getValue();
                                    if (key != null && key.length() > 0) {
                                        settings.putInt(key, capability != null && capability.isEnabled() ? 1 : 0);
                                    }
                                }
                            }

                            final List<String> permissions = jsonResponseClientSettingResponseData.getPermissions();
                            if (permissions != null) {
                                // Each permission is stored as 1 under its own name. These writes
                                // come after the capabilities, so a permission sharing a
                                // capability's key leaves it at 1.
                                for (String permission : permissions) {
                                    settings.putInt(permission, 1);
                                }
                            }
                            // Once the data has been applied, any failure code mapped above is
                            // replaced by 0.
                            status = 0;
                        }
                    }
                }
            } else {
                // A MailAccount without an address gives 24.
                status = 24;
            }
        } else {
            // A session that is not a MailAccount never reaches the network and returns 24.
            status = 24;
        }
        return status;
    }

    /**
     * Fetch avatar.
     *
     * @param context    the context
     * @param account the credentialSession
     * @param info the message info
     * @param outputStream the output stream
     * @param networkTaskQueueId the network task queue id
     * @return 0 on success, otherwise an error code
     */
    public int fetchAvatar(Context context, CredentialSession account, MessageInfo info, OutputStream outputStream, String networkTaskQueueId) {
        // Needs a non-empty sender, because the sender address forms the last path segment.
        if (context == null || info == null || info.getSender() == null || info.getSender().length() <= 0) {
            return 7;
        }

        if (account == null || !(account instanceof MailAccount)) {
            return 7;
        }

        // The sender is encoded by EmailEncoder and appended as an already-encoded segment, so
        // Uri.Builder does not escape it a second time.
        Uri.Builder builder = new Uri.Builder().appendPath("api").appendPath("user")
                .appendPath("get-avatar").appendEncodedPath(EmailEncoder.encodeAddress(info.getSender()));

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(),
                ManagedAppConfig.getInstance(context).getClientSecret()));

        // The avatar is handled as raw bytes with no object mapping.
        ByteArrayDecoder decoder = new ByteArrayDecoder(byte[].class);
        DelegatingCacheLoader<byte[]> loader = new DelegatingCacheLoader<>(requestConfig, decoder);
        if (networkTaskQueueId != null) {
            NetworkTaskQueue.addTask(networkTaskQueueId, loader);
        }
        // saveTo writes the response into the caller's stream instead of returning a body. The
        // stream is not closed here, so it stays with the caller.
        if (loader.saveTo(outputStream, context)) {
            return 0;
        } else {
            return loader.getStatus();
        }
    }

    /**
     * Fetch most used contacts.
     *
     * @param context    the context
     * @param account the credential session
     * @param contacts the contacts
     * @param networkTaskQueueId the network task queue id
     * @return 0 on success, otherwise an error code
     */
    public int fetchMostUsedContacts(Context context, CredentialSession account, List<MessageInfo> contacts, String networkTaskQueueId) {
        // Cleared before validation, so the list is empty even when 7 is returned; the list must
        // therefore be non-null.
        contacts.clear();
        // The account address is required because it becomes the last path segment.
        if (account == null || !(account instanceof MailAccount) || account.getKey() == null || account.getKey().length() <= 0) {
            return 7;
        }
        // The encoded account address is the final path segment, added pre-encoded in the same way
        // as in fetchAvatar.
        Uri.Builder builder = new Uri.Builder().appendPath("contacts").appendPath("most-used-contacts")
                .appendEncodedPath(EmailEncoder.encodeAddress(account.getKey()));

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        ClassDecoder<ContactListResponse> decoder = new ClassDecoder<>(ContactListResponse.class);
        DelegatingCacheLoader<ContactListResponse> loader = new DelegatingCacheLoader<>(requestConfig, decoder);
        if (networkTaskQueueId != null) {
            NetworkTaskQueue.addTask(networkTaskQueueId, loader);
        }
        ApiResponse<ContactListResponse> response = loader.loadCached(context);
        if (response != null && response.isSuccessful()) {
            if (response.getBody() != null) {
                final List<ContactResponse> data = response.getBody().getData();
                if (data != null && !data.isEmpty()) {
                    for (ContactResponse contactResponse : data) {
                        // Entries whose conversion yields null are dropped, so the list can hold
                        // fewer items than the server returned.
                        MessageInfo info = contactResponse.toPersonProfile();
                        if (info != null) {
                            contacts.add(info);
                        }
                    }
                }
            }
            return 0;
        }
        // Reached for a null response as well as for an unsuccessful one.
        return loader.getStatus();
    }
    /**
     * Fetches the policies/documentconversion list through the shared policy helper, which adds
     * the decoded body to the list.
     */
    public int fetchDocumentConversionPolicies(Context context, CredentialSession account, List<AbstractPoliciesResponse> policies, String networkTaskQueueId) {
        Uri.Builder builder = new Uri.Builder().appendPath("policies").appendPath("documentconversion");
        return fetchPolicyList(context, account, builder, DocumentConversionPolicyListResponse.class, policies, networkTaskQueueId);
    }

    /**
     * The pair's second element signs the request, and its first element only supplies the
     * optional user query parameter.
     */
    public int fetchExchangeFolders(Context context, Pair<Entity, CredentialSession> accountPair,
                                    List<ExchangeFoldersResponse> folders, boolean archive,String networkTaskQueueId) {
        // Cleared before validation, so any early return leaves the list empty.
        folders.clear();

        // Only the session is required; a null Entity just leaves out the user parameter.
        if (context == null || accountPair == null || accountPair.second == null) {
            return 7;
        }

        Uri.Builder builder = new Uri.Builder().appendPath("metadata").appendPath("onlinefolders")
                .appendPath("folders");

        String userEmail = null;
        final Entity entity = accountPair.first;
        if (entity != null) {
            userEmail = entity.getKey();
        }

        // The user parameter is added only when the entity key is non-empty.
        if (userEmail != null && userEmail.length() > 0) {
            builder.appendQueryParameter("user", userEmail);
        }

        // The archive flag is always sent explicitly, as "true" or "false".
        if (archive) {
            builder.appendQueryParameter("archive", "true");
        } else {
            builder.appendQueryParameter("archive", "false");
        }

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(accountPair.second);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        // The decoder is given both the list response class and its element class.
        PairDecoder<ExchangeFoldersListResponse, ExchangeFoldersResponse> decoder =
                new PairDecoder<>(ExchangeFoldersListResponse.class,
                        ExchangeFoldersResponse.class);

        DelegatingCacheLoader<ExchangeFoldersListResponse> loader = new DelegatingCacheLoader<>(requestConfig,
                decoder);
        if (networkTaskQueueId != null) {
            NetworkTaskQueue.addTask(networkTaskQueueId, loader);
        }

        ApiResponse<ExchangeFoldersListResponse> response = loader.loadCached(context);
        // Success returns 0 even when no folders come back, leaving the cleared list empty.
        if (response != null && response.isSuccessful()) {
            if (response.getBody() != null) {
                final Collection<ExchangeFoldersResponse> data = response.getBody().getData();
                if (data != null && !data.isEmpty()) {
                    for (ExchangeFoldersResponse folderResponse : response.getBody().getData()) {
                        folders.add(folderResponse);
                    }
                }
            }
            return 0;
        }

        return loader.getStatus();
    }

    /**
     * Fetches the ccm/policies list through the shared policy helper.
     */
    public int fetchSecureMessagePolicies(Context context, CredentialSession account, List<AbstractPoliciesResponse> policies, String networkTaskQueueId) {
        Uri.Builder builder = new Uri.Builder().appendPath("ccm").appendPath("policies");
        return fetchPolicyList(context, account, builder, SecureMessagePolicyListResponse.class, policies, networkTaskQueueId);
    }

    /**
     * Clears the caller's list first, then requires a context and a MailAccount with a non-empty
     * key before any request is made.
     */
    public int fetchSmartFolders(Context context, CredentialSession account, List<SmartFolderResponse> folders, String networkTaskQueueId) {
        folders.clear();
        // The account address is required because it forms the final path segment.
        if (context == null || account == null || !(account instanceof MailAccount) || account.getKey() == null || account.getKey().length() <= 0) {
            return 7;
        }

        // The encoded account address follows the user segment, added without further escaping.
        Uri.Builder builder = new Uri.Builder().appendPath("smart-folders")
                .appendPath("user").appendEncodedPath(EmailEncoder.encodeAddress(account.getKey()));

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        ClassDecoder<SmartFolderListResponse> decoder = new ClassDecoder<>(SmartFolderListResponse.class);
        DelegatingCacheLoader<SmartFolderListResponse> loader = new DelegatingCacheLoader<>(requestConfig, decoder);
        if (networkTaskQueueId != null) {
            NetworkTaskQueue.addTask(networkTaskQueueId, loader);
        }
        ApiResponse<SmartFolderListResponse> response = loader.loadCached(context);
        // Success with a null or empty body still returns 0, with the list left empty.
        if (response != null && response.isSuccessful()) {
            if (response.getBody() != null) {
                final List<SmartFolderResponse> data = response.getBody().getData();
                if (data != null && !data.isEmpty()) {
                    for (SmartFolderResponse folderResponse : data) {
                        folders.add(folderResponse);
                    }
                }
            }
            return 0;
        }

        return loader.getStatus();
    }

    /**
     * Fetches the policies/stationary list through the shared policy helper.
     */
    public int fetchStationaryPolicies(Context context, CredentialSession account, List<AbstractPoliciesResponse> policies, String networkTaskQueueId) {
        Uri.Builder builder = new Uri.Builder().appendPath("policies").appendPath("stationary");
        return fetchPolicyList(context, account, builder, StationaryPolicyListResponse.class, policies, networkTaskQueueId);
    }

    /**
     * General method for fetching of policy list from the UEM server
     *
     * @param context    the context
     * @param account    the account
     * @param builder    the builder
     * @param pClass     the policy class
     * @param policies   the policies
     * @param networkTaskQueueId the network task queue id
     * @return 0 on success, otherwise an error code
     */
    private <T extends AbstractPoliciesResponse> int fetchPolicyList(Context context, CredentialSession account, Uri.Builder builder, Class<T> pClass, List<AbstractPoliciesResponse> policies, String networkTaskQueueId) {
        // Shared by the three policy fetches. Unlike the other fetches, it does not require a
        // MailAccount or an account address, only a non-null context and account.
        if (context == null || account == null) {
            // Returns 7 before the builder is read, so nothing from the passed path is used.
            return 7;
        }

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(account);
        requestConfig.setUri(builder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        // The caller's response class picks the decoder target, so one helper serves all three
        // policy types.
        ClassDecoder<T> decoder = new ClassDecoder<>(pClass);
        DelegatingCacheLoader<T> loader = new DelegatingCacheLoader<>(requestConfig, decoder);
        if (networkTaskQueueId != null) {
            NetworkTaskQueue.addTask(networkTaskQueueId, loader);
        }
        ApiResponse<T> response = loader.loadCached(context);
        if (response != null && response.isSuccessful()) {
            // The whole decoded body is added as a single element. The list is never cleared, so
            // passing one list to all three policy fetches can collect up to three entries.
            T body = response.getBody();
            if (body != null) {
                policies.add(body);
            }
            // Returns 0 when the body is null, with nothing added.
            return 0;
        }
        // Any null or unsuccessful response returns the loader's status.
        return loader.getStatus();
    }
}
