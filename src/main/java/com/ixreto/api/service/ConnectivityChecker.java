package com.ixreto.api.service;

import android.content.Context;
import android.net.Uri;

import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.net.request.DelegatingCacheLoader;
import com.ixreto.api.request.HeadersOnlyRequest;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.net.response.decode.DefaultResponse;
import com.ixreto.net.response.decode.StringDecoder;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks if it's capable to communicate with Api.
 */
public class ConnectivityChecker {

    /**
     * @param context   context used to execute the request
     * @param config    session of a mail account the request is made for
     * @param taskId    if present, task identifier used to observe responses. {@link NetworkTaskQueue}
     * @return Int - error code, 7 for invalid input. 0=Success
     */
    public int checkConnectivity(Context context, CredentialSession config, String taskId) {
        // Returns 7 without sending a request when there is no context, the session is not a
        // MailAccount, or its credential is null or empty.
        if (context == null || config == null || !(config instanceof MailAccount) || config.getAddress() == null || config.getAddress().length() <= 0) {
            return 7;
        }
        int statusCode = 0;

        Uri.Builder uriBuilder = new Uri.Builder()
                .appendPath("connectivity");

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount(config);
        requestConfig.setUri(uriBuilder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HeadersOnlyRequest(requestConfig));

        StringDecoder decoder = new StringDecoder(String.class);
        DelegatingCacheLoader<String> loader = new DelegatingCacheLoader<>(requestConfig, decoder);

        if (taskId != null) {
            // Registered before loading so observers keyed by taskId can see this request; a null
            // taskId skips registration.
            NetworkTaskQueue.addTask(taskId, loader);
        }

        // Execute request.
        DefaultResponse<String> response2 = loader.loadCached(context);
        if (response2 == null || !response2.isSuccessful()) {
            // Status stays 0 unless the response is missing or unsuccessful; only then is the
            // loader's reported status returned.
            statusCode = loader.getStatus();
        }

        return statusCode;
    }

    /**
     * Check if it is possible to establish a basic HTTPS connection with server.
     *
     * @param config session whose host is contacted
     * @return 0 on HTTP 200, 2 on any other response code, 10 on a connection error
     */
    public int checkConnectivityHttps(CredentialSession config) {
        Uri.Builder uriBuilder = new Uri.Builder()
                .appendPath("connectivity");
        // config must be non-null: a null session throws NullPointerException, which is not caught
        // below.
        uriBuilder.authority(config.getServerHost());
        uriBuilder.scheme("https");

        HttpURLConnection connection = null;
        int statusCode = 0;
        try {
            URL url = new URL(uriBuilder.build().toString());
            connection = (HttpURLConnection) url.openConnection();
            // 60000 ms is 60 seconds, applied separately to connect and read.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            // Any code other than 200, including other 2xx codes, counts as failure.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                statusCode = 2;
            }
        } catch (IOException e) {
            // MalformedURLException and timeout exceptions are IOExceptions too, so a bad host or
            // a timeout also yields 10.
            statusCode = 10;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return statusCode;
    }
}
