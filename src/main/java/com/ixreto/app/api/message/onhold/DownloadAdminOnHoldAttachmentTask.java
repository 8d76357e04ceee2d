/*
 * Downloads one attachment of a held message through MessageApi and checks it against the
 * checksums the AttachmentResponse carries. On Android R and later, the bytes are written to the
 * content URI and then read back from it for validation. Below R, a folder is derived from
 * localPath, the cleaned file name is appended, any old file is replaced, and the file is
 * validated by its path. Both branches try MD5 first and fall back to SHA-256. Success yields the
 * attachment id paired with a local folder and URI, while a failure yields the id with a null
 * pair.
 */
package com.ixreto.app.api.message.onhold;

import com.ixreto.android.uem2.session.AuthRegistry;
import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.utils.AttachmentFileWriter;
import com.ixreto.auth.CredentialSession;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.MessageApi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class DownloadAdminOnHoldAttachmentTask extends BaseActivityTask<Void,Pair<String, Pair<String,Uri>>> {
    /**
     * Set by the content-URI constructor, carried into the retry copy, and used only on Android R
     * and later.
     */
    private  Uri contentUri;
    private final AttachmentResponse attachment;
    /**
     * Folder or file path for the pre-R branch; doInBackground replaces it with the resolved
     * folder or nulls it on failure, and the retry copy takes it as it then stands.
     */
    private String localPath;
    private String fileName;

    private final Pair<Entity,CredentialSession> connection;

    public DownloadAdminOnHoldAttachmentTask(final android.app.Activity activity, final AttachmentResponse attachment,final String localPath,final String filename) {
        super(activity);
        connection = store.getSessionPair();
        this.attachment = attachment;
        this.localPath = localPath;
        this.fileName = filename;
    }

    /**
     * Gets the session.
     *
     * @return Session entity.
     */
    @Override
    public Entity getAccount() {
        return null == connection ? null : connection.second;
    }

    /**
     * Copy this task for retry.
     *
     * @return DownloadAdminOnHoldAttachmentTask.
     */
    @Override
    public BaseActivityTask<Void,Pair<String, Pair<String,Uri>>> copyForRetry() {
        DownloadAdminOnHoldAttachmentTask messageSendTask = new DownloadAdminOnHoldAttachmentTask(getActivity(),attachment,localPath,fileName);
        // contentUri is not an argument of the path constructor, so it is copied by hand to keep
        // the copy pointed at the same URI target.
        messageSendTask.contentUri = contentUri;

        return messageSendTask;
    }

    /**
     * Do in background.
     *
     * @param params Parameters.
     * @return Attachment id with local path and uri of the downloaded file.
     */
    @Override
    protected Pair<String, Pair<String,Uri>> doInBackground(Object... params) {
        Pair<String, Pair<String,Uri>> resp = null;

        if (!isCancelled()) {
            if (null != connection && null != connection.second && null != connection.second.getAddress() && connection.second.getAddress().length() > 0) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    try {
                        // The resources close in reverse order when this block ends, which flushes
                        // the buffer into the content URI before the URI is reopened below for
                        // validation.
                        try (
                                final OutputStream out = getActivity().getContentResolver().openOutputStream(contentUri);
                                final BufferedOutputStream bOut = new BufferedOutputStream(out);
                        ) {
                            MessageApi mApi = new MessageApi();
                            status = mApi.downloadFile(attachment.getId(), connection.second, bOut, getActivity(), getInstanceId());
                        }
                    } catch (IOException ioe) {
                        // On a write failure, status becomes 8 and the URI is logged with the
                        // exception to Crashlytics.
                        status = 8;
                        localPath = null;
                        FirebaseCrashlytics.getInstance().log("failed to download attachment, for content URI: " + contentUri.toString());
                        FirebaseCrashlytics.getInstance().recordException(ioe);
                    }

                    // Validate the file
                    try (final InputStream inData = getActivity().getContentResolver().openInputStream(contentUri)) {
                        boolean isValidData = false;
                        // check md5 first
                        if (attachment.hasMd5()) {
                            String md5sum = attachment.getMd5();
                            if (null != md5sum && md5sum.length() > 0) {
                                // isValidData starts false, so |= here just takes the MD5 result;
                                // status then becomes 0 on a match and 22 on a mismatch.
                                isValidData |= AttachmentFileWriter.checkMd5(md5sum, inData);

                                status = isValidData
                                        ? 0
                                        : 22;
                            }
                        }

                        // then check SHA256, if necessary
                        if (!isValidData && attachment.hasSHA256()) {
                            // Reached when MD5 is absent, empty or mismatched; for example, an MD5
                            // mismatch followed by a SHA-256 match ends with status 0, while an
                            // attachment with neither hash keeps the status from the download.
                            String sha256 = attachment.getSHA256();
                            if (null != sha256 && sha256.length() > 0) {
                                // A second stream is opened so the SHA-256 check reads the content
                                // from the start instead of from wherever the MD5 check left
                                // inData.
                                try (final InputStream shaData = getActivity().getContentResolver().openInputStream(contentUri)) {
                                    isValidData |= AttachmentFileWriter.checkSha256(sha256, shaData);
                                }

                                status = isValidData
                                        ? 0
                                        : 22;
                            }
                        }

                    } catch (IOException ioe) {
                        status = 8;
                        localPath = null;
                        FirebaseCrashlytics.getInstance().log("failed to open attachment for file validation, for content URI: " + contentUri.toString());
                        FirebaseCrashlytics.getInstance().recordException(ioe);
                    }

                    if (0 == status && !isCancelled()) {
                        // No local path exists on this branch, so the inner pair carries null
                        // beside the content URI.
                        resp = new Pair<>(attachment.getId(), new Pair<>(null, contentUri));
                    }

                }else {
                    String filePath;
                    // Check that the local path and the attachment id are set
                    if (null != localPath && localPath.length() > 0 && null != attachment.getId() && attachment.getId().length()>0) {
                        try {
                            // Create folder if it does not exist
                            File folder = new File(localPath);
                            // mkdirs also returns false when the folder already exists, so a false
                            // result is only logged and does not stop the task.
                            if (!folder.mkdirs()) {
                                Log.e("MessageAttachmentTask", "Folder creation failed");
                            }

                            // Check it is a directory
                            if (!folder.isDirectory()) {
                                // This means that the path given does not target a folder
                                folder = folder.getParentFile();
                            }

                            // If localPath named something other than a directory, such as an
                            // existing file /a/b/report.pdf, the folder becomes its parent /a/b,
                            // and localPath is rewritten to that absolute folder.
                            localPath = folder.getAbsolutePath();
                        } catch (SecurityException e) {
                            status = 8;
                            localPath = null;
                            logger.errorWithThrowable("failed to find local path for attachment", logTag, e);
                        }
                        // The name passes through stripUnsafeChars before joining; after a
                        // SecurityException the path is still built from a null localPath, but the
                        // status check below keeps it from being used.
                        filePath = localPath + "/" + AttachmentFileWriter.stripUnsafeChars(fileName);
                    } else {
                        // With a missing folder path or attachment id, no download is tried and
                        // the task returns the id with a null pair.
                        status = 22;
                        filePath = null;
                    }

                    if (!isCancelled() && 0 == status && null != filePath) {
                        // The attachment records the resolved folder before the download starts.
                        attachment.setPath(localPath);

                        // start download
                        BufferedOutputStream bOut = null;
                        try {
                            File file = new File(filePath);
                            // An existing file of the same name is deleted and recreated so the
                            // download goes into a freshly created file; a failed delete is only
                            // logged.
                            if (file.exists()) {
                                if (!file.delete()) {
                                    Log.e("AttachmentTask", "File delete failed");
                                }
                            }
                            boolean isCreated = file.createNewFile();
                            Log.d("Cannot invoke method length() on null object", "doInBackground: file " + (isCreated ? "created" : "already exists"));
                            bOut = new BufferedOutputStream(new FileOutputStream(file));
                            MessageApi mApi = new MessageApi();
                            // The download result becomes status directly, so a nonzero result
                            // skips validation below and yields no result.
                            status = mApi.downloadFile(attachment.getId(), connection.second, bOut, getActivity(), getInstanceId());
                            bOut.flush();
                            bOut.close();
                        } catch (FileNotFoundException e) {
                            status = 8;
                            localPath = null;
                            logger.errorWithThrowable("failed to download attachment", logTag, e);
                        } catch (IOException e) {
                            // A status already set by downloadFile is kept; for example, 22 from
                            // the download stays 22 when the later flush or close throws, and only
                            // a 0 is turned into 8.
                            if (0 == status) {
                                status = 8;
                            }
                            localPath = null;
                            logger.errorWithThrowable("failed to download attachment", logTag, e);
                        } finally {
                            // Closes the stream here when an exception skipped the close in the
                            // try block.
                            if (bOut != null) {
                                try {
                                    bOut.close();
                                } catch (IOException e) {
                                    logger.error("Exception in closing buffered output stream: " + e.getMessage(), logTag);
                                }
                            }
                        }

                        // Attachment was downloaded above. Now check to see if it is valid
                        if (0 == status && !isCancelled()) {
                            // Same MD5-then-SHA-256 order as the content-URI branch, but these
                            // checks read the file by its path.
                            boolean isValidData = false;

                            // check MD5 first
                            if (attachment.hasMd5()) {
                                String md5sum = attachment.getMd5();
                                if (null != md5sum && md5sum.length() > 0) {
                                    isValidData |= AttachmentFileWriter.checkMd5ForPath(md5sum, filePath);

                                    status = isValidData
                                            ? 0
                                            : 22;
                                }
                            }

                            // then check SHA256, if necessary
                            if (!isValidData && attachment.hasSHA256()) {
                                String sha256 = attachment.getSHA256();
                                if (null != sha256 && sha256.length() > 0) {
                                    isValidData |= AttachmentFileWriter.checkSha256ForPath(sha256, filePath);

                                    status = isValidData
                                            ? 0
                                            : 22;
                                }
                            }

                            // Allow .eml files that fail file validation to still be displayed.
                            if (!isValidData && 22 == status) {
                                // Only the 22 from a checksum mismatch is cleared, and only when
                                // the joined path ends in .eml; for report.eml a mismatch ends
                                // with status 0, while for report.pdf it stays 22.
                                if (null != localPath && !localPath.isEmpty() && null != filePath && filePath.endsWith(
                                        ".eml")) {
                                    status = 0;
                                }
                            }
                        }

                    }

                    if (0 == status && !isCancelled()) {
                        try {
                            File file = new File(filePath);
                            // The inner pair holds the folder, not the full file path, next to a
                            // file URI built from the full path.
                            resp = new Pair<String, Pair<String,Uri>>(attachment.getId(), new Pair<>(localPath, Uri.fromFile(file)));
                        }catch (SecurityException e)
                        {
                            // If building the file URI throws a SecurityException, status 8 drops
                            // the result.
                            status = 8;
                            localPath = null;
                        }

                    }
                }
            }
            else {
                // A session without a usable address gives status 7 and no download attempt.
                status = 7;
            }
        }
        // Without a result, return the attachment id with a null value.
        return resp == null && attachment != null ? new Pair<String, Pair<String,Uri>>(attachment.getId(), null) : resp;
    }
    /**
     * Content-URI constructor: localPath and fileName stay null, so below Android R the path
     * branch finds no localPath and sets status 22.
     */
    public DownloadAdminOnHoldAttachmentTask(Activity activity, AttachmentResponse aAtt, Uri contentUri) {
        super(activity, "Cannot invoke method length() on null object");
        this.attachment = aAtt;
        connection = store.getSessionPair();
        this.contentUri = contentUri;
    }

    /**
     * Gets the parameters.
     *
     * @return Parameter map.
     */
    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    /**
     * Gets the task name.
     *
     * @return String.
     */
    @Override
    public String getTaskName() {
        return "DownloadAdminOnHoldAttachmentApiCallTask";
    }

    /**
     * Gets the task priority.
     *
     * @return int.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Gets the retry limit.
     *
     * @return Retry limit.
     */
    @Override
    public int getMaxAttempts() {
        return 1;
    }

    /**
     * Whether the task requires binding.
     *
     * @return boolean
     */
    @Override
    public boolean isBindingRequired() {
        return true;
    }
}
