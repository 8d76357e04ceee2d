/*
 * Reads metadata about a Uri and formats it for attachment display: its name, byte size, MIME
 * type, an icon resource chosen from a MIME string, and a size label. Each lookup asks the
 * ContentResolver first. It then falls back to the Uri itself or a file descriptor, so callers get
 * a best-effort value. The methods share no mutable state beyond the unit constants that
 * formatSize divides by, so they can be called in any order.
 */
package com.ixreto.attachment

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.ixreto.R
import java.io.FileNotFoundException

object AttachmentHelper {

    private val defaultCount = 1
    private val maxCount = 2
    private val chipsKey = "inputChips"

    /**
     * Binary unit sizes of 1024, 1048576 and 1073741824 bytes all fit in Int, and formatSize
     * compares a Long against them.
     */
    private var kilobyte = 1024
    private var megabyte = kilobyte * 1024
    private var gigabyte = megabyte * 1024

    /**
     * For content Uris this returns the DISPLAY_NAME column of the first query row. For other
     * schemes, an empty cursor or a caught NullPointerException (such as a null cursor), it falls
     * back to the last path segment, which throws if the Uri has none.
     */
    fun getDisplayName(aUri: Uri, aContentResolver: ContentResolver): String {
        var fileName: String? = null

        try {
            if (aUri.scheme == "content") { //$NON-NLS-1$
                aContentResolver.query(aUri, null, null, null, null).use {
                    if (it!!.moveToFirst())
                        fileName = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        } catch (e: NullPointerException) {
            print("Could not get info from contentResolver")
        }

        if (fileName != null) {
            return fileName!!
        }

        return aUri.lastPathSegment!!
    }

    /**
     * Prefers the SIZE column from the resolver query; when that leaves size null, it opens a read
     * descriptor and uses its statSize. Returns null only when both paths fail, e.g. when a
     * missing file raises FileNotFoundException.
     */
    fun getSize(aUri: Uri, aContentResolver: ContentResolver): Long? {
        var size: Long? = null

        try {
            if (aUri.scheme == "content") { //$NON-NLS-1$
                aContentResolver.query(aUri, null, null, null, null).use {
                    if (it!!.moveToFirst()) {
                        size = it.getLong(it.getColumnIndex(OpenableColumns.SIZE))
                    }
                }
            }
        } catch (e: NullPointerException) {
            print("Could not get info from contentResolver")
        }

        if (size == null) {
            // Fall back to the size reported by the file descriptor
            try {
                val parcelFileDescriptor = aContentResolver.openFileDescriptor(aUri, "r")
                size = parcelFileDescriptor!!.statSize
            } catch (e: FileNotFoundException) {
            }
        }
        return size
    }

    /**
     * In some cases getType() in contentResolver can not determine type, even though we can figure it out from the lastPathSegment of the file
     */
    fun getMimeType(aUri: Uri, aContentResolver: ContentResolver): String? {
        var fileType = aContentResolver.getType(aUri)

        // The extension fallback is case-sensitive and yields only a top-level type with an empty
        // subtype: "clip.mp4" gives "video/", while "photo.JPG" stays null.
        if (fileType == null) {
            val fileName = aUri.lastPathSegment
            if (fileName != null && fileName.contains(".")) {
                val extension: String? = fileName.substring(fileName.lastIndexOf("."))
                when (extension) {
                    ".avi" -> fileType = "video/"
                    ".wmv" -> fileType = "video/"
                    ".mp4" -> fileType = "video/"
                    ".mkv" -> fileType = "video/"
                }
                when (extension) {
                    ".jpg" -> fileType = "image/"
                    ".png" -> fileType = "image/"
                    ".jpeg" -> fileType = "image/"
                    ".gif" -> fileType = "image/"
                }
                when (extension) {
                    ".aac" -> fileType = "audio/"
                    ".wav" -> fileType = "audio/"
                    ".mp3" -> fileType = "audio/"
                    ".ogg" -> fileType = "audio/"
                }
            }
        }

        return fileType
    }

    fun getIconResource(mime: String): Int {
        // Only the first two slash-separated parts are read, and the checks run in order, so
        // "image/pdf" gets the photo icon, "application/pdf" the PDF icon and "application/zip"
        // the generic attachment icon.
        if (mime.contains("/")) {
            val splits: List<String> = mime.split("/")
            val typeString: String = splits[0]
            val typeFormat: String = splits[1]

            if (typeString == "image") return R.drawable.ic_photo_icon_24dp
            if (typeString == "video") return R.drawable.ic_movie_black_24dp

            if (typeString == "audio") return R.drawable.ic_audiotrack_24dp

            if (typeFormat == "pdf") return R.drawable.ic_pdf_icon_24dp

            if (typeString == "text" || typeFormat == "msword") return R.drawable.ic_document_24dp

            return R.drawable.ic_attach_icon_24dp

        } else {
            return R.drawable.ic_attach_icon_24dp
        }
    }

    /**
     * Try to open the uri to see if you can access what it points to
     */
    fun canOpen(aUri: Uri, aContext: Context): Boolean {
        try {
            // The stream is opened and closed at once only to probe access. Any exception, such as
            // a security or missing-file error, is logged and reported as false, while a null
            // stream counts as openable.
            aContext.contentResolver.openInputStream(aUri)?.close()
        } catch (e: Exception) {
            Log.d("TAG", "Exception $e")
            return false
        }

        return true
    }

    /**
     * In(byte):                  Out (postfix based on length):
     * [0 - 1024):                B
     * [1024 - 1048576):          KB
     * [1048576 - 1073741824):    MB
     * [1073741824 - x):          GB
     */
    fun formatSize(size: Long): String {
        // Uses integer division, so the value is truncated: 1536 gives "1KB" and 1073741823 gives
        // "1023MB".
        return if (size < kilobyte) {
            "$size" + "B"
        } else if (size < megabyte) {
            "${size / kilobyte}" + "KB"
        } else if (size < gigabyte) {
            "${size / megabyte}" + "MB"
        } else {
            "${size / gigabyte}" + "GB"
        }
    }
}
