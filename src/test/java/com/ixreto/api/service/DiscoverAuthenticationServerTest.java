package com.ixreto.api.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.msa.v3.common.json.account.JSONDiscoverAuthenticationRequest;
import com.ixreto.msa.v3.common.json.account.JSONDiscoverAuthenticationResponse;
import com.ixreto.network.okhttp.OkHttpClientHolder;
import com.ixreto.stub.LocalApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoverAuthenticationServerTest {

    @BeforeClass
    public static void server() {
        LocalApiServer.start();
    }

    @Test
    public void discoveryReachesTheServerByTheAppsHostName() throws Exception {
        String appId = ManagedAppConfig.getInstance(RuntimeEnvironment.getApplication()).getClientId();
        String body = new Gson().toJson(new JSONDiscoverAuthenticationRequest("anna@example.com"));
        Request request = new Request.Builder().url("https://api.mailservice.example/api/login/discover-authentication")
                .header("x-mc-app-id", appId)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), body)).build();
        try (Response response = OkHttpClientHolder.getClient().newCall(request).execute()) {
            JSONDiscoverAuthenticationResponse answer = new Gson().fromJson(response.body().string(), JSONDiscoverAuthenticationResponse.class);
            assertEquals(200, answer.getMeta().getStatus());
            assertEquals("[Basic-Cloud, Basic-Ad]", answer.getData().get(0).getAuthenticate().toString());
            assertEquals("https://us-api.mailhost.example", answer.getData().get(0).getRegion().getApi());
        }
    }
}
