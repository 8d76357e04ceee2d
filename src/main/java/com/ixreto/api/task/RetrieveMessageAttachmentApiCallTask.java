/*
 * Downloads one message attachment for the account captured at construction and returns the
 * attachment id paired with where it was written. On API level R and later it writes to a content
 * URI given by the caller. Below R it writes to a file built from a local directory and a stripped
 * file name. The written bytes are then checked against the attachment's MD5, falling back to
 * SHA-256, and a mismatch sets status 22, except that .eml files on the file path are accepted.
 * When no location is produced and the attachment is present, the result is the id paired with
 * null.
 */
package com.ixreto.api.task;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.utils.AttachmentFileWriter;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.CredentialSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class RetrieveMessageAttachmentApiCallTask extends BaseActivityTask<Void, Pair<String, Pair<String, Uri>>>
{

   private final AttachmentResponse attachment;
   /**
    * Replaced with the resolved absolute directory before the download and set to null on failure;
    * copyForRetry copies its current value.
    */
   private String localDirectory;
   private final CredentialSession principal;
   private Uri contentUri;
   private String fileName;

   /**
    * File-path form: contentUri stays null here, and the account is read from AuthRegistry at
    * construction.
    */
   public RetrieveMessageAttachmentApiCallTask(final Activity activity, final AttachmentResponse attachment,
                                               final String localDirectory, final String fileName)
   {
      this(activity, AuthRegistry.getInstance().getAccount(), attachment, localDirectory, null, fileName);
   }

   private RetrieveMessageAttachmentApiCallTask(final Activity activity, final CredentialSession principal,
                                                final AttachmentResponse attachment, final String localDirectory,
                                                final String requestId, String fileName)
   {
       super(activity, requestId);
       this.attachment = attachment;
       this.localDirectory = localDirectory;
       this.principal = principal;
       this.fileName = fileName;
   }

   public RetrieveMessageAttachmentApiCallTask(final Activity activity, final AttachmentResponse attachment,
                                               final Uri contentUri)
   {
      // The URI form passes a fixed task name as the request id and leaves localDirectory and
      // fileName null, which the pre-R branch turns into status 22.
      super(activity,"RetrieveMessageAttachmentApiCallTask");
      this.attachment = attachment;
      this.principal = AuthRegistry.getInstance().getAccount();
      this.contentUri = contentUri;
   }

   @Override
   public Map<String, Boolean> getRequiredDatabases()
   {
      return null;
   }

   @Override
   public Entity getAccount()
   {
      return principal;
   }

   @Override
   protected Pair<String, Pair<String, Uri>> doInBackground(Object... args)
   {
      Pair<String, Pair<String, Uri>> outcome = null;
      final CredentialSession principal = this.principal;
      String filePath = null;
      // A null account or one with a null or empty key ends with status 7 even when the task is
      // cancelled.
      if (principal == null || principal.getKey() == null || principal.getKey().length() <= 0)
      {
         logger.error("failed to get current principal user", logTag);
         status = 7;  // NO USER
      }
      else if (!isCancelled())
      {
         // On API level R and later the attachment goes through the content resolver to
         // contentUri.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
             try {
                 OutputStream outputStream = activityRef.get().getContentResolver().openOutputStream(contentUri);
                 // try-with-resources closes the buffered stream, and with it the resolver stream,
                 // before the URI is reopened for hashing.
                 try (BufferedOutputStream bufferdOutputStream2 = new BufferedOutputStream(outputStream)) {
                     status = AuthManager.getInstance().getSession().newStore().getMailOperations()
                             .downloadAttachment(getActivity(), principal, this.attachment.getDownloadUri(),
                                     bufferdOutputStream2, getInstanceId());
                 }
             } catch (IOException exception) {
                 // This 8 can be replaced by the hash check below, which assigns status whenever a
                 // non-empty hash is present.
                 status = 8;
                 localDirectory = null;
                 FirebaseCrashlytics.getInstance().log("failed to download attachment, for content URI: "
                         + contentUri.toString());
                 FirebaseCrashlytics.getInstance().recordException(exception);
             }

             // The MD5 check reads this stream, so the SHA-256 check opens a second stream on the
             // same URI.
             try (final InputStream inputStream = activityRef.get().getContentResolver().openInputStream(contentUri)) {
                 boolean check = false;
                 if (this.attachment.hasMd5()) {
                     String md5 = this.attachment.getMd5();
                     if (md5 != null && md5.length() > 0) {
                         check |= AttachmentFileWriter.checkMd5(md5, inputStream);
                         // Each check that runs sets status outright, 0 on a match and 22 on a
                         // mismatch; with no non-empty hash, status stays as the download left it.
                         status = check ? 0 : 22;
                     }
                 }
                 // SHA-256 runs only when MD5 was absent, empty or mismatched; a SHA-256 match
                 // turns an earlier 22 back into 0.
                 if (!check && this.attachment.hasSHA256()) {
                     String sha256 = this.attachment.getSHA256();
                     if (sha256 != null && sha256.length() > 0) {
                         try (final InputStream shaStream = activityRef.get().getContentResolver().openInputStream(contentUri)) {
                             check |= AttachmentFileWriter.checkSha256(sha256, shaStream);
                         }
                         status = check ? 0 : 22;
                     }
                 }
             } catch (IOException exception) {
                 status = 8;
                 localDirectory = null;
                 FirebaseCrashlytics.getInstance().log(
                         "failed to open attachment for file validation, for content URI: " + contentUri.toString());
                 FirebaseCrashlytics.getInstance().recordException(exception);
             }
             if (status == 0 && !isCancelled()) {
                 // The URI branch reports no directory, only the URI.
                 outcome = new Pair<String, Pair<String, Uri>>(this.attachment.getId(),
                         new Pair<String, Uri>(null, contentUri));
             }
         } else {
             // Without a directory or an attachment id nothing is written and status becomes 22.
             if (localDirectory != null && localDirectory.length() > 0 &&
                     attachment != null && attachment.getId() != null && attachment.getId().length() > 0) {
                 try {
                     final File parent = new File(localDirectory);
                     // mkdirs also returns false when the folder already exists, so this log does
                     // not stop the download.
                     if (!parent.mkdirs()) {
                         Log.e("MessageAttachmentTask", "Folder creation failed");
                     }
                     // If the path is not a directory after mkdirs, for example an existing file
                     // dir/a.pdf, its parent dir is used instead.
                     localDirectory = parent.isDirectory() ? parent.getAbsolutePath() : parent.getParentFile().getAbsolutePath();
                 } catch (SecurityException exception) {
                     status = 8;
                     localDirectory = null;
                     logger.errorWithThrowable("failed to find local path for attachment", logTag, exception);
                 }
                 // After a SecurityException localDirectory is null and the path starts with
                 // "null", but status 8 keeps the download below from running.
                 filePath = localDirectory + "/" + AttachmentFileWriter.stripUnsafeChars(fileName);
             } else {
                 status = 22;
             }
            if (!isCancelled() && status == 0 && filePath != null)
            {
               BufferedOutputStream bufferdOutputStream2 = null;
               // The attachment records its directory before the download starts, even if the
               // download then fails.
               attachment.setPath(localDirectory);
               try
               {
                  File file2 = new File(filePath);

                  // A failed delete is only logged; the FileOutputStream below truncates the file
                  // anyway.
                  if (file2.exists() && !file2.delete()) {
                     Log.e("AttachmentTask", "File delete failed");
                  }

                  boolean isFileCreated = file2.createNewFile();
                  Log.d("RetrieveMessageAttachmentApiCallTask", "doInBackground: file " + (isFileCreated? "created" : "already exists"));
                  FileOutputStream inputStream = new FileOutputStream(file2);
                  bufferdOutputStream2 = new BufferedOutputStream(inputStream);

                  status = AuthManager.getInstance().getSession().newStore()
                          .getMailOperations()
                          .downloadAttachment(getActivity(), principal, this.attachment.getDownloadUri(),
                                 bufferdOutputStream2, getInstanceId());
                  // The finally block closes again to cover exceptions thrown before this line,
                  // and a failure there is only logged.
                  bufferdOutputStream2.flush();
                  bufferdOutputStream2.close();
               }
               catch (FileNotFoundException exception)
               {
                  status = 8;
                  localDirectory = null;
                  logger.errorWithThrowable("failed to download attachment", logTag, exception);
               }
               catch (IOException exception)
               {
                  // A nonzero code from downloadAttachment is kept when flush or close fails
                  // afterwards.
                  if (status == 0)
                  {
                     status = 8;
                  }
                  localDirectory = null;
                  logger.errorWithThrowable("failed to download attachment", logTag, exception);
               }
               finally
               {
                   if (bufferdOutputStream2 != null)
                   {
                       try
                       {
                           bufferdOutputStream2.close();
                       }
                       catch (IOException e)
                       {
                           logger.error("Exception in closing buffered output stream: " + e.getMessage(), logTag);
                       }
                   }
               }
            }
            // The file is hashed by path only after a successful, uncancelled download.
            if (status == 0 && !isCancelled())
            {
               {
                  boolean check = false;
                  if (this.attachment.hasMd5())
                  {
                     String md5 = this.attachment.getMd5();
                     if (md5 != null && md5.length() > 0)
                     {
                        check |= AttachmentFileWriter.checkMd5ForPath(md5, filePath);
                        status = check ? 0 : 22;
                     }
                  }
                  if (!check && this.attachment.hasSHA256())
                  {
                     String sha256 = this.attachment.getSHA256();
                     if (sha256 != null && sha256.length() > 0)
                     {
                        check |= AttachmentFileWriter.checkSha256ForPath(sha256, filePath);
                        status = check ? 0 : 22;
                     }
                  }
                  // After a hash mismatch, a file ending in .eml with a resolved directory is
                  // accepted: report.eml with mismatching MD5 and SHA-256 still ends with status
                  // 0.
                  if (!check && 22 == status) {
                     if(localDirectory != null && !localDirectory.isEmpty() && filePath != null && filePath.endsWith(".eml")) {
                         status = 0;
                     }
                  }
               }
            }

             if (status == 0 && !isCancelled())
             {
                 try {
                     File file = new File(filePath);
                     // Uri.fromFile gives a file: URI; the outcome pairs the attachment id with
                     // the resolved directory and that URI.
                     outcome = new Pair<>(this.attachment.getId(), new Pair<>(localDirectory, Uri.fromFile(file)));
                 } catch (SecurityException exception) {
                     status = 8;
                     localDirectory = null;
                     outcome = null;
                 }
             }
         }
      }
      // Every path that produced no outcome, status 7 included, ends here with the id and a null
      // location; a null attachment yields a null result.
      if (outcome == null && attachment != null) {
          outcome = new Pair<>(attachment.getId(), null);
      }
      return outcome;
   }

   @Override
   public String getTaskName()
   {
      return "RetrieveMessageAttachmentApiCallTask";
   }

   @Override
   public boolean isBindingRequired()
   {
      return true;
   }

   @Override
   public final BaseActivityTask<Void, Pair<String, Pair<String, Uri>>> copyForRetry()
   {
      // The copy carries the file-based fields and the content URI.
      RetrieveMessageAttachmentApiCallTask copy = new RetrieveMessageAttachmentApiCallTask(this.getActivity(), this.principal, this.attachment,
                                                      this.localDirectory, this.getInstanceId(), fileName);
      // Set after construction because the private constructor has no URI parameter;
      // localDirectory was passed as it stands, so after a failed run the copy receives null.
      copy.contentUri = contentUri;
      return copy;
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
