package com.ixreto.api.request;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixreto.net.request.ApiReader;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.util.codec.IdentityCodec;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Base class for all Api Requests that require authorization.
 */
public abstract class BaseRequest {

    /**
     * Passed to logger.debug along with the request id.
     */
    private final String platform = "ANDROID_m_v";
    protected RequestConfig config;
    /**
     * These are static, so initAppVersion must run before addCommonHeaders. Until then the app
     * name lookup gets a null context and the version header is null.
     */
    private static Context appContext;
    private static String appVersion;

    private Logger logger;


    /**
     * Date and uid are fixed when the object is built, not when headers are written.
     */
    public BaseRequest (RequestConfig config)
    {
        logger = LogManager.getLogger();
        this.config = config;
        stampRequest();
    }

    /**
     * Populates the 'appVersion' data member with the version of the application.
     * This allows the application version of the sender to be sent to the Api.
     */
    public static void initAppVersion(Context appContext) {
        BaseRequest.appContext = appContext;
        try {
            appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure, a version loaded earlier is kept; an empty string is used only if none
            // was set.
            if (appVersion == null) {
                appVersion = "";
            }
        }
    }

    /**
     * Stamp the request with the current GMT date format and a random UUID.
     */
    private void stampRequest()
    {
        DateTime time = new DateTime(DateTimeZone.UTC);
        // Locale.US keeps the day and month abbreviations in English whatever the device locale
        // is.
        DateTimeFormatter fmt = DateTimeFormat.
                forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").
                withLocale(Locale.US);

        config.setDate(fmt.print(time));
        config.setUid(UUID.randomUUID().toString());
    }

    /**
     * Adds the Api application id (if it exists) to the X-MC-APP-ID header.
     */
    public void addAppId(ApiReader headers, String appId)
    {
        // Null or empty ids add no header.
        if (appId != null && appId.length() > 0) {
            headers.setHeader("x-mc-app-id", IdentityCodec.encode(appId));
        }
    }

    /**
     * Adds Gzip compression header.
     */
    public void addGzipEncoding(ApiReader headers) {

        // This and addIdentityEncoding set the same header, so the last call wins.
        headers.setHeader("Accept-Encoding", "gzip");
    }

    /**
     * Add Identity compression header.
     */
    public void addIdentityEncoding(ApiReader headers) {

        headers.setHeader("Accept-Encoding", "identity");
    }

    /**
     * Populates the common headers for each request with the following information:
     *      - Request UID
     *      - Request DATE
     *      - Api version
     *      - App name
     *      - App version
     */
    protected void addCommonHeaders(ApiReader headers, RequestConfig config){
        // The same uid goes into the HMAC signing string, so the header and the signature agree.
        headers.setHeader("x-mc-req-id", config.getUid());
        logger.debug("H-i : " + config.getUid(), platform);
        headers.setHeader("x-mc-date", config.getDate());
        // Fixed API version sent with every request.
        headers.setHeader("x-mc-api-version", "2017.2.22");
        headers.setHeader("x-mc-app-name",
                ManagedAppConfig.getInstance(appContext).getAppName());
        headers.setHeader("x-mc-app-version", appVersion);
    }

    /**
     * Adds JSON Content-Type header.
     */
    public void addJsonContentType(ApiReader headers) {
        headers.setHeader("Content-Type", "application/json;charset=utf-8");
    }

    /**
     * Add XML Content-Type header.
     */
    public void addXmlContentType(ApiReader httpRequest) {
        httpRequest.setHeader("Content-Type", "application/xml;charset=utf-8");
    }

    /**
     * Used to authorize a request by populating the headers with the
     * necessary authorization to execute the request.
     */
    public abstract boolean authorize(ApiReader headers);
}
