/*
 * Builds the legacy password string as the Base64 form of the key manager's files-key text, or
 * null if reading it throws. openLegacyKey calls readKey first with 32 and, only when that gives
 * null, again with 24. Every failure is logged under a fixed tag and swallowed, so callers see
 * only null.
 */
package com.ixreto.db.cipher;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.ixreto.android.uem2.application.utils.DatabaseKeyManager;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import net.sqlcipher.database.SQLiteException;

public class LegacyKeyReader {

    private static final String tag = "ANDROID_M_d_6";

    /**
     * Taken once from LogManager when the class loads, rather than supplied by the caller as in
     * DatabaseOpener.
     */
    private static Logger logger = LogManager.getLogger();

    /**
     * Returns the first non-null key string, or null when both reads throw; it only reads the key
     * and never opens a database.
     */
    public static String openLegacyKey(Context context) {
        // fallback to using old original key at various length
        String oldKey = readDefaultKey(context);
        if (oldKey != null) {
            logger.debug("database opened with Base64 old encryption", LegacyKeyReader.tag);
        } else {
            oldKey = readKey(context, 24);
            if (oldKey != null) {
                logger.debug("database opened with Base64 old encryption with medium key length", LegacyKeyReader.tag);
            }
        }
        return oldKey;
    }

    private static String readDefaultKey(Context context) {
        return readKey(context, 32);
    }

    // keyLength is not used when reading the key
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static String readKey(Context context, int keyLength) {
        String oldKey = null;
        try {
            // The legacy key is the Base64 form of the files key's text.
            oldKey = Base64.encodeToString(
                    DatabaseKeyManager.getInstance(context).getFilesKey().getText().getBytes(), Base64.DEFAULT);
        } catch (SQLiteException e) {
            logger.error("Exception in getting base 64 old key: " + e.getMessage(), LegacyKeyReader.tag);
        } catch (IllegalStateException e) {
            logger.error("Exception in getting base 64 old key: " + e.getMessage(), LegacyKeyReader.tag);
        } catch (UnsatisfiedLinkError e) {
            logger.error("Exception in getting base 64 old key: " + e.getMessage(), LegacyKeyReader.tag);
        } catch (Throwable e) {
            logger.error("Exception in getting base 64 old key: " + e.getMessage(), LegacyKeyReader.tag);
        }
        return oldKey;
    }


}
