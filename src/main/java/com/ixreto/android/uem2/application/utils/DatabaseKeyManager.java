/*
 * Derives a stable database passphrase by signing a stored random value with an RSA key kept in
 * the Android KeyStore, and hands out keys held by KeyPreferenceStore. getInstance creates one
 * shared instance, and its constructor opens the KeyStore. deriveDatabasePassword finds or creates
 * the key pair under a fixed alias, then finds or creates the random value in private
 * SharedPreferences. It signs that value and cuts the Base64 signature to a char array, which
 * maskChars can overwrite once the caller is done with it.
 */
package com.ixreto.android.uem2.application.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import com.ixreto.secure.text.ProtectedText;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.account.database.crypto.LocaleHelper;

public class DatabaseKeyManager {
    private final static String LOG_TAG = "ANDROID_m_y";
    private static Logger logger = LogManager.getLogger();
    /**
     * Pattern that maskChars repeats across a passphrase to overwrite it.
     */
    public static final char[] FILL_CHARS = {'D', 'E', 'A', 'D'};

    private SecureRandom random = new SecureRandom();
    /**
     * Stays null if KeyStore.getInstance fails in the constructor, and deriveDatabasePassword then
     * returns null.
     */
    private KeyStore keyStore;
    private KeyPreferenceStore storage;
    private Context context;

    private static DatabaseKeyManager instance = null;


    /**
     * Errors while opening the KeyStore are logged, not thrown, so construction completes even
     * when the key store is unusable.
     */
    private DatabaseKeyManager(Context context) {
        storage = new KeyPreferenceStore(context);

        this.context = context;

        //get instance of AndroidKeyStore container
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore takes no stream or password, and entries can only be read after this
            // load call.
            keyStore.load(null);
        } catch (CertificateException e) {
            logger.errorWithThrowable("Android KeyStore not initialized", LOG_TAG, e);
        } catch (NoSuchAlgorithmException e) {
            logger.errorWithThrowable("Android KeyStore not initialized", LOG_TAG, e);
        } catch (KeyStoreException e) {
            logger.errorWithThrowable("Android KeyStore not initialized", LOG_TAG, e);
        } catch (IOException e) {
            logger.errorWithThrowable("Android KeyStore not initialized", LOG_TAG, e);
        } catch (Throwable throwable) {
            logger.errorWithThrowable("Android KeyStore not initialized", LOG_TAG, throwable);
        }
    }


    /**
     * The Context from the first call is kept for the life of the instance; contexts passed on
     * later calls are ignored.
     */
    public synchronized static DatabaseKeyManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseKeyManager(context);
        }
        return instance;
    }


    /**
     * Generates an RSA key pair inside AndroidKeyStore under keyAlias, with a self-signed
     * certificate whose subject is CN=keyAlias, valid from now for 100 years.
     */
    private synchronized KeyPair createKeyPair(String keyAlias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPair keyPair = null;

        /*
         * Force language to ENGLISH and store current selection to be reselected later
         */
        Locale previousLocale = Locale.getDefault();
        LocaleHelper.setLocale(Locale.ENGLISH, context);

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 100);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setSubject(new X500Principal("CN=" + keyAlias))
                .setSerialNumber(BigInteger.valueOf(1345))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpg.initialize(spec);
        keyPair = kpg.generateKeyPair();

        /*
         * Force the language back to what it was before requesting the key.
         */
        LocaleHelper.setLocale(previousLocale, context);

        return keyPair;
    }


    /**
     * Overwrites the array in place by cycling FILL_CHARS, so a 6-char passphrase becomes
     * D,E,A,D,D,E. The inner loop's second bound stops mid-pattern when the length is not a
     * multiple of the pattern length. Null or empty arrays are left as they are.
     */
    public synchronized void maskChars(char[] passphrase) {
        if (passphrase != null && passphrase.length > 0 && FILL_CHARS != null && FILL_CHARS.length > 0) {
            int i = 0;
            while (i < passphrase.length) {
                int index = 0;
                while (index < FILL_CHARS.length && i < passphrase.length) {
                    passphrase[i++] = FILL_CHARS[index++];
                }
            }
        }
    }


    /**
     * Delegates to KeyPreferenceStore, which returns the saved key or creates and saves one on
     * first use.
     */
    public synchronized ProtectedText getKey() {
        return storage.getKey();
    }


    /**
     * Gives the same passphrase on every call for one install, because RSA PKCS#1 v1.5 signing of
     * the same data with the same key is deterministic. A new key pair or a new stored random
     * value yields a different passphrase. Returns null if the key store is unavailable, the alias
     * holds an entry that is not a private key, or the signature is empty.
     */
    public synchronized char[] deriveDatabasePassword(String salt) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException {
        char[] passphrase = null;


        if (keyStore != null) {
            //check if we already have a key generated we can use to recover the database password
            PrivateKey privateKey = null;
            // The alias is fixed, so the key created on the first call is reused by every later
            // call.
            KeyStore.Entry entry = keyStore.getEntry("IxretoDatabaseKeyAlias", null);
            if (entry == null) {

                KeyPair keyPair = createKeyPair("IxretoDatabaseKeyAlias");
                if (keyPair != null) {
                    privateKey = keyPair.getPrivate();
                }

            } else if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;

                //signature cannot be computed without private key
                privateKey = privateKeyEntry.getPrivateKey();

            }


            //with a private key, sign the stored random data to derive the password
            if (privateKey != null) {
                byte [] entropy = null;

                //check if we already have generated random data
                SharedPreferences prefs = context.getSharedPreferences("IXRETO_KEY_UNSECURE_STORAGE", Context.MODE_PRIVATE);
                String entropyText = prefs.getString("DATABASE_RANDOM_NUMBER", null);
                // The 16 random bytes are made only once and stored as Base64 text: 24 characters
                // plus the newline that Base64.DEFAULT appends. commit() writes synchronously, so
                // the value is saved before it is signed.
                if (entropyText == null || entropyText.length() <= 0) {
                    entropy = new byte[16];
                    random.nextBytes(entropy);

                    entropyText = Base64.encodeToString(entropy, Base64.DEFAULT);
                    prefs.edit().putString("DATABASE_RANDOM_NUMBER", entropyText).commit();
                }
                entropy = null;
                if (entropyText != null && entropyText.length() > 0) {
                    // The bytes of the Base64 text are signed, not the decoded random bytes, so
                    // this stored text must stay unchanged for the passphrase to stay the same.
                    entropy = entropyText.getBytes();
                }


                if (entropy != null && entropy.length > 0) {
                    //sign data to create database password
                    /*
                     * This assumes the device supports SHA256 signing.  If the device does not support SHA256, expect this will throw an exception.
                     */
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    if (signature != null) {
                        signature.initSign(privateKey);
                        signature.update(entropy);
                        byte[] signatureBytes = signature.sign();
                        if (signatureBytes != null && signatureBytes.length > 0) {
                            String signatureText = Base64.encodeToString(signatureBytes, Base64.DEFAULT);

                            // Keeps the first 31 Base64 characters. A 256-byte signature from a
                            // 2048-bit key encodes to 344 characters. Base64.DEFAULT inserts its
                            // first line break after 76 characters, so the cut never contains a
                            // newline.
                            passphrase = signatureText.substring(0, 31).toCharArray();
                        }
                    }
                }

            }
        }


        return passphrase;
    }

    /**
     * Delegates to KeyPreferenceStore, which keeps this key under its own preference entry and
     * creates it on first use.
     */
    public synchronized ProtectedText getFilesKey() {
        return storage.getFilesKey();
    }

}
