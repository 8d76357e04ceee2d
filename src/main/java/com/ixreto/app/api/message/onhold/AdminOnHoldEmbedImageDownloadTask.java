/*
 * Downloads one embedded image attachment for an on-hold message into the app's images folder. The
 * file name is the attachment id, cut to 127 characters. On the EGood platform the bytes are
 * written as is. On other platforms they go through a keystore cipher whose IV is stored on the
 * attachment. The file is then verified in the way that matches that write, and only then is the
 * attachment given its path and marked as embedded. Every outcome is reported through the status
 * field, while the attachment object itself is always returned.
 */
package com.ixreto.app.api.message.onhold;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import com.ixreto.AppConstants;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.utils.AttachmentFileWriter;
import com.ixreto.android.uem2.application.utils.CipherFileUtils;
import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.device.DevicePlatform;
import com.ixreto.storage2.AppDirectory;
import com.ixreto.storage2.AppFileOutputStream;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.MessageApi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class AdminOnHoldEmbedImageDownloadTask extends BaseActivityTask<Void, AttachmentResponse> {

	/**
	 * Must be a MailAccount for the download, because downloadEmbeddedImage casts it to one.
	 */
	private final Entity session;
	/**
	 * Changed in place: its IV, path and embedded flag are set here, and the same object is
	 * returned.
	 */
	private final AttachmentResponse attachment;


	/**
	 * No request id is passed, unlike the other tasks' private constructors, so every instance,
	 * retries included, starts with whatever id the base class gives it.
	 */
	public AdminOnHoldEmbedImageDownloadTask(Activity activity, AttachmentResponse attachment, Entity userSession) {
		super(activity);
		this.session = userSession;
		this.attachment = attachment;
	}

	/**
	 * Returns the download's status, or 8 on an IOException. Any existing file at the destination
	 * is deleted first, so the write always starts from an empty file.
	 */
	private int downloadEmbeddedImage(Context context, MessageApi messageApi, String attachmentDestFile) {
		int result;

		OutputStream outputStream = null;
		try {
			AppDirectory attachmentFile = new AppDirectory( attachmentDestFile);
			if( attachmentFile.exists() )
			{
				if( !attachmentFile.delete() )
				{
					logger.error(  "File deletion failed",logTag);
				}
			}

			boolean newFile = attachmentFile.createNewFile();
			Log.d("AdminOnHoldEmbedImageDownloadTask", "doInBackground: file " + (newFile ? "created" : "already exists" ) );


			if (AppConstants.platform == DevicePlatform.EGood) {
				outputStream = new BufferedOutputStream( new AppFileOutputStream( attachmentFile ) );
				// A null IV tells later code that the file is not encrypted.
				attachment.setIV(null);
			}
			else {
				// encrypted mode: write through a keystore cipher and keep its IV
				Cipher appendCipher = KeyStoreManager.getInstance(context).createEncryptCipher();
				outputStream = new CipherOutputStream(new AppFileOutputStream(attachmentFile), appendCipher);
				// The IV has to be saved now, because decrypting the file later needs it and the
				// cipher object is not kept.
				attachment.setIV( appendCipher.getIV() );
			}
			result = messageApi.downloadFile(attachment.getId(), (MailAccount) session, outputStream, context, getInstanceId());
			// flush does not finish a CipherOutputStream; the final cipher block is written only
			// by the close in the finally block.
			outputStream.flush();
		} catch (IOException ex) {
			// The IV is cleared on failure, so the attachment carries no IV for a partial file.
			attachment.setIV(null);
			logger.errorWithThrowable( "failed to download embedded attachment", logTag, ex );
			result = 8;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignore) {
					logger.error( "Exception in closing buffered output stream: " + ignore.getMessage(),logTag);
				}
			}
		}
		return result;
	}

    @Override
    public Map<String,Boolean> getRequiredDatabases() {
        Map<String,Boolean> dbList = new HashMap<String,Boolean>();
        // The image database is listed with false, where the body cache task lists its database
        // with true.
        dbList.put("mc_image_api18.db", false);
        return dbList;
    }

    @Override
    public Entity getAccount() {
        return session;
    }

    @Override
    public BaseActivityTask<Void, AttachmentResponse> copyForRetry() {
        // A retry gets the same attachment object, which already holds whatever IV the failed run
        // left on it.
        return new AdminOnHoldEmbedImageDownloadTask(getActivity(), attachment, session);
    }

    @Override
    protected AttachmentResponse doInBackground(Object... args) {


		// require work
		if (!isCancelled()) {

			// verify
			if ((session != null) && (session.getKey() != null) && (session.getKey().length() > 0)) {
				// get api
				MessageApi messageApi = new MessageApi();
				Activity activity = getActivity();

				// test if we are good
				if ((status == 0) && (activity != null) && (activity.getFilesDir() != null) && (activity.getFilesDir().getAbsolutePath() != null)) {
					// Every download goes to the same images folder under the app files directory.
					String attFilesDir = AppDirectory.getFilesDirPath( activity)  + "/images";
					File attFilesFolder = new AppDirectory( attFilesDir);
					// A failure to create the folder is only logged. The download then fails when
					// the file is created, and this shows up as status 8.
					if (!attFilesFolder.exists() && !attFilesFolder.mkdirs()) {
						logger.error("folder creation failed", logTag);
					}

					// download based on pending attachment
					if ((null != attachment) && (attachment.getId() != null)) {
						// create attachment file
						String fileName = attachment.getId();
						// The id is cut to 127 characters; for example, a 200-character id uses
						// its first 127. Two ids that share those 127 characters map to the same
						// file.
						if (127 < fileName.length()) {
							fileName = fileName.substring(0, 127);
						}

						// download
						String attDestinationFile = attFilesDir + "/" + fileName;

						// Verification runs only on a 0 result. Any other result becomes status 8
						// without looking at the file.
						int downloadResult = downloadEmbeddedImage(activity, messageApi, attDestinationFile);
						if (0 == downloadResult) {
							try {
								boolean success;
								if (AppConstants.platform != DevicePlatform.EGood) {
									// The check matches the write: cipher-based verification with
									// the stored IV off EGood, plain verification on EGood.
									success = CipherFileUtils.attachIfVerified(activity,  attachment, attFilesDir, fileName, attachment.getIV());
								}
								else
									success = AttachmentFileWriter.verifyAttachment( attachment, attFilesDir, fileName);

								if (success) {
									// Path and embedded flag are set only after a verified file,
									// so callers can take a set path to mean the image is usable.
									if (status == 0) {
										attachment.setPath(attFilesDir);
										attachment.setAsEmbeddedImage();
									}
								} else
									status = 8;
							} catch (SQLException e) {
								logger.errorWithThrowable( "Exception when adding Image to database", logTag, e );
								status = 8;
							} catch (IllegalStateException e) {
								logger.errorWithThrowable( "Exception when adding Image to database", logTag, e );
								status = 8;
							}
						}
						else {
							// download failed
							status = 8;
						}

					} else {
						// no attachment id. cannot seek it
						status = 11;
					}
				} else {
					// no usable activity or files folder
					status = 8;
				}
			} else {
				// Status 7 marks a missing session or session key.
				status = 7;
			}
		}

		// The attachment is returned on failure too, so callers must check status rather than the
		// return value.
		return attachment;
	}

	@Override
	public String getTaskName() {
		return "AdminOnHoldEmbedImageDownloadTask";
	}

	@Override
	public int getMaxAttempts() { return 0; }

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public boolean isBindingRequired() {
		// Unlike the other tasks here, this one reports that no binding is required.
		return false;
	}

}
