/*
 * Opens an SQLCipher database by trying a fixed series of passwords until getWritableDatabase
 * succeeds. The order is a key from the keystore manager, then the Base64 form of the key
 * manager's text at lengths 32, 24 and 16, then a password derived from the caller's key, then the
 * raw key text at 32, 24 and 16. Each attempt catches any Throwable, logs it, appends it to a list
 * shared by the whole run and returns null, so the next attempt runs. openDatabase stores the
 * logger and tag in static fields that every helper reads, so the helpers depend on it having been
 * called first.
 */
package com.ixreto.db.cipher;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.android.uem2.application.utils.DatabaseKeyManager;
import com.ixreto.logging.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseOpener {

    /**
     * Assigned on every openDatabase call and read directly by each helper, so the most recent
     * caller's logger and tag are the ones used.
     */
    private static Logger logger = null;
    private static String logTag = null;


    /**
     * Asks the key manager to derive a char[] password from newDatabaseKey and opens the database
     * with it. The chars are masked once getWritableDatabase returns. Any failure is logged with
     * its full toString, added to exceptions, and leaves the result null.
     */
    private static SQLiteDatabase openWithSecureKey(Context context, SQLiteOpenHelper sqLiteOpenHelper, String newDatabaseKey, List<Throwable> exceptions) {
        SQLiteDatabase result = null;
        try {

            DatabaseKeyManager manager = DatabaseKeyManager.getInstance(context);
            char[] passCode = manager.deriveDatabasePassword(newDatabaseKey);
            result = sqLiteOpenHelper.getWritableDatabase(passCode);
            manager.maskChars(passCode);


        } catch (NoSuchAlgorithmException e) {
            logger.error("Not able to retrieve or create database key: " + e, logTag);
            exceptions.add(e);
        } catch (InvalidKeyException e) {
            logger.error("Not able to retrieve or create database key: " + e, logTag);
            exceptions.add(e);
        } catch (SignatureException e) {
            logger.error("Not able to retrieve or create database key: " + e, logTag);
            exceptions.add(e);
        } catch (InvalidAlgorithmParameterException e) {
            logger.error("Not able to retrieve or create database key: " + e, logTag);
            exceptions.add(e);
        } catch (UnrecoverableEntryException e) {
            logger.error("Not able to retrieve or create database key: " + e, logTag);
            exceptions.add(e);
        } catch (KeyStoreException e) {
            logger.error("Not able to retrieve or create database key: " + e, logTag);
            exceptions.add(e);
        } catch (NoSuchProviderException e) {
            logger.error("Not able to retrieve or create database key: " + e, logTag);
            exceptions.add(e);
        } catch (SQLiteException e) {
            logger.error("Not able to retrieve or create database key: " + e, logTag);
            exceptions.add(e);
        } catch (IllegalStateException e) {
            logger.error("Not able to retrieve or create database key: " + e, logTag);
            exceptions.add(e);
        } catch (UnsatisfiedLinkError e) {
            // Errors from here on are logged by getMessage rather than by the full toString used
            // for the checked exceptions above.
            logger.error("Not able to retrieve or create database key: " + e.getMessage(), logTag);
            exceptions.add(e);
        } catch (Throwable e) {
            logger.error("Not able to retrieve or create database key: " + e.getMessage(), logTag);
            exceptions.add(e);
        }
        return result;
    }

    /**
     * Opens with the Base64 encoding of the key manager's text for keyLength, using flag 0
     * (Base64.DEFAULT). The encoded string, not the raw text, is the SQLCipher password. Failures
     * are logged, added to exceptions, and give null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static SQLiteDatabase openWithBase64Key(Context context, SQLiteOpenHelper sqLiteOpenHelper, int keyLength, List<Throwable> exceptions) {
        SQLiteDatabase result = null;
        try {
            DatabaseKeyManager manager = DatabaseKeyManager.getInstance(context);
            // Between the three Base64 attempts in openDatabase, only the text returned by
            // getTextAt for 32, 24 or 16 changes.
            result = sqLiteOpenHelper.getWritableDatabase(Base64.encodeToString(manager.getKey().getTextAt(keyLength).getBytes(), 0));
        } catch (SQLiteException e) {
            logger.error("Exception in getting base 64 old key: " + e.getMessage(), logTag);
            exceptions.add(e);
        } catch (IllegalStateException e) {
            logger.error("Exception in getting base 64 old key: " + e.getMessage(), logTag);
            exceptions.add(e);
        } catch (UnsatisfiedLinkError e) {
            logger.error("Exception in getting base 64 old key: " + e.getMessage(), logTag);
            exceptions.add(e);
        } catch (Throwable e) {
            logger.error("Exception in getting base 64 old key: " + e.getMessage(), logTag);
            exceptions.add(e);
        }
        return result;
    }

    /**
     * Fixes the Base64 attempt at length 32, the first Base64 length that openDatabase tries.
     */
    private static SQLiteDatabase openWithDefaultBase64Key(Context context, SQLiteOpenHelper sqLiteOpenHelper, List<Throwable> exceptions) {
        return openWithBase64Key(context, sqLiteOpenHelper, 32, exceptions);
    }


    /**
     * Passes the key manager's text for keyLength straight to getWritableDatabase with no Base64
     * step. openDatabase uses it as the last group of attempts, at 32, 24 and then 16.
     */
    private static SQLiteDatabase openWithLegacyKey(Context context, SQLiteOpenHelper sqLiteOpenHelper, int keyLength, List<Throwable> exceptions) {
        SQLiteDatabase result = null;
        try {
            DatabaseKeyManager manager = DatabaseKeyManager.getInstance(context);
            result = sqLiteOpenHelper.getWritableDatabase(manager.getKey().getTextAt(keyLength));
        } catch (SQLiteException e) {
            logger.error("Exception in getting old key: " + e.getMessage(), logTag);
            exceptions.add(e);
        } catch (IllegalStateException e) {
            logger.error("Exception in getting old key: " + e.getMessage(), logTag);
            exceptions.add(e);
        } catch (UnsatisfiedLinkError e) {
            logger.error("Exception in getting old key: " + e.getMessage(), logTag);
            exceptions.add(e);
        } catch (Throwable e) {
            logger.error("Exception in getting old key: " + e.getMessage(), logTag);
            exceptions.add(e);
        }
        return result;
    }

    private static SQLiteDatabase openWithDefaultLegacyKey(Context context, SQLiteOpenHelper sqLiteOpenHelper, List<Throwable> exceptions) {
        return openWithLegacyKey(context, sqLiteOpenHelper, 32, exceptions);
    }

    /**
     * Fetches the database key from the keystore manager as chars and opens with the Base64 (flag
     * 0) form of those chars turned into a string. The char array is wiped once the open returns.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static SQLiteDatabase openWithSecuredKey(Context context, SQLiteOpenHelper sqLiteOpenHelper, List<Throwable> exceptions){
        SQLiteDatabase result = null;
        try {
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(context);
            char[] dbPwArray = keyStoreManager.getDatabaseKey();
            // A null key skips the open and adds nothing to exceptions, so this attempt quietly
            // yields null and openDatabase falls through to the Base64 keys.
            if (dbPwArray != null) {
                result = sqLiteOpenHelper.getWritableDatabase(Base64.encodeToString(String.valueOf(dbPwArray).getBytes(), 0));
                keyStoreManager.wipe(dbPwArray);
            }
        } catch (SQLiteException e) {
            exceptions.add(e);
            logger.error("Exception in getting secured key: " + e.getMessage(), logTag);
        } catch (IllegalStateException e) {
            logger.error("Exception in getting secured key: " + e.getMessage(), logTag);
            exceptions.add(e);
        } catch (UnsatisfiedLinkError e) {
            logger.error("Exception in getting secured key: " + e.getMessage(), logTag);
            exceptions.add(e);
        } catch (Throwable e) {
            logger.error("Exception in getting secured key: " + e.getMessage(), logTag);
            exceptions.add(e);
        }
        return result;
    }

    /**
     * Tries each known database key in turn and returns the first database that opens.
     * @param context
     * @param sqLiteOpenHelper
     * @param newDatabaseKey input for the secure key
     * @param logger
     * @param logTag
     * @return the opened database, or null if no key opened it
     */
    public static SQLiteDatabase openDatabase(Context context, SQLiteOpenHelper sqLiteOpenHelper, String newDatabaseKey, Logger logger, String logTag) {
        // Must be set before any helper runs, because the helpers log through these static fields
        // rather than through parameters.
        DatabaseOpener.logger = logger;
        DatabaseOpener.logTag = logTag;
        // One list is passed through every attempt, so each failure adds its own entry; when all
        // eight attempts fail, it holds one entry for each attempt that threw.
        List<Throwable> exceptions = new ArrayList<Throwable>();

        // The first attempt that returns non-null wins and no later scheme is tried. A database
        // that opens under an earlier scheme is therefore never tried with a later password.
        SQLiteDatabase result = openWithSecuredKey(context, sqLiteOpenHelper, exceptions);
        if (result != null) {
            logger.debug("database opened with new secured encryption", logTag);
        } else {
            // fallback to using base64 original key at various length
            result = openWithDefaultBase64Key(context, sqLiteOpenHelper, exceptions);
            if (result != null) {
                logger.debug("database opened with Base64 old encryption", logTag);
            } else {
                // Same Base64 scheme with the text for length 24, then for length 16 below.
                result = openWithBase64Key(context, sqLiteOpenHelper, 24, exceptions);
                if (result != null) {
                    logger.debug("database opened with Base64 old encryption with medium key length", logTag);
                } else {
                    result = openWithBase64Key(context, sqLiteOpenHelper, 16, exceptions);
                    if (result != null) {
                        logger.debug("database opened with Base64 old encryption with short key length", logTag);
                    } else {
                        // fallback to using new secure key
                        result = openWithSecureKey(context, sqLiteOpenHelper, newDatabaseKey, exceptions);
                        if (result != null) {
                            logger.debug("database opened with secure but bad encryption", logTag);
                        } else {
                            // fallback to using old original key at various length
                            result = openWithDefaultLegacyKey(context, sqLiteOpenHelper, exceptions);
                            if (result != null) {
                                logger.debug("database opened with old encryption", logTag);
                            } else {
                                result = openWithLegacyKey(context, sqLiteOpenHelper, 24, exceptions);
                                if (result != null) {
                                    logger.debug("database opened with old encryption with medium key length", logTag);
                                } else {
                                    result = openWithLegacyKey(context, sqLiteOpenHelper, 16, exceptions);
                                    if (result != null) {
                                        logger.debug("database opened with old encryption with short key length", logTag);
                                    } else {
                                        // Every scheme failed; result is still null and is
                                        // returned as null.
                                        logger.error("unable to open database", logTag);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
