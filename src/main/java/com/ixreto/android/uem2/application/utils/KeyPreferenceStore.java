package com.ixreto.android.uem2.application.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.ixreto.secure.text.EncryptedText;
import com.ixreto.secure.text.ProtectedText;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

/**
 * Persists two independent keys, a main key and a files key, in the KEY_PREFERENCE preferences.
 * Each is created the first time it is requested.
 */
public class KeyPreferenceStore {
    private final static String LOG_TAG = "ANDROID_m_z";
    private static Logger logger = LogManager.getLogger();

    private Context context = null;


    KeyPreferenceStore(Context _context) {
        context = _context;
    }


    //generates a key using AES
    private ProtectedText generateKey() {
        ProtectedText key = null;

        /*
         * WE SHOULDNOT NEED TO GENERATE A KEY FOR OBSOLETE ENCRYPTION
         */
        logger.debug("WE SHOULD NOT NEED TO GENERATE A KEY FOR OBSOLETE ENCRYPTION", LOG_TAG);

        //get KeyGenerator instance
        try {
            //secure random used to generate key
            SecureRandom secureRandom = new SecureRandom();

            //get KeyGenerator instance
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256, secureRandom);

            //generate secret key from generator
            SecretKey secretKey = keyGen.generateKey();

            //obtain temp key as base64/raw text
            key = new EncryptedText(Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            logger.debug("Dammit, apparently this device doesn't support KeyGenerator", LOG_TAG);
        }

        //if we could not create a real key create a UUID
        if (key == null) {
            key = new EncryptedText(UUID.randomUUID().toString());
        }

        return key;
    }


    //generate new key
    private ProtectedText createAndStoreKey() {
        ProtectedText key = generateKey();

        SharedPreferences storage = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        //put the base64 encoded key into user preferences
        editor.putString("KEY_NAME", Base64.encodeToString(key.getDisplayText().getBytes(), Base64.DEFAULT));
        editor.commit();

        return key;
    }


    //generate new files key
    private ProtectedText createAndStoreFilesKey() {
        ProtectedText filesKey = generateKey();

        SharedPreferences storage = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        //put the base64 encoded filesKey into user preferences
        editor.putString("KEY_NAME_FILES", Base64.encodeToString(filesKey.getDisplayText().getBytes(), Base64.DEFAULT));
        editor.commit();

        return filesKey;
    }


    /*
     * Checks for existing key.  If one exists it returns it.  If no key exists it
     * creates a new one and stores it.
     */
    public ProtectedText getKey() {
        ProtectedText key = null;

        SharedPreferences storage = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);

        //load from Shared Preferences
        String storedValue = storage.getString("KEY_NAME", null);
        if (storedValue != null) {
            key = new EncryptedText(new String(Base64.decode(storedValue, Base64.DEFAULT)), true);
        } else {

            //no Shared Preference, generate new
            key = createAndStoreKey();
        }

        return key;
    }


    /**
     * Works the same way as getKey, but uses KEY_NAME_FILES. The two keys come from separate
     * generateKey calls, so they differ.
     */
    public ProtectedText getFilesKey() {
        ProtectedText filesKey = null;

        SharedPreferences storage = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);

        //load from Shared Preferences
        String storedValue = storage.getString("KEY_NAME_FILES", null);
        if (storedValue != null) {
            filesKey = new EncryptedText(new String(Base64.decode(storedValue, Base64.DEFAULT)), true);
        } else {

            //no Shared Preference, generate new
            filesKey = createAndStoreFilesKey();
        }

        return filesKey;
    }

}
