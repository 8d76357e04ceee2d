/*
 * Checks that an encrypted downloaded attachment decrypts to content matching a known MD5 or
 * SHA-256 checksum and, if it does, records its directory on the AttachmentResponse.
 * prepareAttachmentFile picks the directory and a truncated file name. attachIfVerified then
 * chooses which checksum to test. verifyMd5 or verifySha256 feed a decrypting stream from
 * openDecryptingStream to the inherited checkMd5 or checkSha256. Every method is static
 * synchronized, so all calls share one class-wide lock and run one at a time, and the nested calls
 * reenter that same lock.
 */
package com.ixreto.android.uem2.application.utils;

import android.content.Context;
import android.util.Log;

import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.storage2.AppDirectory;
import com.ixreto.account.database.crypto.KeyStoreManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Cipher File Utility Class
 * Used to validate encrypted content download.
 * Includes ability to attach valid content.
 */
public class CipherFileUtils extends AttachmentFileWriter {

    /**
     * Verifies file md5.
     *
     * @param context  Current context.
     * @param md5sum   MD5sum.
     * @param path     File path.
     * @param iv       Initialization Vector.
     * @return File verified successfully.
     */
    public static synchronized boolean verifyMd5(Context context, String md5sum, String path, byte[] iv) {
        // The digest is taken over the decrypted bytes produced by the keystore cipher with the
        // given IV, not over the encrypted bytes on disk; a null stream from openDecryptingStream
        // is passed on unchanged.
        InputStream is = openDecryptingStream(context, path, iv);
        return checkMd5(md5sum, is);
    }

    /**
     * Verifies file SHA256.
     *
     * @param context  Current context.
     * @param sha256   SHA-256.
     * @param path     File path.
     * @param iv       Initialization Vector.
     * @return File verified successfully.
     */
    public static synchronized boolean verifySha256(Context context, String sha256, String path, byte[] iv) {
        // Same decrypt-then-hash path as verifyMd5, compared against a SHA-256 value instead.
        InputStream is = openDecryptingStream(context, path, iv);
        return checkSha256(sha256, is);
    }

    /**
     * Opens a file decrypting stream.
     *
     * @param context  Current context.
     * @param p        File path.
     * @param iv       Initialization Vector.
     * @return Input stream.
     */
    private static synchronized InputStream openDecryptingStream(Context context, String p, byte[] iv) {
        // A null context, a null IV, or a null or empty path gives a null stream instead of an
        // exception.
        if (context == null || iv == null) return null;
        if (p == null || p.length() <= 0) return null;

        // Only a missing file is caught here; the cipher comes from the context's KeyStoreManager
        // instance and is set up with the caller's IV.
        try {
            InputStream is = new FileInputStream(p);
            KeyStoreManager ksmanager = KeyStoreManager.getInstance(context);
            Cipher cipher = ksmanager.createDecryptCipher(iv);
            return new CipherInputStream(is, cipher);
        } catch (FileNotFoundException e) {
            return null;
        }
    }


    /**
     * Sets the attachment path if the file checksum verifies, or if no checksum is known.
     *
     * @param context        Current context.
     * @param attachmentInfo Attachment info.
     * @param attachmentPath Attachment path.
     * @param attachmentName Attachment name.
     * @param iv             Initialization Vector.
     * @return Whether the attachment path was set.
     */

    public static synchronized boolean attachIfVerified(Context context, AttachmentResponse attachmentInfo, String attachmentPath, String attachmentName, byte[] iv) {
        // MD5 is tried first, and a failed MD5 falls through to SHA-256; the file is accepted
        // unchecked only when neither checksum is known. Example: hasMd5 true with an empty MD5
        // and no SHA-256 matches no branch and returns false.
        boolean should_download = false;

        if (attachmentInfo.hasMd5()
                && attachmentInfo.getMd5().length() > 0
                && verifyMd5(context, attachmentInfo.getMd5(), attachmentPath + "/" + attachmentName, iv)) {
            should_download = true;
        } else if (attachmentInfo.hasSHA256()
                && attachmentInfo.getSHA256().length() > 0
                && verifySha256(context, attachmentInfo.getSHA256(), attachmentPath + "/" + attachmentName, iv)) {
            should_download = true;
        } else if (!attachmentInfo.hasMd5()
                && !attachmentInfo.hasSHA256()) {
            should_download = true;
        }
        if (should_download) {
            attachmentInfo.setPath(attachmentPath);
        }
        return should_download;
    }


    /**
     * Determines file path and prepares files to be attached.
     *
     * @param context        Current context.
     * @param attachmentInfo Attachment Response Info.
     * @param iv             Initialization Vector.
     * @return Preparation successful.
     */
    public static synchronized boolean prepareAttachmentFile(Context context, AttachmentResponse attachmentInfo, byte[] iv) {
        boolean should_download = false;

        // Without an IV, an attachment, a content id and an id, nothing is attempted and false is
        // returned.
        if (iv != null && attachmentInfo != null && attachmentInfo.getContentId() != null && attachmentInfo.getId() != null) {
            String imageName = attachmentInfo.getId();
            // The id becomes the file name, cut to its first 127 characters; for example, a
            // 200-character id uses characters 0 to 126.
            if (127 < imageName.length()) {
                imageName = imageName.substring(0, 127);
            }
            // A path already set on the attachment is reused; otherwise the images directory under
            // the app files directory is used, and if there is no files directory the result stays
            // false.
            if (attachmentInfo.getPath() != null) {
                should_download = CipherFileUtils.attachIfVerified(context, attachmentInfo, attachmentInfo.getPath(), imageName, iv);
            } else if (AppDirectory.hasFilesDir(context)) {
                String attachmentPath = AppDirectory.getFilesDirPath(context) + "/" + "images";

                File d = new File(attachmentPath);
                // Processing continues whatever mkdirs returns; mkdirs also returns false when the
                // directory already exists.
                if (!d.mkdirs()) Log.e("CipherFileUtils", "Directory creation failed");

                should_download = CipherFileUtils.attachIfVerified(context, attachmentInfo, attachmentPath, imageName, iv);

                if (should_download) {
                    attachmentInfo.setPath(attachmentPath);
                }
            }
        }
        return should_download;
    }
}
