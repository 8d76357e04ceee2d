/*
 * Downloads one message, by id, into a file under the activity's private files directory and
 * returns that file's path. doInBackground replaces any existing file of the same name. It then
 * hands a buffered stream on the file to the mail operations' downloadMessage and records the
 * returned code in status. I/O failures null the returned path and set status to 8 unless a code
 * was already set.
 */
package com.ixreto.api.task;

import android.app.Activity;
import android.util.Log;

import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.model.account.Entity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class DownloadMessageEmlTask extends BaseActivityTask<Void, String> {
    /**
     * Set only in doInBackground; it is null before the first run and after a failed write.
     */
    private String localPath;
    private final CredentialSession principal;
    private String fileName;
    private String messageId;

    public DownloadMessageEmlTask(final Activity activity, String messageId, final String fileName) {
        super(activity);
        this.principal = AuthRegistry.getInstance().getAccount();
        this.fileName = fileName;
        this.messageId = messageId;
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        return null;
    }

    @Override
    public Entity getAccount() {
        return principal;
    }

    @Override
    public String getTaskName() {
        return "DownloadMessageEmlTask";
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }

    @Override
    public BaseActivityTask<Void, String> copyForRetry() {
        // Goes through the public constructor, so the copy reads the account from AuthRegistry
        // again instead of reusing principal, and passes no request id.
        return new DownloadMessageEmlTask(this.getActivity(), messageId, fileName);
    }

    @Override
    protected String doInBackground(Object... params) {
        final Activity activity = this.getActivity();
        final CredentialSession principal = this.principal;
        // A cancelled task or a finishing activity returns without touching the file system; the
        // result is whatever localPath already held.
        if (this.isCancelled() || (activity == null || activity.isFinishing())) {
            return localPath;
        }

        BufferedOutputStream bufferdOutputStream = null;
        try {
            // fileName is appended as given, so a name of msg.eml gives the path filesDir/msg.eml.
            localPath = activity.getFilesDir() + "/" + fileName;
            File emlFile = new File(localPath);

            // A failed delete is only logged; the FileOutputStream below truncates the existing
            // file anyway, so old content is not appended to.
            if (emlFile.exists() && !emlFile.delete()) {
                logger.error("File deletion failed", logTag);
            }

            boolean isFileCreated = emlFile.createNewFile();
            Log.d("DownloadMessageEmlTask", "doInBackground: file " + (isFileCreated ? "created" : "already exists"));
            FileOutputStream inputStream = new FileOutputStream(emlFile);
            bufferdOutputStream = new BufferedOutputStream(inputStream);

            // The returned code becomes status even when nonzero, and localPath is still returned
            // in that case.
            status = AuthManager.getInstance().getSession().newStore()
                    .getMailOperations()
                    .downloadMessage(getActivity(), principal, messageId, bufferdOutputStream, getInstanceId());
            bufferdOutputStream.flush();

        } catch (FileNotFoundException exception) {
            // Keeping a nonzero status preserves the code from downloadMessage when the exception
            // comes afterwards, such as from flush.
            if (status == 0) {
                status = 8;
            }
            localPath = null;
            logger.errorWithThrowable("failed to download attachment", logTag, exception);
        } catch (IOException exception) {
            if (status == 0) {
                status = 8;
            }
            localPath = null;
            logger.errorWithThrowable("failed to download attachment", logTag, exception);
        } finally {
            if (bufferdOutputStream != null) {
                try {
                    bufferdOutputStream.close();
                } catch (IOException e) {
                    logger.error("Error in closing bufferdOutputStream: " + e.getMessage(), logTag);
                }
            }
        }
        return localPath;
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
