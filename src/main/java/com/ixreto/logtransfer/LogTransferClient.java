/*
 * Sends HMAC-signed requests for one account. uploadLogs PUTs a log archive to a path built from
 * its MD5 and size, and downloadFile GETs a resource into an output stream. Each call builds a
 * RequestConfig, wraps it in a DelegatingCacheLoader and registers that loader in NetworkTaskQueue
 * under any given task id. It runs the loader only when a context is given. Failures record the
 * loader's status in errorCode, which callers read afterwards through getErrorCode.
 */
package com.ixreto.logtransfer;

import android.content.Context;
import android.net.Uri;

import com.ixreto.android.uem2.application.rest.response.SubmitLogsResponse;
import com.ixreto.android.uem2.application.rest.response.UploadAttachmentResponse;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.net.request.DelegatingCacheLoader;
import com.ixreto.api.request.HmacAuth;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.net.response.decode.ByteArrayDecoder;
import com.ixreto.net.response.decode.ClassDecoder;
import com.ixreto.net.response.decode.DefaultResponse;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;
import com.ixreto.storage2.AppFileInputStream;

import java.io.OutputStream;

public class LogTransferClient {

    private final Entity account;
    private Logger logger;
    private final String logTag = "ANDROID_M" + '_' + "a";
    /**
     * Starts at 0 and is only overwritten on failure and never reset, so a reused client keeps an
     * earlier failure's code.
     */
    private int errorCode = 0;

    public LogTransferClient(Entity account) {
        this.logger = LogManager.getLogger();
        this.account = account;
    }

    public boolean uploadLogs(SubmitLogsResponse zipFileResponse, AppFileInputStream logFileStream, Context context, String taskId) {
        // The first "md5" and "filesize" in the template are replaced, e.g. MD5 abc1 and size 2048
        // give /log/abc1/2048.
        Uri.Builder uriBuilder = Uri.parse("/log/md5/filesize".replaceFirst("md5",
                zipFileResponse.getMd5()).replaceFirst("filesize", Long.toString(zipFileResponse.getSize())))
                .buildUpon();


        uriBuilder.appendQueryParameter("deviceId", zipFileResponse.getDeviceId());
        uriBuilder.appendQueryParameter("logName", zipFileResponse.getLogName());
        uriBuilder.appendQueryParameter("sha256", zipFileResponse.getSHA256());

        RequestConfig requestConfig = new RequestConfig();
        // The account must also be a CredentialSession, or this cast throws ClassCastException.
        requestConfig.setAccount((CredentialSession) account);
        requestConfig.setUri(uriBuilder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.PUT);
        requestConfig.setRequest(new HmacAuth(requestConfig));

        ClassDecoder decoder = new ClassDecoder<>(
                UploadAttachmentResponse.class);
        DelegatingCacheLoader httpHelper = new DelegatingCacheLoader<>(
                requestConfig, decoder);
        if (null != taskId) {
            NetworkTaskQueue.addTask(taskId, httpHelper);
        }
        // Without a context nothing is sent, and the method still reports success.
        if (null == context) {
            return true;
        }
        // The file stream is the request body; a null response or one that is not successful
        // counts as failure.
        DefaultResponse restResponse = httpHelper.load(logFileStream, context);
        logger.info("UEM - built executing SL request", logTag + " - SubmitLogs");
        if (restResponse == null || !restResponse.isSuccessful()) {
            logger.errorUntagged("UEM -  failed to upload file");
            errorCode = httpHelper.getStatus();
            return false;
        }
        return true;
    }

    public boolean downloadFile(String uri, OutputStream out, Context context, String taskId) {
        // A null or empty uri fails at once without touching errorCode.
        if (null == uri || uri.length() == 0) {
            return false;
        }

        // strip scheme and authority so only the path and query remain
        Uri.Builder uriBuilder = Uri.parse(uri)
                .buildUpon();
        uriBuilder.scheme(null);
        uriBuilder.authority(null);

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setAccount((CredentialSession) account);
        requestConfig.setUri(uriBuilder.build().toString());
        requestConfig.setMethod(RequestConfig.HttpMethod.GET);
        requestConfig.setRequest(new HmacAuth(requestConfig));


        ByteArrayDecoder decoder = new ByteArrayDecoder(byte[].class);
        DelegatingCacheLoader httpHelper = new DelegatingCacheLoader<>(
                requestConfig, decoder);
        if (null != taskId) {
            NetworkTaskQueue.addTask(taskId, httpHelper);
        }
        // With a null context the download is skipped and true is returned; otherwise a false from
        // saveTo stores the loader status.
        if (null != context && !httpHelper.saveTo(out, context)) {
            errorCode = httpHelper.getStatus();
            return false;
        }
        return true;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
