/*
 * Tests the request-signing schemes against a local API server, started once for the class. signIn
 * posts a password login with app-id Basic credentials and keeps the access and secret keys from
 * the binding in the account. The test then sends two signed requests, one per scheme, and expects
 * 200 from each. Replacing the stored secret must turn the same request into a 401 with error code
 * 1. Every request goes through send, which fails the test unless the request builds and runs with
 * code 0.
 */
package com.ixreto.api.request;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.ixreto.android.uem2.application.rest.response.PasswordRulesResponse;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.msa.v3.common.json.account.JSONApiV2Response;
import com.ixreto.msa.v3.common.json.account.JSONLoginData;
import com.ixreto.msa.v3.common.json.account.JSONLoginRequest;
import com.ixreto.network.okhttp.OkHttpConnection;
import com.ixreto.stub.LocalApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The authorization schemes as the stand-in server checks them: Basic credentials bind the
 * device, and the binding's keys sign later requests (HMAC over date, request id, uri and, for
 * the /api/ calls, the application key).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HmacAuthTest {

    /**
     * The server runs for the whole class, so each test's requests share its state.
     */
    @BeforeClass
    public static void server() {
        LocalApiServer.start();
    }

    /**
     * Gives the app's managed configuration, which supplies the client id and secret for the
     * app-level schemes.
     */
    private static ManagedAppConfig app() {
        return ManagedAppConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Sends the request the config describes and returns the connection with the answer read. */
    private static OkHttpConnection<Object, Object> send(RequestConfig config) {
        OkHttpConnection<Object, Object> connection = new OkHttpConnection<>(config);
        // Both steps return 0 on success; a nonzero code fails here, before any status is read.
        assertEquals(0, connection.buildRequest());
        assertEquals(0, connection.execute());
        return connection;
    }

    /**
     * Builds a config with no auth scheme or body yet; each caller adds its own scheme.
     */
    private static RequestConfig config(MailAccount account, String uri, RequestConfig.HttpMethod method) {
        RequestConfig config = new RequestConfig();
        config.setAccount(account);
        config.setUri(uri);
        config.setMethod(method);
        return config;
    }

    private static MailAccount signIn() {
        // Sets the app version the requests report before the first request is built.
        BaseRequest.initAppVersion(RuntimeEnvironment.getApplication());
        MailAccount account = new MailAccount("anna@example.com");
        account.setType(AuthType.ELOCAL_PASSWORD.ordinal());
        account.setClientId("Anna#2026");
        account.setPassword("device-1");
        RequestConfig config = config(account, "/api/login/login", RequestConfig.HttpMethod.POST);
        // Only the login uses Basic credentials with the app's client id; every later request is
        // signed with keys from the response.
        config.setRequest(new AppIdBasicAuth(config, app().getClientId()));
        config.setBody(new Gson().toJson(JSONLoginRequest.makeLoginRequest("M X", account.getKey(), account.getPassword())),
                RequestConfig.ContentFormat.JSON);
        OkHttpConnection<Object, Object> connection = send(config);
        assertEquals(200, connection.getStatusCode());
        // The login answer wraps a list of bindings, and only the first is used.
        JSONLoginData binding = connection.readAs(JSONApiV2Response.class).getData().get(0);
        // Closing the connection after reading lets the next request start clean.
        connection.close();
        // The access key goes into the address field and the secret into the label, and the signed
        // requests below read the account from there.
        account.setAddress(binding.getAccessKey());
        account.setLabel(binding.getSecretKey());
        return account;
    }

    @Test
    public void signedRequestsPassAndAWrongSecretIsRefused() {
        MailAccount account = signIn();

        RequestConfig rules = config(account, "/ccm/password-rules", RequestConfig.HttpMethod.GET);
        // HmacAuth signs with the account's keys only; this /ccm/ call answers with rules whose
        // minimum length is 8.
        rules.setRequest(new HmacAuth(rules));
        OkHttpConnection<Object, Object> connection = send(rules);
        assertEquals(200, connection.getStatusCode());
        assertEquals(8, connection.readAs(PasswordRulesResponse.class).getMinPasswordLength());
        connection.close();

        RequestConfig settings = config(account, "/api/client/client-settings/get-client-settings", RequestConfig.HttpMethod.POST);
        // The /api/ calls also take the application key, so they use AppKeyHmacAuth with the app's
        // client id and secret.
        settings.setRequest(new AppKeyHmacAuth(settings, app().getClientId(), app().getClientSecret()));
        connection = send(settings);
        assertEquals(200, connection.getStatusCode());
        connection.close();

        // Only the secret changes, so the 401 below comes from the signature alone.
        account.setLabel("c2VjcmV0");
        RequestConfig refused = config(account, "/ccm/password-rules", RequestConfig.HttpMethod.GET);
        refused.setRequest(new HmacAuth(refused));
        connection = send(refused);
        assertEquals(401, connection.getStatusCode());
        assertEquals(1, connection.getErrorCode());
        connection.close();
    }
}
