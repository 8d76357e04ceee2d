package com.ixreto.keyboard;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class that contains file manipulation methods.
 */
public class FileHelper {

    /**
     * Delete files.
     *
     * @param cacheDir File cache directory.
     * @param fileName Filename.
     * @return True for deleted.
     */
    public static boolean deleteFile(String cacheDir, String fileName) {
        // Returns false when the file does not exist, as well as when deletion fails.
        File object = new File(cacheDir, fileName);
        if (object.exists())
            return object.delete();

        return false;
    }

    /**
     * Format bytes.
     *
     * @param bytes Byte count.
     * @param si    true for SI units of 1000; false for binary units of 1024.
     * @return Formatted string.
     */
    public static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " bytes";

        // Exponent of the largest unit not above the value. Binary example: 1536 gives exp 1,
        // prefix "Ki", "1.5 KiB". Values below the unit, including negatives, use plain bytes.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + (si ? "" : "i");

        // String.format uses the default locale, so the decimal separator can vary.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Reads a file in to a map containing key-val components delimited by a given delimiter char/string.
     *
     * @param filePath Path to the file.
     * @param fileName Filename.
     * @param keyDelim Key value delimiter.
     * @return Map object containing all key-value components found in the file. Empty map in case file can't be read.
     */
    public static Map<String, String> readKeyValueFile(String filePath, String fileName, String keyDelim) {

        Map<String, String> ret = new HashMap<>();
        File file = new File(filePath, fileName);
        String line;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {

            while ((line = br.readLine()) != null) {
                // The delimiter is a regex. The limit of 2 lets values contain the delimiter.
                // Lines without it are skipped, and a later duplicate key overwrites an earlier
                // one.
                String[] keyVal = line.split(keyDelim, 2);
                if (keyVal.length >= 2) {
                    ret.put(keyVal[0], keyVal[1]);
                }
            }
        } catch (IOException e) {
            // An error while reading keeps the entries read so far. A file that cannot be opened
            // gives an empty map.
            Log.e("FileHelper", "IO Exception: " + e.getMessage());
        }
        return ret;
    }
}
