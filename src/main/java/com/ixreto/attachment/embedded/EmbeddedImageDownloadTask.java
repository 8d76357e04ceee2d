/*
 * Downloads one embedded image attachment into the app's images folder as a background task, and
 * reuses a cached copy when the image database already has a record for the attachment id.
 * doInBackground checks the account, builds a LogTransferClient and looks in the cache. On a miss
 * it calls downloadEmbeddedImage to stream the file, then verifies the file and saves the
 * attachment record. On platforms other than EGood the file is written through a KeyStoreManager
 * cipher, and the cipher IV is kept on the attachment so later cache hits can use it. On EGood the
 * file is written plain with no IV. Results come back through the inherited status field and the
 * returned attachment.
 */
package com.ixreto.attachment.embedded;

import android.app.Activity;
import android.content.Context;

import com.ixreto.AppConstants;
import com.ixreto.account.database.ImageDatabase;
import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.utils.AttachmentFileWriter;
import com.ixreto.android.uem2.application.utils.CipherFileUtils;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.device.DevicePlatform;
import com.ixreto.logtransfer.LogTransferClient;
import com.ixreto.storage2.AppDirectory;
import com.ixreto.storage2.AppFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteException;

public final class EmbeddedImageDownloadTask extends BaseActivityTask<Void, AttachmentResponse> {
    /**
     * Attachment being fetched. Its IV and path are set during the run, and this same object is
     * returned and handed to retries.
     */
    private final AttachmentResponse attachment;
    private final Entity account;

    /**
     * Public entry point. It delegates to the private constructor with a null notification title.
     */
    public EmbeddedImageDownloadTask(Activity activity,
                                     AttachmentResponse attachment,
                                     Entity account) {
        this(activity, attachment, account, null);
    }

    @Override
    public String getTaskName() {
        return "HTMLBodyEmbeddedImageDownloadTask";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }

    @Override
    protected AttachmentResponse doInBackground(Object... params) {
        // A cancelled task returns the attachment untouched and leaves status as it was.
        if (isCancelled()) {
            return attachment;
        }

        LogTransferClient ltc = null;
        // A missing or empty account key skips the whole download. Status becomes 7, but because
        // ltc stays null the check below fails and status is then overwritten with 8.
        if (account != null && account.getKey() != null && account.getKey().length() > 0) {
            ltc = new LogTransferClient(account);
        } else {
            this.status = 7;
        }

        Activity activity = getActivity();

        if (this.status == 0 && ltc != null && activity != null
                && activity.getFilesDir() != null
                && activity.getFilesDir().getAbsolutePath() != null) {
            // Set up embedded images directory
            String filePath = AppDirectory.getFilesDirPath(activity) + "/images";
            File embeddedImageFolder = new AppDirectory(filePath);
            // A failed mkdirs is only logged. The missing folder would then surface as an
            // IOException from createNewFile inside downloadEmbeddedImage.
            if (!embeddedImageFolder.exists()) {
                if (!embeddedImageFolder.mkdirs()) {
                    this.logger.warn("folder creation failed", logTag);
                }
            }

            if (attachment != null && attachment.getId() != null) {
                String fileName = attachment.getId();

                ImageDatabase database = ImageDatabase.getInstance(activity);

                // Check to see if the attachment has already been downloaded before
                AttachmentResponse cachedAttachment = database.findByToken(fileName);
                // The cache lookup uses the full attachment id, before the truncation below. A
                // cached record counts only if its file can be prepared: other platforms pass the
                // cached record's IV to prepareAttachmentFile, while EGood just verifies the file
                // already at filePath.
                boolean copyOk = false;
                if (cachedAttachment != null) {
                    if (AppConstants.platform != DevicePlatform.EGood) {
                        copyOk = CipherFileUtils.prepareAttachmentFile(activity, attachment, cachedAttachment.getIV());
                    } else {
                        copyOk = AttachmentFileWriter.verifyAttachment(attachment, filePath, fileName);
                    }
                }

                // On a cache hit only the path is set. The record is not saved again and
                // setAsEmbeddedImage is not called on this branch.
                if (cachedAttachment != null && copyOk) {
                    attachment.setPath(filePath);
                } else {
                    // Download the attachment. Either it's not in the cache, or the cached
                    // version was not properly copied to attachment dir.
                    // Limit file name to 127 characters
                    if(127 < fileName.length()) {
                        // keep the first 127 characters
                        fileName = fileName.substring(0, 127);
                    }
                    // downloadEmbeddedImage returns false on success, so this branch is the
                    // success path, and the client's error code still decides whether the file is
                    // stored. Example: an id of 200 characters is written to filePath plus "/"
                    // plus its first 127 characters.
                    if (!downloadEmbeddedImage(activity, ltc, filePath + "/" + fileName)) {
                        this.status = ltc.getErrorCode();
                        if (this.status == 0) {
                            // Each platform branch saves the record only when the written file
                            // verifies. A verify failure, or any of the three caught database
                            // exceptions, sets status 8, and that also blocks the path update
                            // below.
                            try {
                                if (AppConstants.platform != DevicePlatform.EGood) {
                                    // The IV set on the attachment during the download is stored
                                    // through save. Later cache hits rely on it for
                                    // copyEncryptedAttachment.
                                    if (CipherFileUtils.attachIfVerified(activity, attachment, filePath, fileName, attachment.getIV())) {
                                        database.save(attachment);
                                    } else {
                                        // Error on storing file
                                        this.status = 8;
                                    }
                                } else {
                                    if (AttachmentFileWriter.verifyAttachment(attachment, filePath, fileName)) {
                                        database.save(attachment);
                                    } else {
                                        // Error on storing file
                                        this.status = 8;
                                    }
                                }
                            } catch (SQLiteException e) {
                                this.logger.errorWithThrowable("Exception when adding Image to database", logTag, e);
                                this.status = 8;
                            } catch (SQLException e) {
                                this.logger.errorWithThrowable("Exception when adding Image to database", logTag, e);
                                this.status = 8;
                            } catch (IllegalStateException e) {
                                this.logger.errorWithThrowable("Exception when adding Image to database", logTag, e);
                                this.status = 8;
                            }

                            // Path and embedded flag are set only after both the verify and the
                            // save succeed.
                            if (this.status == 0) {
                                this.attachment.setPath(filePath);
                                this.attachment.setAsEmbeddedImage();
                            }
                        }
                    } else {
                        // A failed download also ends with status 8. downloadEmbeddedImage has
                        // already cleared the IV in that case.
                        this.status = 8;
                    }
                }
            } else {
                this.status = 11;
            }
        } else {
            this.status = 8;
        }

        return attachment;
    }

    /**
     * notificationTitle goes straight to the base task. copyForRetry fills it with the current
     * instance id.
     */
    private EmbeddedImageDownloadTask(Activity activity,
                                      AttachmentResponse attachment,
                                      Entity account,
                                      String notificationTitle) {
        super(activity, notificationTitle);
        this.attachment = attachment;
        this.account = account;
    }

    // Returns true when the download failed
    private boolean downloadEmbeddedImage(Context context, LogTransferClient ltc, String filePath){
        // Any existing file at the path is deleted and a new empty one is created before writing.
        // The choice of stream sets the attachment IV: EGood writes plain bytes and clears it,
        // while other platforms wrap the file in a CipherOutputStream and store the cipher's IV,
        // which doInBackground later passes to attachIfVerified.
        OutputStream bos = null;
        try {
            AppDirectory attachmentFile = new AppDirectory(filePath);
            if(attachmentFile.exists()) {
               if (!attachmentFile.delete()) {
                   this.logger.warn("File deletion failed", logTag);
               }
            }
            attachmentFile.createNewFile();
            if (AppConstants.platform == DevicePlatform.EGood) {
                bos = new BufferedOutputStream(new AppFileOutputStream(attachmentFile));
                attachment.setIV(null);
            } else {
                Cipher c = KeyStoreManager.getInstance(context).createEncryptCipher();
                bos = new CipherOutputStream(new AppFileOutputStream(attachmentFile), c);
                byte iv[] = c.getIV();
                attachment.setIV(iv);
            }
            ltc.downloadFile(attachment.getDownloadUri(), bos, context, getInstanceId());
            // flush pushes out buffered bytes. The close in finally is what makes a
            // CipherOutputStream write its final block.
            bos.flush();
            return false;
        }

        catch (IOException e) {
            // On failure no IV from the aborted cipher stays on the attachment.
            attachment.setIV(null);
            this.logger.errorWithThrowable("failed to download embedded attachment", logTag, e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    this.logger.warn("Exception in closing buffered output stream: "+e.getMessage(), logTag);
                }
            }
        }
        return true;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        // Names the single image database file this task requires, mapped to false.
        Map<String, Boolean> dbFlags = new HashMap<>();
        dbFlags.put("mc_image_api18.db", false);
        return dbFlags;
    }

    @Override
    public Entity getAccount() {
        return this.account;
    }

    @Override
    public final BaseActivityTask<Void, AttachmentResponse> copyForRetry() {
        // Retries reuse the same attachment and account objects, so the IV and path set by this
        // run carry over.
        return new EmbeddedImageDownloadTask(getActivity(),
                                             attachment,
                                             account,
                                             getInstanceId());
    }

    @Override
    public int getMaxAttempts() {
        // Limits the task to a single attempt.
        return 1;
    }
}
