/*
 * Maps a file name or MIME type to one of the app's drawable icons. iconForFileName takes the text
 * after the last dot and asks Android's MimeTypeMap for the MIME type. It then passes that type to
 * iconForMimeType, which looks it up in a static table filled once when the class loads. A value
 * that cannot be resolved at any step gets icon_document.
 */
package com.ixreto.android.uem2.application.utils;

import android.webkit.MimeTypeMap;

import com.ixreto.R;

import java.util.HashMap;
import java.util.Map;

public class FileIconResolver {

    /**
     * Keys are compared verbatim by HashMap equality, so a MIME string differing in case or
     * spacing from an entry falls back to icon_document; the map is only read after the static
     * block fills it.
     */
    private static final Map<String, Integer> mimeIcons = new HashMap<>();

    static {
        // Default
        mimeIcons.put("text/calendar", R.drawable.icon_document);

        // Word
        mimeIcons.put("application/msword", R.drawable.icon_word);
        // Several aliases of the same format map to one icon, so a type sent under any of these
        // names gets the Word icon.
        mimeIcons.put("application/vnd.ms-word", R.drawable.icon_word);
        mimeIcons.put("application/x-iwork-pages-sffpages", R.drawable.icon_word);
        mimeIcons.put("application/vnd.apple.pages", R.drawable.icon_word);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.icon_word);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", R.drawable.icon_word);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.wordprocessingml", R.drawable.icon_word);
        mimeIcons.put("application/vnd.ms-word.document.macroEnabled.12", R.drawable.icon_word);
        mimeIcons.put("application/vnd.ms-word.template.macroEnabled.12", R.drawable.icon_word);

        // PDF
        mimeIcons.put("application/pdf", R.drawable.icon_pdf);

        // TXT - RTF
        mimeIcons.put("application/rtf", R.drawable.icon_txt);
        mimeIcons.put("application/x-rtf", R.drawable.icon_txt);
        mimeIcons.put("text/richtext", R.drawable.icon_txt);
        // These OpenDocument text, project and Visio types get the Word icon, not the text icon,
        // although they sit under the TXT - RTF heading.
        mimeIcons.put("application/vnd.oasis.opendocument.text", R.drawable.icon_word);
        mimeIcons.put("application/vnd.ms-project", R.drawable.icon_word);
        mimeIcons.put("application/vnd.visio", R.drawable.icon_word);

        // Excel
        mimeIcons.put("application/excel", R.drawable.icon_excel);
        mimeIcons.put("application/vnd.ms-excel", R.drawable.icon_excel);
        mimeIcons.put("application/x-excel", R.drawable.icon_excel);
        mimeIcons.put("application/x-msexcel", R.drawable.icon_excel);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.icon_excel);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", R.drawable.icon_excel);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.spreadsheetml", R.drawable.icon_excel);
        mimeIcons.put("application/vnd.ms-excel.sheet.macroEnabled.12", R.drawable.icon_excel);
        mimeIcons.put("application/vnd.ms-excel.template.macroEnabled.12", R.drawable.icon_excel);
        mimeIcons.put("application/vnd.ms-excel.addin.macroEnabled.12", R.drawable.icon_excel);
        mimeIcons.put("application/vnd.ms-excel.sheet.binary.macroEnabled.12", R.drawable.icon_excel);
        // OpenDocument spreadsheets share the Excel icon.
        mimeIcons.put("application/vnd.oasis.opendocument.spreadsheet", R.drawable.icon_excel);

        // PowerPoint
        mimeIcons.put("application/mspowerpoint", R.drawable.icon_powerpoint);
        // Keynote types are grouped with PowerPoint and get its icon.
        mimeIcons.put("application/x-iwork-keynote-sffkey", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.apple.keynote", R.drawable.icon_powerpoint);
        mimeIcons.put("application/powerpoint", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.ms-powerpoint", R.drawable.icon_powerpoint);
        mimeIcons.put("application/x-mspowerpoint", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.presentationml.template", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.ms-powerpoint.template.macroEnabled.12", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.ms-powerpoint.addin.macroEnabled.12", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.oasis.opendocument.presentation", R.drawable.icon_powerpoint);
        mimeIcons.put("application/vnd.openxmlformats-officedocument.presentationml", R.drawable.icon_powerpoint);

        // TXT - RTF
        mimeIcons.put("text/plain", R.drawable.icon_txt);

        // HTML
        mimeIcons.put("text/html", R.drawable.icon_html);

        // Images
        mimeIcons.put("image/jpeg", R.drawable.icon_images);
        mimeIcons.put("image/png", R.drawable.icon_images);
        mimeIcons.put("image/pjpeg", R.drawable.icon_images);
        mimeIcons.put("application/png", R.drawable.icon_images);
        mimeIcons.put("application/bmp", R.drawable.icon_images);
        mimeIcons.put("application/x-windows-bmp", R.drawable.icon_images);
        mimeIcons.put("image/gif", R.drawable.icon_images);
        // Generic application/octet-stream is in the image group, so an attachment carrying only
        // this type shows the image icon.
        mimeIcons.put("application/octet-stream", R.drawable.icon_images);
        mimeIcons.put("image/tiff", R.drawable.icon_images);
        mimeIcons.put("image/x-tiff", R.drawable.icon_images);
        mimeIcons.put("image/jpg", R.drawable.icon_images);
        mimeIcons.put("image/tif", R.drawable.icon_images);
        mimeIcons.put("image/bmp", R.drawable.icon_images);
        mimeIcons.put("image/svg+xml", R.drawable.icon_images);
        mimeIcons.put("image/x-xcf", R.drawable.icon_images);
        mimeIcons.put("image/vnd.adobe.photoshop", R.drawable.icon_images);
        mimeIcons.put("application/vnd.oasis.opendocument.image", R.drawable.icon_images);

        // Movies - Audio
        mimeIcons.put("audio/mpeg3", R.drawable.icon_mp3);
        mimeIcons.put("audio/x-mpeg-3", R.drawable.icon_mp3);
        // Audio and video entries are interleaved here: audio types get icon_mp3 and video types
        // icon_movies.
        mimeIcons.put("video/mpeg", R.drawable.icon_movies);
        mimeIcons.put("audio/mpeg", R.drawable.icon_mp3);
        mimeIcons.put("application/x-troff-msvideo", R.drawable.icon_movies);
        mimeIcons.put("video/avi", R.drawable.icon_movies);
        mimeIcons.put("video/msvideo", R.drawable.icon_movies);
        mimeIcons.put("video/x-msvideo", R.drawable.icon_movies);
        mimeIcons.put("audio/wav", R.drawable.icon_mp3);
        mimeIcons.put("audio/x-wav", R.drawable.icon_mp3);
        // audio/quicktime gets the audio icon, not the movie icon.
        mimeIcons.put("audio/quicktime", R.drawable.icon_mp3);
        mimeIcons.put("video/x-sgi-movie", R.drawable.icon_movies);
        mimeIcons.put("audio/x-mpegurl", R.drawable.icon_mp3);
        mimeIcons.put("audio/mp4s-latm", R.drawable.icon_mp3);
        mimeIcons.put("video/x-m4v", R.drawable.icon_movies);
        mimeIcons.put("video/mp4", R.drawable.icon_movies);
        mimeIcons.put("video/ogg", R.drawable.icon_movies);
        mimeIcons.put("video/x-ms-wmv", R.drawable.icon_movies);
        mimeIcons.put("audio/mp4", R.drawable.icon_mp3);
        mimeIcons.put("audio/ogg", R.drawable.icon_mp3);
        mimeIcons.put("audio/vnd.wave", R.drawable.icon_mp3);

        // Zip - Rar
        mimeIcons.put("application/x-compressed", R.drawable.icon_zip);
        mimeIcons.put("application/x-zip-compressed", R.drawable.icon_zip);
        mimeIcons.put("application/zip", R.drawable.icon_zip);
        mimeIcons.put("multipart/x-zip", R.drawable.icon_zip);
        // Each key, whatever its form, matches only a MIME string identical to it.
        mimeIcons.put("application-x-rar-compressed", R.drawable.icon_zip);
        mimeIcons.put("application/rar", R.drawable.icon_zip);
        mimeIcons.put("New item", R.drawable.icon_zip);
        mimeIcons.put("application/cab", R.drawable.icon_zip);
        mimeIcons.put("application/z-gzip", R.drawable.icon_zip);
        mimeIcons.put("multipart/x-gzip", R.drawable.icon_zip);
        mimeIcons.put("application/x-gtar", R.drawable.icon_zip);
        mimeIcons.put("application/x-stuffit", R.drawable.icon_zip);
        mimeIcons.put("application/x-tar", R.drawable.icon_zip);
    }

    public static int iconForFileName(String fileName) {
        // icon_document is returned for a null name, a name with no dot, an extension MimeTypeMap
        // does not know, or a MIME type absent from the table.
        int id = R.drawable.icon_document;

        if (fileName != null) {
            String extension = extensionOf(fileName);
            if (extension != null) {
                // Example: "report.pdf" yields the extension "pdf", which MimeTypeMap resolves to
                // application/pdf, giving icon_pdf.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime != null && mime.length() > 0) {
                    id = iconForMimeType(mime);
                }
            }
        }

        return id;
    }

    private static String extensionOf(String fileName) {
        String extension = null;

        if (fileName != null) {
            // Only the last dot counts: "a.tar.gz" yields "gz", and a dot in a folder name such as
            // "v1.2/readme" yields "2/readme".
            int p = fileName.lastIndexOf(".");

            if (p != -1) {
                // A name ending in a dot yields an empty extension rather than null.
                extension = fileName.substring(p + 1);
            }
        }

        return extension;
    }

    public static int iconForMimeType(String MIMEType) {
        // A null MIME type is not a key, so it also returns icon_document; the stored Integer is
        // unboxed to an int.
        return mimeIcons.containsKey(MIMEType) ? mimeIcons.get(MIMEType) : R.drawable.icon_document;
    }
}
