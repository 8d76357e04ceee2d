/*
 * Computes and checks MD5 and SHA-256 digests of files or streams, removes listed characters from
 * file names, and decides whether an attachment file on disk is accepted and which directory path
 * is recorded for it. Each path-based helper opens a stream and hands it to a calculate or check
 * method. The plain-path helpers try a plain file first and then AppFileInputStream, while the
 * secure variants use AppFileInputStream alone. The calculate or check method wraps the stream in
 * a DigestInputStream, drains it through readDigest and renders the result with toHex. All digest
 * reads share one static buffer inside readDigest, which is static synchronized on the class, so
 * only one read runs at a time. Any stream handed to these methods is closed by them on every
 * path, so callers must not reuse it.
 */
package com.ixreto.android.uem2.application.utils;

import android.content.Context;
import android.util.Log;

import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.storage2.AppDirectory;
import com.ixreto.storage2.AppFileInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public abstract class AttachmentFileWriter {

    private static final String logTag = "ANDROID_m_x";
    private static Logger logger = LogManager.getLogger();

    /**
     * Must stay in ascending order, because stripUnsafeChars looks codes up with
     * Arrays.binarySearch, whose result is undefined on an unsorted array.
     */
    private static final int unsafeFileNameChars[] = new int[]{  //sorted list of chars that are unsafe in a filename
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 34, 42, 47, 58, 60, 62, 63, 92, 124
    };

    /**
     * Returns the lowercase hex MD5 of everything left in input. It returns an empty string when
     * input is null, the algorithm is unavailable or reading fails, because toHex turns a null
     * digest into "".
     */
    protected static synchronized String calculateMd5(InputStream input) {
        byte[] digest = null;
        if (input != null) {
            try {
                MessageDigest digester = MessageDigest.getInstance("MD5");
                digester.reset();
                digest = readDigest(new DigestInputStream(input, digester));

            } catch (NoSuchAlgorithmException e) {
                logger.errorWithThrowable("Exception while getting Digest", logTag + " - calculateMD5", e);
            } finally {
                try {
                    // Reached also when getInstance failed and readDigest never ran, so input is
                    // closed on that path too.
                    input.close();
                } catch (IOException e) {
                    logger.error("Exception closing input stream: " + e.getMessage(), logTag);
                }
            }
        }
        return toHex(digest);
    }

    /**
     * Returns null only for a null path. A path that cannot be opened gives calculateMd5's
     * empty-string result rather than null, because openFileStream then returns null.
     */
    public static String calculateMd5ForPath(String path) {
        InputStream inputFileStream = null;
        String retVal = null;
        if (path != null) {
            inputFileStream = openFileStream(path);
            retVal = calculateMd5(inputFileStream);
        }
        return retVal;
    }

    /**
     * Same as calculateMd5ForPath, but opens only through AppFileInputStream, with no plain-file
     * attempt.
     */
    public static String calculateMd5ForSecurePath(String path) {
        InputStream inputFileStream = null;
        String retVal = null;
        if (path != null) {
            inputFileStream = openSecureStream(path);
            retVal = calculateMd5(inputFileStream);
        }
        return retVal;
    }

    /**
     * Mirror of calculateMd5 using SHA-256. A successful result is 64 hex characters: 32 bytes at
     * two digits each.
     */
    protected static synchronized String calculateSha256(InputStream input) {
        byte[] digest = null;

        if (input != null) {
            try {
                MessageDigest digester = MessageDigest.getInstance("SHA-256");
                digester.reset();
                digest = readDigest(new DigestInputStream(input, digester));

            } catch (NoSuchAlgorithmException e) {
                logger.errorWithThrowable("Exception while getting Digest", logTag + " - calculateSHA256", e);
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Exception closing input stream: " + e.getMessage(), logTag);
                }
            }
        }
        return toHex(digest);
    }

    public static synchronized String calculateSha256ForPath(String path) {
        InputStream inputFileStream = null;
        String retVal = null;

        if (path != null) {
            inputFileStream = openFileStream(path);
            retVal = calculateSha256(inputFileStream);
        }
        return retVal;
    }

    public static synchronized String calculateSha256ForSecurePath(String path) {
        InputStream inputGOODStream = null;
        String retVal = null;
        if (path != null) {
            inputGOODStream = openSecureStream(path);
            retVal = calculateSha256(inputGOODStream);
        }
        return retVal;
    }


    /**
     * True only when digest is non-empty, input is non-null and the computed hex equals digest
     * ignoring case, so an uppercase expected value still matches. A failed computation yields "",
     * which never equals the non-empty digest, so it returns false.
     */
    public static synchronized boolean checkMd5(String digest, InputStream input) {
        boolean retVal = false;
        if (digest != null && digest.length() > 0 && input != null) {
            String calcDigest = calculateMd5(input);
            if (calcDigest != null) {
                logger.info("Calculated digest: " + calcDigest, logTag + " - checkMD5");
                logger.info("Provided digest: " + digest, logTag + " - checkMD5");
                retVal = calcDigest.equalsIgnoreCase(digest);
            }
        } else {
            // The stream is closed even when the digest argument is rejected, so callers can rely
            // on it being closed either way.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error in closing stream: " + e.getMessage(), logTag);
                }
            }
        }
        return retVal;
    }

    /**
     * Opens through openFileStream, so the file may come from either the plain or the
     * AppFileInputStream route. A null path returns false without looking at digest.
     */
    public static synchronized boolean checkMd5ForPath(String digest, String path) {
        InputStream inputFileStream = null;
        boolean retVal = false;
        if (path != null) {
            inputFileStream = openFileStream(path);
            retVal = checkMd5(digest, inputFileStream);
        }
        return retVal;
    }

    /**
     * Same rules as checkMd5, compared against the SHA-256 hex instead.
     */
    public static synchronized boolean checkSha256(String digest, InputStream input) {
        boolean retVal = false;
        if (digest != null && digest.length() > 0 && input != null) {
            String calcDigest = calculateSha256(input);
            if (calcDigest != null) {
                logger.info("Calculated digest: " + calcDigest, logTag + " - checkSHA256");
                logger.info("Provided digest: " + digest, logTag + " - checkSHA256");
                retVal = calcDigest.equalsIgnoreCase(digest);
            }
        } else {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error in closing stream: " + e.getMessage(), logTag);
                }
            }
        }
        return retVal;
    }

    public static synchronized boolean checkSha256ForPath(String digest, String path) {
        InputStream  inputFileStream = null;
        boolean retVal = false;
        if (path != null) {
            inputFileStream = openFileStream(path);
            retVal = checkSha256(digest, inputFileStream);
        }
        return retVal;
    }

    /**
     * Emits two lowercase hex digits per byte, in byte order. A null array gives an empty string.
     */
    private synchronized static String toHex(byte bytes[]) {
        StringBuffer buffer = new StringBuffer();
        if(bytes != null) {
            for (byte theByte : bytes) {
                // mask to unsigned and force two hex digits
                int withSignMaskEval = ((theByte & 0xff) | 256);
                // Example: byte -1 gives 0xff | 256 = 0x1ff, hex "1ff", and substring(1, 3) keeps
                // "ff". Byte 5 gives "105" and keeps "05", so leading zeros survive.
                String withSignMask = Integer.toHexString(withSignMaskEval);
                String hexSegment = withSignMask.substring(1, 3);
                buffer.append(hexSegment);
            }
        }
        return buffer.toString();
    }

    /**
     * Scratch space for readDigest only. Its contents are never used, only the digest updates made
     * while filling it, and readDigest's class-level lock stops two reads from filling it at once.
     */
    private static byte[] buffer = new byte[8192];

    /**
     * Drains the stream so the DigestInputStream's digest sees every byte, then returns the
     * digest, or null on an IOException. Closing the DigestInputStream also closes the stream it
     * wraps.
     */
    private synchronized static byte[] readDigest(DigestInputStream input) {

        byte[] digest = null;
        if (input != null) {

            try {
                while (input.read(buffer) != -1) {
                    //do nothing.  buffer just forces the whole stream to be read in
                }
                digest = input.getMessageDigest().digest();
            } catch (IOException e) {
                logger.error("Unable to process file for digest", e.getMessage());
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.errorWithThrowable("Exception on closing digest input stream", logTag + " - getDigest", e);
                }
            }
        }
        return digest;
    }


    /**
     * Opens path as a plain file first and falls back to openSecureStream when that file is not
     * found. Returns null for a null or empty path, or when both attempts fail.
     */
    protected static synchronized InputStream openFileStream(String path) {
        InputStream retVal = null;
        if (path != null && path.length() > 0) {
            try {
                retVal = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                logger.errorWithSource("Exception while getting FileInputStream. Checking with GOOD file system", logTag + " - calculateSHA256", e.getMessage());
                retVal = openSecureStream(path);
                if (retVal == null) {
                    logger.error("Not even GOOD Secured file system.", logTag);
                }
            }
        }
        return retVal;
    }

    /**
     * Returns null for a null or empty path, or when AppFileInputStream reports the file missing.
     */
    public static synchronized InputStream openSecureStream(String path) {
        InputStream retVal = null;
        if (path != null && path.length() > 0) {
            try {
                retVal = new AppFileInputStream(path);
            } catch (FileNotFoundException e) {
                logger.errorWithThrowable("Exception while getting FileInputStream", logTag + " - calculateSHA256", e);
            }
        }
        return retVal;
    }


    /**
     * Keeps each char whose code is absent from unsafeFileNameChars and preserves their order.
     * binarySearch gives a negative result for absent codes, and a code found in the table is
     * dropped. A null filename throws NullPointerException at filename.length(), and a name made
     * only of listed chars returns "".
     */
    public static synchronized String stripUnsafeChars(String filename) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);
            if (Arrays.binarySearch(unsafeFileNameChars, (int) c) < 0) {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Needs a non-null content ID and attachment ID; with no path, the default images directory is
     * used. The attachment ID, cut to at most 127 characters, names the file inside the path; a
     * 200-character ID keeps its first 127.
     */
    public static synchronized boolean cacheAttachment(Context context, AttachmentResponse aResp) {
        boolean success = false;
        // A missing response, content ID or ID leaves success false without touching the file
        // system.
        if (aResp != null && aResp.getContentId() != null && aResp.getId() != null) {

            // limit the length of the id used as file name
            String attachID = aResp.getId();
            if (127 < attachID.length()) {
                attachID = attachID.substring(0, 127);
            }

            // An existing path is verified in place and never replaced by the images directory,
            // even when verification fails. With no path and no files directory, false is returned
            // without any check.
            if (aResp.getPath() != null) {
                success = verifyAttachment(aResp, aResp.getPath(), attachID);
            } else {
                // Stage attachments on disk space if a 'disk' is available.
                if(AppDirectory.hasFilesDir(context)) {
                    final String NOICON = "FileUtils";
                    final String IMAGES_DIR_NAME = "/images";
                    String path = AppDirectory.getFilesDirPath(context) + IMAGES_DIR_NAME;
                    AppDirectory dir = new AppDirectory(path);
                    // A false result from mkdirs is only logged, and verification still runs
                    // against the same path.
                    if (!dir.mkdirs()) {
                        Log.e(NOICON, "Directory creation failed");
                    }
                    success = verifyAttachment(aResp, path, attachID);
                    if (success) {
                        aResp.setPath(path);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Accepts when the file at path + "/" + rand matches the MD5, else when it matches the
     * SHA-256, else when neither hash is present at all. On acceptance the response's path is set
     * to path. Each stream is opened only if its check is reached, and checkMd5 or checkSha256
     * closes it. Example: a present MD5 that mismatches falls through to a present SHA-256, which
     * alone then decides. A present but empty MD5 with no SHA-256 fails.
     */
    public static synchronized boolean verifyAttachment(AttachmentResponse aResp, String path, String rand) {
        boolean success = false;
        if ((aResp.hasMd5()) && aResp.getMd5().length() > 0
                && checkMd5(aResp.getMd5(), openSecureStream(path + "/" + rand))) {
            aResp.setPath(path);
            success = true;
        } else if ((aResp.hasSHA256()) && aResp.getSHA256().length() > 0
                && checkSha256(aResp.getSHA256(), openSecureStream(path + "/" + rand))) {
            aResp.setPath(path);
            success = true;
        } else if (!aResp.hasMd5() && !aResp.hasSHA256()) {
            aResp.setPath(path);
            success = true;
        }
        return success;
    }

}
