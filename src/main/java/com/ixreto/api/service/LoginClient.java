/*
 * Sends the account's sign-in, binding, password and logout calls to a REST backend and turns each
 * reply into an integer status. Each public method builds a path-only URI with Uri.Builder and
 * fills a RequestConfig with the session, HTTP method, one auth scheme and, for most calls, a
 * Gson-encoded JSON body. It then wraps that config in a DelegatingCacheLoader with a
 * ClassDecoder, registers the loader with NetworkTaskQueue when a task id is given, and calls
 * loadCached. Most methods then read the reply's meta status, first data entry and first fail
 * entry in that order, so a mapped fail error overrides any earlier status. Results reach the
 * caller through the return value, through caller-owned out parameters, and through fields written
 * back onto the session, which several methods cast to MailAccount.
 */
package com.ixreto.api.service;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixreto.android.uem2.application.rest.response.PasswordRulesResponse;
import com.ixreto.android.uem2.application.rest.response.SAMLPathsResponse;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.secure.text.PlainText;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.data.cache.ApiConfig;
import com.ixreto.net.request.DelegatingCacheLoader;
import com.ixreto.api.request.AppIdBasicAuth;
import com.ixreto.api.request.AppIdRequest;
import com.ixreto.api.request.AppKeyHmacAuth;
import com.ixreto.api.request.HmacAuth;
import com.ixreto.api.request.MdmAuth;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.api.request.SamlAuth;
import com.ixreto.net.response.decode.ClassDecoder;
import com.ixreto.net.response.decode.ApiResponse;
import com.ixreto.android.uem2.model.account.AuthStage;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.keyboard.SamlUrlHelper;
import com.ixreto.util.codec.IdentityCodec;
import com.ixreto.msa.v3.common.json.account.JSONApiV2Response;
import com.ixreto.msa.v3.common.json.account.JSONBindingRequestSAML;
import com.ixreto.msa.v3.common.json.account.JSONChangePasswordRequest;
import com.ixreto.msa.v3.common.json.account.JSONCodeVerificationRequest;
import com.ixreto.msa.v3.common.json.account.JSONDiscoverAuthenticationData;
import com.ixreto.msa.v3.common.json.account.JSONDiscoverAuthenticationRequest;
import com.ixreto.msa.v3.common.json.account.JSONDiscoverAuthenticationResponse;
import com.ixreto.msa.v3.common.json.account.JSONLoginData;
import com.ixreto.msa.v3.common.json.account.JSONLoginRequest;
import com.ixreto.msa.v3.common.json.account.JSONRegionData;
import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.error.JSONFailError;
import com.ixreto.msa.v3.common.json.error.JSONFailKey;

import java.net.HttpURLConnection;
import java.util.List;

public class LoginClient {
    /**
     * Passed as the tag on every debug line this client writes, so all of its response-code
     * logging shares one tag.
     */
    final private String logTag = "ANDROID_M_c_2";
    /**
     * Logger taken once per instance and used only for the debug lines that record each reply's
     * status code and subcode.
     */
    private Logger log = LogManager.getLogger();

    /**
     * Needed by loadCached, ManagedAppConfig and ErrorCodeMapper. Most methods test it before
     * loading and, when it is null, return their starting status without reading any reply.
     */
    private final Context context;

    public LoginClient(Context context) {
        this.context = context;
    }


    /**
     * Posts the current and new password together with the session key under HmacAuth. It returns
     * 0 on success, and also 0 when context is null because the whole load is skipped. Otherwise
     * it returns the loader's status. Only a successful reply writes the new password back onto
     * the session.
     */
    public int changePassword(CredentialSession session, String currentPassword, String newPassword, String taskId) {
        Uri.Builder ub = new Uri.Builder();
        ub.appendPath("users").appendPath("changepwd");

        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setUri(ub.build().toString());
        requestConfig.setAccount(session);
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        // HmacAuth receives the config object itself, before the body is attached further down.
        requestConfig.setRequest(new HmacAuth(requestConfig));
        Gson gson = new GsonBuilder().create();
        // The body carries the session key plus both passwords as plain strings passed to the
        // request object.
        JSONChangePasswordRequest passwordRequest = new JSONChangePasswordRequest(session.getKey(), currentPassword, newPassword);
        requestConfig.setBody(gson.toJson(passwordRequest), RequestConfig.ContentFormat.JSON);
        // The decoder target is plain String, so no typed reply is parsed here; only whether the
        // call succeeded is used.
        final DelegatingCacheLoader<String> response = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(String.class));

        if (context != null) {
            // Unlike the other methods, an empty task id is not registered here; the id must be
            // non-null and non-empty.
            if (taskId != null && taskId.length() > 0) {
                NetworkTaskQueue.addTask(taskId, response);
            }

            ApiResponse<String> r = response.loadCached(context);
            // A missing result or a non-successful reply returns the loader's status at once,
            // before the session is changed.
            if (r == null || !r.isSuccessful()) {
                return response.getStatus();
            }
            // The session's client id is replaced with the new password's display text from
            // PlainText, so later requests built from this session see the changed value.
            PlainText plainText = new PlainText(newPassword);
            session.setClientId(plainText.getDisplayText());
        }

        return 0;
    }

    /**
     * Discover Authentication list.
     *
     * @param param CredentialSession
     * @param taskId String
     * @return int
     */

    public int discoverAuthentication(CredentialSession param, List<AuthType> authTypes, String taskId) {
        // The caller's list is an out parameter and is emptied first. After a failed request, a
        // null context or a reply without auth types, it comes back empty rather than holding
        // earlier values.
        authTypes.clear();
        Uri.Builder ub = new Uri.Builder();
        ub.appendPath("api").appendPath("login").appendPath("discover-authentication");
        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(param);
        requestConfig.setUri(ub.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        // AppIdRequest carries the client id from ManagedAppConfig; the body holds only the
        // session key, with no password.
        requestConfig.setRequest(new AppIdRequest(requestConfig, ManagedAppConfig.getInstance(context).getClientId()));
        JSONDiscoverAuthenticationRequest discoverAuthenticationRequest = new JSONDiscoverAuthenticationRequest(param.getKey());
        Gson gson = new GsonBuilder().create();
        requestConfig.setBody(gson.toJson(discoverAuthenticationRequest), RequestConfig.ContentFormat.JSON);

        final DelegatingCacheLoader<JSONDiscoverAuthenticationResponse> response = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(JSONDiscoverAuthenticationResponse.class, true));

        // The loader is registered under any non-null task id, even an empty one, before
        // loadCached runs.
        if (taskId != null) {
            NetworkTaskQueue.addTask(taskId, response);
        }

        // Starting status, returned unchanged only when context is null; after a load it is
        // replaced by the loader's status.
        int status = 24;

        if (context != null) {
            ApiResponse<JSONDiscoverAuthenticationResponse> res = response.loadCached(context);
            // The loader's status is the result whenever the reply or its body is missing.
            status = response.getStatus();
            if (res != null) {
                log.debug("discoverAuthenticationList response code:" + res.getStatusCode(), logTag);
                log.debug("discoverAuthenticationList response sub code:" + res.getSubcode(), logTag);
                JSONDiscoverAuthenticationResponse body = res.getBody();
                if (body != null) {
                    // Here the raw meta status is kept as is, not passed through mapHttpStatus as
                    // the login methods do. A body with no meta counts as 0.
                    if (body.getMeta() != null) {
                        status = body.getMeta().getStatus();
                    } else {
                        status = 0;
                    }
                    List<JSONDiscoverAuthenticationData> data = body.getData();
                    if (data != null && !data.isEmpty()) {
                        // Only the first data entry is read; later entries are ignored.
                        JSONDiscoverAuthenticationData d = data.get(0);
                        if (d != null) {
                            List<String> authTypeList = d.getAuthenticate();
                            if (authTypeList != null && !authTypeList.isEmpty()) {
                                // Strings that AuthType.fromValue cannot match give null and are
                                // dropped. Status still becomes 0 because the server list was
                                // non-empty. For example, with two strings of which only one maps,
                                // the list gets one entry and status is 0.
                                for (String s : authTypeList) {
                                    AuthType authType = AuthType.fromValue(s);
                                    if (authType != null) {
                                        authTypes.add(authType);
                                    }
                                }
                                status = 0;
                            }
                            JSONRegionData regionData = d.getRegion();
                            if (regionData != null) {
                                String regionApi = regionData.getApi();
                                // The tenant is taken from the region code whether or not the api
                                // field is usable.
                                param.setTenant(regionData.getCode());
                                // The protocol prefix is removed by length alone: the api value
                                // must be longer than getTransferProtocol(), and that many leading
                                // characters are cut off. With an 8-character prefix, a
                                // 20-character api value stores its last 12 characters as the
                                // server host.
                                if (regionApi != null && ApiConfig.getTransferProtocol().length() < regionApi.length()) {
                                    param.setServerHost(regionApi.substring(ApiConfig.getTransferProtocol().length()));
                                }
                                String mpp = regionData.getMpp();
                                // A non-empty mpp value is stored as the MailAccount server.
                                // Reaching this point requires the session to be a MailAccount, or
                                // the cast throws ClassCastException.
                                if (mpp != null && mpp.length() > 0) {
                                    ((MailAccount) param).setServer(mpp);
                                }
                                // A region entry on its own is enough to report 0, even when no
                                // auth types came back.
                                status = 0;
                            }
                        }
                    }
                    // The fail list is read after the data, so a fail error overrides a 0 set by
                    // the data above.
                    List<JSONFail> fail = body.getFail();
                    if (fail != null && !fail.isEmpty()) {
                        JSONFail f = fail.get(0);
                        if (f != null) {
                            List<JSONFailError> errors = f.getErrors();
                            if (errors != null && !errors.isEmpty()) {
                                JSONFailError em = errors.get(0);
                                if (em != null) {
                                    // The mapper gets the first error together with the meta
                                    // status when meta exists, or else the HTTP status code.
                                    status = ErrorCodeMapper.mapErrorCode(em, body.getMeta() != null ? body.getMeta().getStatus() : res.getStatusCode(), context);
                                }
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Discover SAML Authentication Paths V2.
     *
     * @param param CredentialSession
     * @param taskId String
     * @return int
     */
    public int discoverSamlAuthenticationPaths(CredentialSession param, SAMLPathsResponse[] pathsResponse, String taskId) {

        // Posts a SAML-style login to api/login/login and returns a mapped status. The first slot
        // of pathsResponse is an out value, written only when the mapped fail code is 36 and the
        // fail entry has a key. In that case the caller must pass an array with at least one
        // element.
        Uri.Builder ub = new Uri.Builder();
        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(param);
        ub.appendPath("api").appendPath("login").appendPath("login");
        requestConfig.setUri(ub.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        // SamlAuth carries the client id from ManagedAppConfig.
        requestConfig.setRequest(new SamlAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId()));
        // The body combines the session key, password and the callback URL held in SamlUrlHelper.
        JSONLoginRequest loginRequest = JSONLoginRequest.makeSAMLRequest(param.getKey(), param.getPassword(), SamlUrlHelper.callbackUrl);
        Gson gson = new GsonBuilder().create();
        requestConfig.setBody(gson.toJson(loginRequest), RequestConfig.ContentFormat.JSON);
        final DelegatingCacheLoader<JSONApiV2Response> response = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(JSONApiV2Response.class, true));

        if (taskId != null) {
            NetworkTaskQueue.addTask(taskId, response);
        }

        // Starting status, returned only when context is null.
        int errorCode = 24;

        if (context != null) {
            ApiResponse<JSONApiV2Response> responseSaml = response.loadCached(context);
            errorCode = response.getStatus();
            if (responseSaml != null) {
                log.debug("discoverSAMLAuthenticationPathsV2 response code:" + responseSaml.getStatusCode(), logTag);
                log.debug("discoverSAMLAuthenticationPathsV2 response sub code:" + responseSaml.getSubcode(), logTag);
                JSONApiV2Response body = responseSaml.getBody();
                if (body != null) {
                    // Only the meta status is mapped. Without meta, the loader status remains the
                    // result.
                    if (body.getMetaData() != null) {
                        errorCode = ErrorCodeMapper.mapHttpStatus(body.getMetaData().getStatus());
                    }
                    // The fail list is examined only when the status is non-zero. The other login
                    // methods always examine it.
                    if (errorCode == 0) {
                        body.getData();
                    } else {
                        List<JSONFail> fail = body.getFail();
                        if (fail != null && !fail.isEmpty()) {
                            JSONFail f = fail.get(0);
                            if (f != null) {
                                List<JSONFailError> errors = f.getErrors();
                                // The fail key is read next to the errors, because it supplies the
                                // SAML targets below.
                                JSONFailKey key = f.getKey();
                                if (errors != null && !errors.isEmpty()) {
                                    JSONFailError em = errors.get(0);
                                    if (em != null) {
                                        errorCode = ErrorCodeMapper.mapErrorCode(em, body.getMetaData() != null ? body.getMetaData().getStatus() : responseSaml.getStatusCode(), context);
                                        // Paths are built only for mapped code 36 with a key
                                        // present; any other code leaves pathsResponse untouched.
                                        if (36 == errorCode) {
                                            if (key != null) {
                                                String samlPostTarget = key.getSamlPostTarget();
                                                // An empty or missing post target is replaced by a
                                                // fixed fallback URL. The identity provider URL is
                                                // passed on as received, even when null.
                                                if (samlPostTarget == null || samlPostTarget.isEmpty()){
                                                    samlPostTarget = "https://protect-eu.example/connectivity";
                                                }
                                                // Slot 0 is overwritten even if the caller had
                                                // already filled it.
                                                pathsResponse[0] = new SAMLPathsResponse(samlPostTarget, key.getIdpUrl());
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return errorCode;
    }

    /**
     * Login V2.
     *
     * @param param CredentialSession
     * @param taskId String
     * @return int
     */

    public int loginV2(CredentialSession param, final Challenge[] challenge, String taskId) {
        // Password login to api/login/login under AppIdBasicAuth. A successful one-step binding
        // writes keys onto the account. When the mapped fail code is 17, challenge[0] may receive
        // a Challenge built from the fail key, and the account receives the key's credentials.
        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(param);

        Uri.Builder ub = new Uri.Builder();
        ub.appendPath("api").appendPath("login").appendPath("login");
        requestConfig.setUri(ub.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        requestConfig.setRequest(new AppIdBasicAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId()));
        // The device name is the manufacturer and model from DeviceInfo joined by a single space.
        String deviceName = DeviceInfo.getInstance().getManufacturer() + " " + DeviceInfo.getInstance().getModel();
        // The cast runs before any request, so a session that is not a MailAccount throws
        // ClassCastException even when context is null.
        MailAccount account = (MailAccount) param;
        // The body holds the device name, session key and password.
        JSONLoginRequest loginRequest = JSONLoginRequest.makeLoginRequest(deviceName, param.getKey(), param.getPassword());
        Gson gson = new GsonBuilder().create();
        requestConfig.setBody(gson.toJson(loginRequest), RequestConfig.ContentFormat.JSON);

        final DelegatingCacheLoader<JSONApiV2Response> response = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(JSONApiV2Response.class, true));

        if (taskId != null) {
            NetworkTaskQueue.addTask(taskId, response);
        }

        // Starting status, returned only when context is null.
        int status = 24;

        if (context != null) {
            ApiResponse<JSONApiV2Response> res = response.loadCached(context);
            status = response.getStatus();
            if (res != null) {
                log.debug("LoginV2 response code:" + res.getStatusCode(), logTag);
                log.debug("LoginV2 response sub code:" + res.getSubcode(), logTag);
                JSONApiV2Response body = res.getBody();
                if (body != null) {
                    if (body.getMetaData() != null) {
                        // The meta status goes through mapHttpStatus. Without meta, the loader
                        // status stays.
                        status = ErrorCodeMapper.mapHttpStatus(body.getMetaData().getStatus());
                    }
                    List<JSONLoginData> data = body.getData();
                    if (data != null && !data.isEmpty()) {
                        JSONLoginData d = data.get(0);
                        if (d != null) {
                            // Only a successful reply whose binding type is EONESTEP stores the
                            // access key as address and the decoded secret key as label, and
                            // clears primary. Other binding types leave the account unchanged.
                            if (res.isSuccessful()) {
                                if (AuthStage.EONESTEP.equals(AuthStage.fromValue(d.getBindingType()))) {
                                    account.setAddress(d.getAccessKey());
                                    account.setLabel(IdentityCodec.decode(d.getSecretKey()));
                                    account.setPrimary(false);
                                }
                            }
                        }
                    }
                    List<JSONFail> fail = body.getFail();
                    if (fail != null && !fail.isEmpty()) {
                        JSONFail f = fail.get(0);
                        if (f != null) {
                            List<JSONFailError> errors = f.getErrors();
                            // The key is read before the errors so that the challenge branch can
                            // use it.
                            JSONFailKey key = f.getKey();
                            if (errors != null && !errors.isEmpty()) {
                                JSONFailError em = errors.get(0);
                                if (em != null) {
                                    status = ErrorCodeMapper.mapErrorCode(em, body.getMetaData() != null ? body.getMetaData().getStatus() : res.getStatusCode(), context);
                                    if (17 == status) {
                                        if (key != null) {
                                            // The delivery method is used as an index into
                                            // DeliveryType.values(), so it must lie from 0 up to
                                            // one less than the number of constants. With three
                                            // constants, 0 to 2 pass, while 3 or -1 skip the
                                            // challenge entirely.
                                            if (key.getVerificationCodeDeliveryMethod() >= 0 && Challenge.DeliveryType.values().length > key.getVerificationCodeDeliveryMethod()) {
                                                // Written only when the array is non-null and
                                                // non-empty and slot 0 is still null. An existing
                                                // challenge is therefore never replaced, and in that
                                                // case the account is not touched either.
                                                if (challenge != null && challenge.length > 0 && challenge[0] == null) {
                                                    // The key's access and secret keys replace the
                                                    // account credentials. The account is enabled, and
                                                    // the client id is cleared to an empty string.
                                                    account.setAddress(key.getAccessKey());
                                                    account.setLabel(IdentityCodec.decode(key.getSecretKey()));
                                                    account.setPrimary(false);
                                                    account.setEnabled(true);
                                                    param.setClientId("");

                                                    // The registration URL goes into the Challenge only
                                                    // when it is non-empty; otherwise the two-argument
                                                    // constructor is used.
                                                    if (key.getRegistrationUrl() != null && !key.getRegistrationUrl().isEmpty()) {
                                                        challenge[0] = new Challenge(Challenge.DeliveryType.values()[key.getVerificationCodeDeliveryMethod()], key.getVerificationCodeDeliveryAddress(), key.getRegistrationUrl());
                                                    } else {
                                                        challenge[0] = new Challenge(Challenge.DeliveryType.values()[key.getVerificationCodeDeliveryMethod()], key.getVerificationCodeDeliveryAddress());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Login V2 with GoodSSO.
     *
     * @param param CredentialSession
     * @param taskId String
     * @return int
     */

    public int loginGoodSso(CredentialSession param, String goodSsoToken, String taskId) {
        // Same login body as loginV2, but sent under MdmAuth, which carries the caller's token and
        // the client id. Returns the mapped status.
        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(param);
        Uri.Builder ub = new Uri.Builder();
        ub.appendPath("api").appendPath("login").appendPath("login");
        requestConfig.setUri(ub.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        requestConfig.setRequest(new MdmAuth(requestConfig, goodSsoToken, ManagedAppConfig.getInstance(context).getClientId()));
        String deviceName = DeviceInfo.getInstance().getManufacturer() + " " + DeviceInfo.getInstance().getModel();
        // The cast runs before any request, so the session must be a MailAccount.
        MailAccount account = (MailAccount) param;
        JSONLoginRequest loginRequest = JSONLoginRequest.makeLoginRequest(deviceName, param.getKey(), param.getPassword());
        Gson gson = new GsonBuilder().create();
        requestConfig.setBody(gson.toJson(loginRequest), RequestConfig.ContentFormat.JSON);

        final DelegatingCacheLoader<JSONApiV2Response> response = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(JSONApiV2Response.class, true));

        if (taskId != null) {
            NetworkTaskQueue.addTask(taskId, response);
        }

        int status = 24;

        if (context != null) {
            ApiResponse<JSONApiV2Response> res = response.loadCached(context);
            status = response.getStatus();
            if (res != null) {
                log.debug("loginGoodSSO response code:" + res.getStatusCode(), logTag);
                log.debug("loginGoodSSO response sub code:" + res.getSubcode(), logTag);
                JSONApiV2Response body = res.getBody();
                if (body != null) {
                    if (body.getMetaData() != null) {
                        // Meta status is mapped. Without meta, the loader status remains.
                        status = ErrorCodeMapper.mapHttpStatus(body.getMetaData().getStatus());
                    }
                    List<JSONLoginData> data = body.getData();
                    if (data != null && !data.isEmpty()) {
                        JSONLoginData d = data.get(0);
                        if (d != null) {
                            // a verified binding enables the account
                            if (AuthStage.EVERIFIED.equals(AuthStage.fromValue(d.getBindingType()))) {
                                account.setEnabled(true);
                            }
                            // Unlike loginV2, these three fields are written whenever a first data
                            // entry exists, without checking isSuccessful or the binding type.
                            // Only enabling the account depends on the binding.
                            account.setAddress(d.getAccessKey());
                            account.setLabel(IdentityCodec.decode(d.getSecretKey()));
                            account.setPrimary(false);
                        }
                    }
                    // A fail error read here overrides the meta-based status above.
                    List<JSONFail> fail = body.getFail();
                    if (fail != null && !fail.isEmpty()) {
                        JSONFail f = fail.get(0);
                        if (f != null) {
                            List<JSONFailError> errors = f.getErrors();
                            if (errors != null && !errors.isEmpty()) {
                                JSONFailError em = errors.get(0);
                                if (em != null) {
                                    status = ErrorCodeMapper.mapErrorCode(em, body.getMetaData() != null ? body.getMetaData().getStatus() : res.getStatusCode(), context);
                                }
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Login SAML Continue.
     *
     * @param param        CredentialSession
     * @param samlResponse SAMLResponse
     * @param taskId       String
     * @return int
     */

    public int loginSaml(CredentialSession param, final String samlResponse, String taskId) {
        // Posts the caller's SAML response string to api/login/get-saml-response under SamlAuth. A
        // successful verified binding writes keys onto the account.
        Uri.Builder ub = new Uri.Builder();
        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(param);
        ub.appendPath("api").appendPath("login").appendPath("get-saml-response");
        requestConfig.setUri(ub.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        requestConfig.setRequest(new SamlAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId()));
        // The body holds the session key, the SAML response and the session password.
        JSONBindingRequestSAML jsonSaml = new JSONBindingRequestSAML(param.getKey(), samlResponse, param.getPassword());
        Gson gson = new GsonBuilder().create();
        requestConfig.setBody(gson.toJson(jsonSaml), RequestConfig.ContentFormat.JSON);

        final DelegatingCacheLoader<JSONApiV2Response> response = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(JSONApiV2Response.class, true));

        if (taskId != null) {
            NetworkTaskQueue.addTask(taskId, response);
        }

        // Starting status, returned only when context is null.
        int status = 24;

        if (context != null) {
            ApiResponse<JSONApiV2Response> res = response.loadCached(context);
            status = response.getStatus();
            if (res != null) {
                log.debug("loginSAMLV2 response code:" + res.getStatusCode(), logTag);
                log.debug("loginSAMLV2 response sub code:" + res.getSubcode(), logTag);
                JSONApiV2Response body = res.getBody();
                if (body != null) {
                    if (body.getMetaData() != null) {
                        status = ErrorCodeMapper.mapHttpStatus(body.getMetaData().getStatus());
                    }
                    List<JSONLoginData> data = body.getData();
                    if (data != null && !data.isEmpty()) {
                        JSONLoginData d = data.get(0);
                        if (d != null) {
                            // a verified binding enables the account
                            if (res.isSuccessful() && AuthStage.EVERIFIED.equals(AuthStage.fromValue(d.getBindingType()))) {
                                MailAccount account = (MailAccount) param;
                                account.setEnabled(true);
                                account.setAddress(d.getAccessKey());
                                account.setLabel(IdentityCodec.decode(d.getSecretKey()));
                                account.setPrimary(false);
                            }
                        }
                    }
                    // A fail error overrides the mapped meta status.
                    List<JSONFail> fail = body.getFail();
                    if (fail != null && !fail.isEmpty()) {
                        JSONFail f = fail.get(0);
                        if (f != null) {
                            List<JSONFailError> errors = f.getErrors();
                            if (errors != null && !errors.isEmpty()) {
                                JSONFailError em = errors.get(0);
                                if (em != null) {
                                    status = ErrorCodeMapper.mapErrorCode(em, body.getMetaData() != null ? body.getMetaData().getStatus() : res.getStatusCode(), context);
                                }
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Refresh Binding V2.
     *
     * @param param  CredentialSession
     * @param taskId String
     * @return int
     */

    public int refreshBinding(CredentialSession param, String taskId) {
        // Re-posts to api/login/login under AppIdBasicAuth. The request carries the key and
        // password plus the account's stored address, which the login methods set from the
        // server's access key.
        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(param);

        Uri.Builder ub = new Uri.Builder();
        ub.appendPath("api").appendPath("login").appendPath("login");
        requestConfig.setUri(ub.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        requestConfig.setRequest(new AppIdBasicAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId()));
        String username = param.getKey();
        // The cast precedes the request, so a non-MailAccount session throws ClassCastException
        // before anything is sent.
        MailAccount account = (MailAccount) param;
        JSONLoginRequest loginRequest = JSONLoginRequest.makeRefreshBindingRequest(username, account.getAddress(), param.getPassword());
        Gson gson = new GsonBuilder().create();
        requestConfig.setBody(gson.toJson(loginRequest), RequestConfig.ContentFormat.JSON);

        final DelegatingCacheLoader<JSONApiV2Response> response = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(JSONApiV2Response.class, true));

        if (taskId != null) {
            NetworkTaskQueue.addTask(taskId, response);
        }

        int status = 24;

        if (context != null) {
            ApiResponse<JSONApiV2Response> res = response.loadCached(context);
            status = response.getStatus();
            if (res != null) {
                log.debug("refreshBindingV2 response code:" + res.getStatusCode(), logTag);
                log.debug("refreshBindingV2 response sub code:" + res.getSubcode(), logTag);
                JSONApiV2Response body = res.getBody();
                if (body != null) {
                    // A body without meta counts as 0 here, unlike loginV2, where the loader
                    // status would remain.
                    if (body.getMetaData() != null) {
                        status = ErrorCodeMapper.mapHttpStatus(body.getMetaData().getStatus());
                    } else {
                        status = 0;
                    }
                    List<JSONLoginData> data = body.getData();
                    if (data != null && !data.isEmpty()) {
                        JSONLoginData d = data.get(0);
                        if (d != null) {
                            if (res.isSuccessful()) {
                                // Only a successful EONESTEP binding replaces the stored address,
                                // label and primary flag.
                                if (AuthStage.EONESTEP.equals(AuthStage.fromValue(d.getBindingType()))) {
                                    account.setAddress(d.getAccessKey());
                                    account.setLabel(IdentityCodec.decode(d.getSecretKey()));
                                    account.setPrimary(false);
                                }
                            }
                        }
                    }
                    // A fail error still overrides the 0 or mapped status set above.
                    List<JSONFail> fail = body.getFail();
                    if (fail != null && !fail.isEmpty()) {
                        JSONFail f = fail.get(0);
                        if (f != null) {
                            List<JSONFailError> errors = f.getErrors();
                            if (errors != null && !errors.isEmpty()) {
                                JSONFailError em = errors.get(0);
                                if (em != null) {
                                    status = ErrorCodeMapper.mapErrorCode(em, body.getMetaData() != null ? body.getMetaData().getStatus() : res.getStatusCode(), context);
                                }
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Reset Binding V2.
     *
     * @param param  CredentialSession
     * @param taskId String
     * @return int
     */

    public int resetBinding(CredentialSession param, String taskId) {
        // Posts to api/login/reset-binding under AppKeyHmacAuth, using the client id and client
        // secret from ManagedAppConfig. The body is built without any session values.
        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(param);

        Uri.Builder ub = new Uri.Builder();
        ub.appendPath("api").appendPath("login").appendPath("reset-binding");
        requestConfig.setUri(ub.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(), ManagedAppConfig.getInstance(context).getClientSecret()));
        JSONLoginRequest loginRequest = JSONLoginRequest.makeResetBindingRequest();
        Gson gson = new GsonBuilder().create();
        requestConfig.setBody(gson.toJson(loginRequest), RequestConfig.ContentFormat.JSON);

        final DelegatingCacheLoader<JSONApiV2Response> response = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(JSONApiV2Response.class, true));

        if (taskId != null) {
            NetworkTaskQueue.addTask(taskId, response);
        }

        int status = 24;

        if (context != null) {
            ApiResponse<JSONApiV2Response> res = response.loadCached(context);
            status = response.getStatus();
            if (res != null) {
                log.debug("resetBindingV2 response code:" + res.getStatusCode(), logTag);
                log.debug("resetBindingV2 response sub code:" + res.getSubcode(), logTag);
                JSONApiV2Response body = res.getBody();
                if (body != null) {
                    // A body without meta counts as 0; otherwise the meta status is mapped.
                    if (body.getMetaData() != null) {
                        status = ErrorCodeMapper.mapHttpStatus(body.getMetaData().getStatus());
                    } else {
                        status = 0;
                    }
                    List<JSONLoginData> data = body.getData();
                    if (data != null && !data.isEmpty()) {
                        JSONLoginData d = data.get(0);
                        if (d != null) {
                            if (res.isSuccessful()) {
                                // The test here is the reverse of refreshBinding: any binding type
                                // other than EONESTEP updates the account. A null from fromValue
                                // also passes, because equals returns false for null.
                                if (!AuthStage.EONESTEP.equals(AuthStage.fromValue(d.getBindingType()))) {
                                    MailAccount account = (MailAccount) param;
                                    account.setAddress(d.getAccessKey());
                                    account.setLabel(IdentityCodec.decode(d.getSecretKey()));
                                    account.setPrimary(false);
                                }
                            }
                        }
                    }
                    // A fail error overrides the status set from meta.
                    List<JSONFail> fail = body.getFail();
                    if (fail != null && !fail.isEmpty()) {
                        JSONFail f = fail.get(0);
                        if (f != null) {
                            List<JSONFailError> errors = f.getErrors();
                            if (errors != null && !errors.isEmpty()) {
                                JSONFailError em = errors.get(0);
                                if (em != null) {
                                    status = ErrorCodeMapper.mapErrorCode(em, body.getMetaData() != null ? body.getMetaData().getStatus() : res.getStatusCode(), context);
                                }
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Password rules.
     *
     * @param credential CredentialSession
     * @param taskId     String
     * @return int
     */
    public int fetchPasswordRules(CredentialSession credential, PasswordRulesResponse response, String taskId) {
        // Reads the password rules with a GET to ccm/password-rules under HmacAuth, with no body.
        // The rules are copied into the caller's object, and the method returns 0, 2 or the loader
        // status.
        Uri.Builder ub = new Uri.Builder();
        ub.appendPath("ccm").appendPath("password-rules");

        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(credential);
        requestConfig.setUri(ub.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        // Decoded straight into PasswordRulesResponse rather than the JSONApiV2Response envelope.
        final DelegatingCacheLoader<PasswordRulesResponse> passwordRulesResponse = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(PasswordRulesResponse.class));

        if (taskId != null) {
            NetworkTaskQueue.addTask(taskId, passwordRulesResponse);
        }

        // This method loads without testing context first.
        ApiResponse<PasswordRulesResponse> r = passwordRulesResponse.loadCached(context);
        int status = passwordRulesResponse.getStatus();
        if (r != null) {
            int statusCode = r.getStatusCode();
            log.debug("Password rules response code:" + statusCode, logTag);
            log.debug("Password rules response sub code:" + r.getSubcode(), logTag);
            // The body is copied whenever a reply exists, even an unsuccessful one, so the
            // caller's object can change on failure.
            response.copyValues(r.getBody());
            // Success gives 0, and HTTP 401 gives 2. Any other failure keeps the loader status, so
            // a 500 reply returns whatever getStatus reports.
            if (r.isSuccessful()) {
                status = 0;
            } else if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                status = 2;
            }
        }
        return status;
    }

    /**
     * Logout V2.
     *
     * @param param  CredentialSession
     * @param taskId String
     * @return int
     */
    public int logout(CredentialSession param, String taskId) {
        // Returns 7 before building any request when context or session is null.
        if (context == null || param == null) {
            return 7;
        }
        MailAccount account = (MailAccount) param;
        // Also returns 7 when the stored address or the session key is null or empty, so logout
        // requires a session that a login method has filled.
        if (account.getAddress() == null || account.getAddress().length() <= 0 || param.getKey() == null || param.getKey().length() <= 0) {
            return 7;
        }
        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(param);
        Uri.Builder ub = new Uri.Builder();
        ub.appendPath("api").appendPath("login").appendPath("logout");
        requestConfig.setUri(ub.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        // Signed with AppKeyHmacAuth using the client id and secret; no body is attached.
        requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(), ManagedAppConfig.getInstance(context).getClientSecret()));
        final DelegatingCacheLoader<JSONApiV2Response> response = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(JSONApiV2Response.class, true));

        if (taskId != null) {
            NetworkTaskQueue.addTask(taskId, response);
        }

        // Stays 7 when there is no reply, no body or no meta. The loader status and the fail list
        // are never read, so only a mapped meta status changes the result.
        int status = 7;
        ApiResponse<JSONApiV2Response> res = response.loadCached(context);
        if (res != null) {
            JSONApiV2Response body = res.getBody();
            if (body != null) {
                if (body.getMetaData() != null) {
                    status = ErrorCodeMapper.mapHttpStatus(body.getMetaData().getStatus());
                }
            }
        }
        return status;
    }

    /**
     * Login V2/Continue.
     *
     * @param param        CredentialSession
     * @param verification String
     * @param taskId       String
     * @return int
     */

    public int verifyAuthenticationChallengeAnswer(CredentialSession param, String verification, String taskId) {
        // Posts the caller's verification code to api/login/submit-verification-code under
        // AppKeyHmacAuth. The code is the only body field, and a successful two-step binding
        // writes keys onto the account.
        Uri.Builder ub = new Uri.Builder();
        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(param);
        requestConfig.setMethod(RequestConfig.HttpMethod.POST);
        ub.appendPath("api").appendPath("login").appendPath("submit-verification-code");
        requestConfig.setUri(ub.build().toString());
        requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(), ManagedAppConfig.getInstance(context).getClientSecret()));
        JSONCodeVerificationRequest jsonCodeVerification = new JSONCodeVerificationRequest(verification);
        Gson gson = new GsonBuilder().create();
        requestConfig.setBody(gson.toJson(jsonCodeVerification), RequestConfig.ContentFormat.JSON);

        final DelegatingCacheLoader<JSONApiV2Response> response = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<>(JSONApiV2Response.class, true));

        if (taskId != null) {
            NetworkTaskQueue.addTask(taskId, response);
        }
        // Starting status, returned only when context is null.
        int status = 24;
        if (context != null) {
            ApiResponse<JSONApiV2Response> res = response.loadCached(context);
            status = response.getStatus();
            if (res != null) {
                log.debug("verifyAuthenticationChallengeAnswer V2 response code:" + res.getStatusCode(), logTag);
                log.debug("verifyAuthenticationChallengeAnswer V2 response sub code:" + res.getSubcode(), logTag);
                JSONApiV2Response body = res.getBody();
                if (body != null) {
                    // A body without meta counts as 0; otherwise the meta status is mapped.
                    if (body.getMetaData() != null) {
                        status = ErrorCodeMapper.mapHttpStatus(body.getMetaData().getStatus());
                    } else {
                        status = 0;
                    }
                    List<JSONLoginData> data = body.getData();
                    if (data != null && !data.isEmpty()) {
                        JSONLoginData d = data.get(0);
                        if (d != null) {
                            // Only a successful reply with an ETWOSTEP binding stores the access
                            // key, the decoded secret key and the primary flag. The cast happens
                            // only here.
                            if (res.isSuccessful() && AuthStage.ETWOSTEP.equals(AuthStage.fromValue(d.getBindingType()))) {
                                MailAccount account = (MailAccount) param;
                                account.setAddress(d.getAccessKey());
                                account.setLabel(IdentityCodec.decode(d.getSecretKey()));
                                account.setPrimary(false);
                            }
                        }
                    }
                    // A fail error overrides the status set from meta, as in the other login
                    // calls.
                    List<JSONFail> fail = body.getFail();
                    if (fail != null && !fail.isEmpty()) {
                        JSONFail f = fail.get(0);
                        if (f != null) {
                            List<JSONFailError> errors = f.getErrors();
                            if (errors != null && !errors.isEmpty()) {
                                JSONFailError em = errors.get(0);
                                if (em != null) {
                                    status = ErrorCodeMapper.mapErrorCode(em, body.getMetaData() != null ? body.getMetaData().getStatus() : res.getStatusCode(), context);
                                }
                            }
                        }
                    }
                }
            }
        }
        return status;
    }
}
