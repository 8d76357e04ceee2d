/*
 * Runs the app's OkHttpConnection against a local API server through three chained calls.
 * Discovery is signed with the app id, login with AppIdBasicAuth, and a client-settings call with
 * AppKeyHmacAuth. The login response's access and secret keys are written into the same
 * MailAccount, which the HMAC-signed call then uses, so the three steps must run in this order.
 * post builds each request and call executes it and parses the reply.
 */
package com.ixreto.network.okhttp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.api.request.AppIdBasicAuth;
import com.ixreto.api.request.AppIdRequest;
import com.ixreto.api.request.AppKeyHmacAuth;
import com.ixreto.api.request.BaseRequest;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.msa.v3.common.json.account.JSONApiV2Response;
import com.ixreto.msa.v3.common.json.account.JSONDiscoverAuthenticationRequest;
import com.ixreto.msa.v3.common.json.account.JSONDiscoverAuthenticationResponse;
import com.ixreto.msa.v3.common.json.account.JSONLoginData;
import com.ixreto.msa.v3.common.json.account.JSONLoginRequest;
import com.ixreto.msa.v3.common.json.clientsettings.JSONResponseGetClientSettingResponse;
import com.ixreto.stub.LocalApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's transport (OkHttpConnection with the request signers) reaches stubs/server by the app's
 * own host names, through the hosts file and trust store of surefire's argLine.
 */
@RunWith(RobolectricTestRunner.class)
public class OkHttpConnectionServerTest {

    /**
     * Static and run once, so one server serves every test in the class.
     */
    @BeforeClass
    public static void server() {
        LocalApiServer.start();
    }

    /**
     * Builds a POST config for the account. The path is appended already encoded, giving a
     * relative URI such as "api/login/login". A null body sends no JSON, as for the settings call.
     */
    private static RequestConfig post(MailAccount account, String path, Object body) {
        RequestConfig config = new RequestConfig();
        config.setAccount(account);
        config.setUri(new Uri.Builder().appendEncodedPath(path).build().toString());
        config.setMethod(RequestConfig.HttpMethod.POST);
        if (body != null) {
            config.setBody(new Gson().toJson(body), RequestConfig.ContentFormat.JSON);
        }
        return config;
    }

    /**
     * buildRequest must come before execute, and readAs parses the stored response into the given
     * type only after execute.
     */
    private static <T> T call(RequestConfig config, Class<T> type) {
        OkHttpConnection<T, Void> connection = new OkHttpConnection<>(config);
        connection.buildRequest();
        connection.execute();
        return connection.readAs(type);
    }

    @Test
    public void discoverLoginAndASignedCall() {
        Context context = RuntimeEnvironment.getApplication();
        // App version setup is done before any request is built.
        BaseRequest.initAppVersion(context);
        ManagedAppConfig app = ManagedAppConfig.getInstance(context);
        MailAccount account = new MailAccount("anna@example.com");
        account.setPassword("device-1");

        RequestConfig discover = post(account, "api/login/discover-authentication", new JSONDiscoverAuthenticationRequest("anna@example.com"));
        // Discovery is wrapped in AppIdRequest with only the app's client id, since no keys exist
        // yet.
        discover.setRequest(new AppIdRequest(discover, app.getClientId()));
        JSONDiscoverAuthenticationResponse found = call(discover, JSONDiscoverAuthenticationResponse.class);
        // Both auth methods are expected, in this order.
        assertEquals("[Basic-Cloud, Basic-Ad]", found.getData().get(0).getAuthenticate().toString());

        account.setType(AuthType.ELOCAL_PASSWORD.ordinal());
        account.setClientId("Anna#2026");
        RequestConfig login = post(account, "api/login/login", JSONLoginRequest.makeLoginRequest("Robolectric", "anna@example.com", "device-1"));
        // Login uses AppIdBasicAuth, not the plain app-id request used for discovery.
        login.setRequest(new AppIdBasicAuth(login, app.getClientId()));
        // The login reply is read as the generic JSONApiV2Response and its first data entry taken.
        JSONLoginData keys = call(login, JSONApiV2Response.class).getData().get(0);
        assertEquals("one_step", keys.getBindingType());
        // The access key goes into the account's address and the secret key into its label. The
        // next request is built from this same account.
        account.setAddress(keys.getAccessKey());
        account.setLabel(keys.getSecretKey());

        RequestConfig settings = post(account, "api/client/client-settings/get-client-settings", null);
        // This request is signed with AppKeyHmacAuth using the app's client id and secret together
        // with the account.
        settings.setRequest(new AppKeyHmacAuth(settings, app.getClientId(), app.getClientSecret()));
        JSONResponseGetClientSettingResponse answer = call(settings, JSONResponseGetClientSettingResponse.class);
        // Both meta status 200 and the exact permission list, in order, must match.
        assertEquals(200, answer.getMeta().getStatus());
        assertEquals("[Gateway.OnHoldItems.Release, Gateway.Block.ManagedSenders]", answer.getData().get(0).getPermissions().toString());
    }
}
