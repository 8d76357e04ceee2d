/*
 * Background task that packs every file in the app's logs folder into one zip and uploads it with
 * a LogTransferClient for the task's account. doInBackground first checks the account, then calls
 * createZipFile, describes the zip by name, MD5, SHA-256, size and device id, and streams it to
 * the client. The outcome is left in the inherited status field: 7 for a missing account key, 8
 * for a zip or file failure, and otherwise the client's error code.
 */
package com.ixreto.logsubmit;

import android.app.Activity;
import android.util.Log;

import com.ixreto.android.uem2.application.rest.response.SubmitLogsResponse;
import com.ixreto.android.uem2.application.utils.AttachmentFileWriter;
import com.ixreto.logtransfer.LogTransferClient;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.storage2.AppDirectory;
import com.ixreto.storage2.AppFileInputStream;
import com.ixreto.storage2.AppFileOutputStream;
import com.ixreto.app.task.base.BaseActivityTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Async Task to zip the log files and upload them to the remote server
 *
 */
public final class SubmitLogsTask extends BaseActivityTask<Void, Void> {

    /**
     * Account whose credentials sign the upload; copyForRetry passes it on as is.
     */
    private final Entity account;
    /**
     * Built once per task from the managed app name, e.g. an app name of Mail gives Mail_log.zip;
     * createZipFile writes to and returns a path ending in this name.
     */
    private String zipName;

    public SubmitLogsTask(Activity activity, Entity account) {
        this(activity, account, null);
    }

    @Override
    public Entity getAccount() {
        return account;
    }


    @Override
    public final BaseActivityTask<Void, Void> copyForRetry() {
        // The retry copy gets this task's instance id as the tag for the new task.
        return new SubmitLogsTask(getActivity(), account, getInstanceId());
    }

    private SubmitLogsTask(Activity activity, Entity account, String tag) {
        super(activity, tag);
        this.account = account;
        this.zipName = ManagedAppConfig.getInstance(getActivity()).getAppName() + "_log.zip";
    }

    @Override
    protected Void doInBackground(Object... unused) {
        if (isCancelled()) {
            return null;
        }

        Entity principalAccount = account;
        LogTransferClient client = null;
        // An account with a null or empty key cannot be used, so the task stops with status 7
        // before any zip is built.
        if (null == principalAccount || null == principalAccount.getKey()
                || principalAccount.getKey().length() <= 0) {
            status = 7;
            logger.error("failed to get current principal account", this.logTag + " - doInBackground");
        } else {
            client = new LogTransferClient(principalAccount);
        }

        // The task also stops here when status was already non-zero on entry.
        if (status != 0 || client == null) {
            return null;
        }

        String zipFileName = createZipFile();

        // createZipFile signals each of its failures with an empty string, including a missing or
        // empty logs folder.
        if (zipFileName.length() <= 0) {
            status = 8;
            return null;
        }

        try {
            AppDirectory logFile = new AppDirectory(zipFileName);
            if (!logFile.exists()) {
                status = 8;
                return null;
            }

            /* describe the zip file for the upload */
            SubmitLogsResponse uploadResponse = new SubmitLogsResponse(logFile.getName(), AttachmentFileWriter.calculateMd5ForPath(zipFileName), AttachmentFileWriter.calculateSha256ForPath(zipFileName), logFile.length(), DeviceInfo.getInstance().getDeviceId(getActivity()));
            AppFileInputStream fileInputStream = new AppFileInputStream(logFile);
            // The boolean result of uploadLogs is not checked; success or failure is read back
            // through getErrorCode below.
            client.uploadLogs(uploadResponse, fileInputStream, getActivity(), getInstanceId());
            fileInputStream.close();
        } catch (FileNotFoundException e) {
            logger.errorWithThrowable("failed to upload attachments", getInstanceId() + " - doInBackground", e);
            status = 8;
            return null;
        } catch (IOException e) {
            logger.errorWithThrowable("failed to upload attachments", getInstanceId() + " - doInBackground", e);
            status = 8;
            return null;
        }
        // getErrorCode stays 0 unless the upload failed, so a successful run ends with status 0.
        status = client.getErrorCode();
        return null;
    }

    /**
     * Returns the zip's path, or an empty string when the activity is gone or finishing, the logs
     * folder is missing or empty, or a file operation throws.
     */
    private String createZipFile() {
        Activity activity = getActivity();
        if (null == activity || activity.isFinishing()) {
            return "";
        }
        final int BUFFER = 4096;
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        Iterable<String> iterable;
        {
            List<String> list = new ArrayList<String>();
            File folder = new AppDirectory(AppDirectory.getFilesDirPath(activity) + "/logs");
            if (!folder.exists()) {
                return "";
            }
            final File[] files = folder.listFiles();
            list.clear();
            // Every entry returned by listFiles is added, with no filter on name or type.
            for (File file : files) {
                list.add(file.getPath());
            }
            if (list.size() == 0) {
                return "";
            }
            iterable = list;
        }

        try {
            // A zip left from an earlier run is deleted first; a failed delete is only logged and
            // zipping still proceeds.
            AppDirectory zipFile = new AppDirectory(AppDirectory.getFilesDirPath(activity) + "/" + zipName);
            if (zipFile.exists() && !zipFile.delete()) {
                Log.e("SubmitLogTask", "File delete failed");
            }
            zipFile.createNewFile();
            AppFileOutputStream outFile = new AppFileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(outFile));
            byte data[] = new byte[BUFFER];

            for (String file : iterable) {
                this.logger.debug("Adding " + file + "To zipFile", this.logTag + " - getZipFile");
                AppFileInputStream fi = new AppFileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);
                // Entries are named by the file's base name, e.g. /data/logs/app.log becomes
                // app.log, so files in the zip carry no folder path.
                ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                // Copies in 4096-byte chunks until read returns -1 at end of file.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            // Closing the zip stream writes its central directory and closes the file stream
            // beneath it.
            out.close();
        } catch (FileNotFoundException e) {
            this.logger.debugWithThrowable("Error in create the zip File", this.logTag + " - getZipFile", e);
            // On failure both streams are closed if open and the partial zip stays on disk; the
            // empty return makes doInBackground set status 8.
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e1) {
                    logger.errorUntagged("Exception in closing stream: " + e.getMessage());
                }
            }

            if (null != origin) {
                try {
                    origin.close();
                } catch (IOException e1) {
                    logger.errorUntagged("Exception in closing origin stream: " + e.getMessage());
                }
            }
            return "";
        } catch (IOException e) {
            this.logger.debugWithThrowable("Error in create the zip File", this.logTag + " - getZipFile", e);
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e1) {
                    this.logger.errorUntagged("Exception in closing stream: " + e.getMessage());
                }
            }
            if (null != origin) {
                try {
                    origin.close();
                } catch (IOException e1) {
                    this.logger.errorUntagged("Exception in closing origin stream: " + e.getMessage());
                }
            }
            return "";
        }
        // Rebuilds the same path used for the zip file above.
        return AppDirectory.getFilesDirPath(activity) + "/" + zipName;
    }


    @Override
    public boolean isBindingRequired() {
        return true;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public String getTaskName() {
        return "SubmitLogsAsyncTask";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 1;
    }

}
