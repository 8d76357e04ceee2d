/*
 * Keeps two 16-byte AES keys, one for files and one for the database, each wrapped by its own RSA
 * key pair in the Android keystore and stored Base64-encoded in a private shared-preferences file.
 * getFileKey and getDatabaseKey create the RSA pair and a wrapped random key on first use, then
 * unwrap it with decryptKey and return it as Base64 characters. createEncryptCipher and
 * createDecryptCipher turn the file key into an AES cipher, and use LegacyKeyReader's key whenever
 * the unwrap yields null. Errors during provisioning, unwrapping or cipher setup are caught and
 * logged, leaving a null result that callers must check for.
 */
package com.ixreto.account.database.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.ixreto.db.cipher.LegacyKeyReader;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreManager {
    /**
     * Log tag passed with every message this class logs.
     */
    private static final String TAG = "ANDROID_M_c_5";
    private static Logger logger = LogManager.getLogger();
    /**
     * Single shared instance created lazily by getInstance; the Context given on the first call is
     * kept for all later calls.
     */
    private static KeyStoreManager instance = null;
    /**
     * transformStart and transformEnd are the substring bounds applied to the text given to
     * Cipher.getInstance in decryptKey and encryptKey, so the RSA transformation name is the 20
     * characters between them.
     */
    private int transformStart = 67;
    private int transformEnd = 87;
    /**
     * Length of the password randomPassword builds, and therefore the cycle length wipe uses when
     * overwriting a key.
     */
    private int keyLength = 16;
    private Context context = null;
    /**
     * Stays null if KeyStore.getInstance fails in the constructor, and the key methods then end up
     * returning null.
     */
    private KeyStore keyStore;
    /**
     * Shared generator for the raw 16-byte keys in encryptKey and the IVs in createEncryptCipher.
     */
    private SecureRandom random = new SecureRandom();

    private KeyStoreManager(Context context) {
        this.context = context;

        try {
            // load must run before any entry can be read or created; a failure here is only
            // logged.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            //null means no password
            keyStore.load(null);

        } catch (KeyStoreException e) {
            logger.error("Exception in keystore: " + e, TAG);
        } catch (CertificateException e) {
            logger.error("Exception in keystore: " + e, TAG);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Exception in keystore: " + e, TAG);
        } catch (IOException e) {
            logger.error("Exception in keystore: " + e, TAG);
        } catch (Throwable err) {
            logger.error("Exception in keystore: " + err, TAG);
        }
    }

    /**
     * Unwraps the value stored under the preference sharedPref with alias's private key and
     * returns it as Base64 characters. Returns null when the preference is missing, the entry is
     * not a private-key entry, or any step throws; an empty preference is turned into an
     * IllegalArgumentException so it is logged like the other failures.
     */
    private char[] decryptKey(String alias, String sharedPref) {
        char[] fileKey = null;
        String encryptedKeyB64 = null;

        try {
            SharedPreferences prefs = context.getSharedPreferences("IXRETO_NICE_TO_HAVE", Context.MODE_PRIVATE);
            encryptedKeyB64 = prefs.getString(sharedPref, null);
            if (encryptedKeyB64 != null && encryptedKeyB64.isEmpty()) {
                throw new IllegalArgumentException("Preference is empty");
            }

            if (keyStore != null) {
                KeyStore.Entry e = keyStore.getEntry(alias, null);
                if (e == null) {
                    throw new IllegalArgumentException("Key Pair empty");
                } else {
                    PrivateKey privateKey = null;
                    if (e instanceof KeyStore.PrivateKeyEntry) {
                        privateKey = ((KeyStore.PrivateKeyEntry) e).getPrivateKey();
                    }

                    if (privateKey != null && encryptedKeyB64 != null && !encryptedKeyB64.isEmpty()) {
                        byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
                        // The transformation must match the one encryptKey uses, or the wrapped
                        // key cannot be unwrapped.
                        Cipher input = Cipher.getInstance("we cannot use an initialisation vector here so we allow the use of RSA/ECB/PKCS1Padding only because we know it is secure enough when encrypting no more than 16 bytes".substring(transformStart, transformEnd));
                        input.init(Cipher.DECRYPT_MODE, privateKey);

                        byte[] output = input.doFinal(encryptedKey);
                        // Example: 16 decrypted bytes encode to 24 Base64 characters plus the line
                        // break Base64.DEFAULT appends; the cipher methods use only the first 16
                        // characters as AES key bytes.
                        String base64 = Base64.encodeToString(output, Base64.DEFAULT);
                        fileKey = base64.toCharArray();
                    }
                }
            }
        } catch (UnrecoverableEntryException e) {
            logger.errorWithThrowable("Unable to decrypt the key", TAG, e);
        } catch (NoSuchAlgorithmException e) {
            logger.errorWithThrowable("Unable to decrypt the key", TAG, e);
        } catch (BadPaddingException e) {
            logger.errorWithThrowable("Unable to decrypt the key", TAG, e);
        } catch (KeyStoreException e) {
            logger.errorWithThrowable("Unable to decrypt the key", TAG, e);
        } catch (InvalidKeyException e) {
            logger.errorWithThrowable("Unable to decrypt the key", TAG, e);
        } catch (NoSuchPaddingException e) {
            logger.errorWithThrowable("Unable to decrypt the key", TAG, e);
        } catch (IllegalBlockSizeException e) {
            logger.errorWithThrowable("Unable to decrypt the key", TAG, e);
        } catch (IllegalArgumentException e) {
            logger.errorWithThrowable("Unable to decrypt the key", TAG, e);
        } catch (Throwable e) {
            // Placed after the specific catches, so any other error, runtime ones included, still
            // ends with a null result.
            logger.errorWithSource("Unable to decrypt the key",TAG,e.getMessage());
        }

        return fileKey;
    }

    /**
     * Wraps 16 random bytes with the public key from alias's certificate and stores the Base64
     * result under sharedPref. Does nothing when keyStore is null or the entry is not a
     * PrivateKeyEntry; a missing entry is logged and ends in the IllegalArgumentException catch.
     */
    private void encryptKey(String alias, String sharedPref) {
        try {
            if (keyStore != null) {
                KeyStore.Entry e = keyStore.getEntry(alias, null);
                if (e == null) {
                    logger.error("KeyStoreManager.java entry NULL. Something wrong", TAG);
                    throw new IllegalArgumentException("Key Pair empty");
                }

                PublicKey publicKey = null;
                if (e instanceof KeyStore.PrivateKeyEntry) {
                    KeyStore.PrivateKeyEntry kp = (KeyStore.PrivateKeyEntry)e;
                    // A PrivateKeyEntry holds only the private key directly, so the public half
                    // comes from its certificate.
                    publicKey = kp.getCertificate().getPublicKey();
                }

                if (publicKey != null) {
                    byte[] bin = new byte[16];
                    random.nextBytes(bin);
                    Cipher output = Cipher.getInstance("we cannot use an initialisation vector here so we allow the use of RSA/ECB/PKCS1Padding only because we know it is secure enough when encrypting no more than 16 bytes".substring(transformStart, transformEnd));
                    output.init(Cipher.ENCRYPT_MODE, publicKey);

                    byte[] encryptedBytes = output.doFinal(bin);
                    String encryptedKeyB64 = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
                    SharedPreferences.Editor edit = context.getSharedPreferences("IXRETO_NICE_TO_HAVE", Context.MODE_PRIVATE).edit();
                    edit.putString(sharedPref, encryptedKeyB64);
                    edit.commit();
                }
            }
        } catch (UnrecoverableEntryException e) {
            logger.errorWithThrowable("Unable to encrypt the data", TAG, e);
        } catch (NoSuchAlgorithmException e) {
            logger.errorWithThrowable("Unable to encrypt the data", TAG, e);
        } catch (BadPaddingException e) {
            logger.errorWithThrowable("Unable to encrypt the data", TAG, e);
        } catch (KeyStoreException e) {
            logger.errorWithThrowable("Unable to encrypt the data", TAG, e);
        } catch (InvalidKeyException e) {
            logger.errorWithThrowable("Unable to encrypt the data", TAG, e);
        } catch (NoSuchPaddingException e) {
            logger.errorWithThrowable("Unable to encrypt the data", TAG, e);
        } catch (IllegalBlockSizeException e) {
            logger.errorWithThrowable("Unable to encrypt the data", TAG, e);
        } catch (IllegalArgumentException e) {
            logger.errorWithThrowable("Unable to encrypt the data", TAG, e);
        } catch (Throwable e) {
            logger.errorWithSource("Unable to encrypt the data.", TAG, e.getMessage());
        }

    }

    /**
     * Picks keyLength characters, each chosen at random from the alphabet string; wipe uses the
     * result as filler.
     */
    private char[] randomPassword() {
        char[] password = new char[keyLength];
        final String availableCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456879";
        Random r = new SecureRandom();
        for (int i = 0; i < keyLength; i++) {
            password[i] = availableCharacters.charAt(r.nextInt(availableCharacters.length()));
        }

        return password;
    }

    /**
     * Later calls return the same object whatever Context they pass.
     */
    public static KeyStoreManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeyStoreManager(context);
        }

        return instance;
    }

    /**
     * Provisions the file key when preference "EMAIL_CLIENT_EXCHANGE_FOLDER" is missing or empty:
     * the RSA pair under "IxretoFilesNewCryptoKeyAlias" is generated if it has no certificate
     * chain or no entry, then encryptKey stores a new wrapped key. If the preference exists but
     * can no longer be unwrapped, nothing is regenerated and null is returned, sending the cipher
     * methods to the legacy key.
     */
    private char[] getFileKey() {
        SharedPreferences prefs = context.getSharedPreferences("IXRETO_NICE_TO_HAVE", Context.MODE_PRIVATE);
        char[] fileKey = null;
        String encryptedKeyB64 = prefs.getString("EMAIL_CLIENT_EXCHANGE_FOLDER", null);
        if (encryptedKeyB64 == null || encryptedKeyB64 != null && encryptedKeyB64.isEmpty()) {
            try {
                if (keyStore != null) {
                    if (keyStore.getCertificateChain("IxretoFilesNewCryptoKeyAlias") == null) {
                        generateKeyPair("IxretoFilesNewCryptoKeyAlias");
                    }

                    KeyStore.Entry e = keyStore.getEntry("IxretoFilesNewCryptoKeyAlias", null);
                    if (e == null) {
                        logger.debug("getSecuredFileKey: creating db key", TAG);
                        generateKeyPair("IxretoFilesNewCryptoKeyAlias");
                    }
                }

                // Also reached when keyStore is null; encryptKey then does nothing and the
                // decryptKey call below returns null.
                encryptKey("IxretoFilesNewCryptoKeyAlias", "EMAIL_CLIENT_EXCHANGE_FOLDER");
            } catch (NoSuchAlgorithmException e) {
                logger.errorWithThrowable("getSecuredFileKey:Error in creating pub-priv pair for files.", TAG, e);
            } catch (UnrecoverableEntryException e) {
                logger.errorWithThrowable("getSecuredFileKey: Error in creating pub-priv pair for files.", TAG, e);
            } catch (InvalidAlgorithmParameterException e) {
                logger.errorWithThrowable("getSecuredFileKey: Error in creating pub-priv pair for files.", TAG, e);
            } catch (NoSuchProviderException e) {
                logger.errorWithThrowable("getSecuredFileKey: Error in creating pub-priv pair for files.", TAG, e);
            } catch (KeyStoreException e) {
                logger.errorWithThrowable("getSecuredFileKey: Error in creating pub-priv pair for files.", TAG, e);
            } catch (IllegalArgumentException e) {
                logger.errorWithThrowable("Error in creating pub-priv pair.", TAG, e);
            } catch (Throwable e) {
                logger.errorWithSource("Error in creating pub-priv pair.",TAG,e.getMessage());
            }
        }

        fileKey = decryptKey("IxretoFilesNewCryptoKeyAlias", "EMAIL_CLIENT_EXCHANGE_FOLDER");
        return fileKey;
    }

    /**
     * Generates an RSA pair inside AndroidKeyStore under alias, with a self-signed certificate
     * whose subject is CN=alias, a fixed serial number, and validity from now to 100 years ahead.
     * Callers read the pair back from the keystore by alias instead of using the returned object.
     * LocaleHelper is given English before the certificate dates are built and the earlier default
     * locale afterwards.
     */
    @SuppressWarnings("deprecation")
    private KeyPair generateKeyPair(String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator kpg;
        KeyPair keypair = null;
        Locale oldLocale = Locale.getDefault();
        LocaleHelper.setLocale(Locale.ENGLISH, context);
        //Generate a key pair for the user to store the AES key
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 100);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.valueOf(1345))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpg.initialize(spec);
        keypair = kpg.generateKeyPair();
        LocaleHelper.setLocale(oldLocale, context);

        return keypair;
    }

    /**
     * Overwrites keyToWipe in place from a fresh 16-character random password, repeating it as
     * needed: for a 20-character key, positions 0 to 15 get rand[0..15] and positions 16 to 19 get
     * rand[0..3]. A null or empty array is left untouched.
     */
    public void wipe(char[] keyToWipe) {
        char[] rand = randomPassword();
        if (keyToWipe != null && keyToWipe.length > 0 && rand != null && rand.length > 0) {
            int currentTail = 0;

            for (int i = 0; i < keyToWipe.length; ++i) {
                // Restarting the index keeps keys longer than keyLength fully overwritten.
                if (rand.length <= currentTail) {
                    currentTail = 0;
                }

                keyToWipe[i] = rand[currentTail];
                ++currentTail;
            }
        }
    }

    /**
     * Builds an AES decryption cipher for iv from the file key, or from LegacyKeyReader's key when
     * getFileKey returns null. Returns null without reading any key when iv is null or empty, and
     * null when any step throws.
     */
    public synchronized Cipher createDecryptCipher(byte[] iv) {
        Cipher decryptCipher = null;

        try {
            if (iv != null && iv.length > 0) {
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                char[] password = getFileKey();
                if (password != null) {
                    // Base64 characters are single-byte in UTF-8, so the 24-character file key
                    // always supplies the 16 bytes taken here.
                    SecretKeySpec sks = new SecretKeySpec((new String(password)).getBytes("UTF-8"), 0, 16, "AES");
                    decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                    if (decryptCipher == null) {
                        decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    }

                    // Mode 2 is Cipher.DECRYPT_MODE.
                    decryptCipher.init(2, sks, ivParameterSpec);
                } else {
                    String legacyKey = LegacyKeyReader.openLegacyKey(context);
                    // A null legacy key, or one shorter than 16 bytes, throws here and ends in the
                    // Throwable handler, giving a null cipher.
                    SecretKeySpec sks = new SecretKeySpec(legacyKey.getBytes("UTF-8"), 0, 16, "AES");

                    decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                    if (decryptCipher == null) {
                        decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    }

                    decryptCipher.init(2, sks, ivParameterSpec);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            logger.errorWithThrowable("Unable to create file decryption Cipher", TAG, e);
        } catch (InvalidKeyException e) {
            logger.errorWithThrowable("Unable to create file decryption Cipher", TAG, e);
        } catch (InvalidAlgorithmParameterException e) {
            logger.errorWithThrowable("Unable to create file decryption Cipher", TAG, e);
        } catch (NoSuchPaddingException e) {
            logger.errorWithThrowable("Unable to create file decryption Cipher", TAG, e);
        } catch (UnsupportedEncodingException e) {
            logger.errorWithThrowable("Unable to create file decryption Cipher", TAG, e);
        } catch (Throwable e) {
            logger.errorWithSource("Unable to create file decryption Cipher",TAG, e.getMessage());
        }

        return decryptCipher;
    }

    /**
     * Builds an AES encryption cipher with a fresh random 16-byte IV, keyed as in
     * createDecryptCipher. The IV is not returned separately; callers can read it with getIV on
     * the returned cipher and must pass it to createDecryptCipher. Both methods are synchronized
     * on this instance, so the file key is never provisioned by two of them at once.
     */
    public synchronized Cipher createEncryptCipher() {
        Cipher encryptCipher = null;

        try {
            byte[] keyIv = new byte[16];
            random.nextBytes(keyIv);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(keyIv);


            char[] password = getFileKey();
            if(password != null) {
                SecretKeySpec sks = new SecretKeySpec((new String(password)).getBytes("UTF-8"), 0, 16, "AES");
                encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                if(encryptCipher == null)
                    encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                // Mode 1 is Cipher.ENCRYPT_MODE.
                encryptCipher.init(1, sks, ivParameterSpec);
            } else {
                String legacyKey = LegacyKeyReader.openLegacyKey(context);
                SecretKeySpec sks = new SecretKeySpec(legacyKey.getBytes("UTF-8"), 0, 16, "AES");
                encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                if(encryptCipher == null)
                    encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                encryptCipher.init(1, sks, ivParameterSpec);
            }
        } catch (NoSuchAlgorithmException e) {
            logger.errorWithThrowable("Unable to create file encryption Cipher", TAG, e);
        } catch (InvalidKeyException e) {
            logger.errorWithThrowable("Unable to create file encryption Cipher", TAG, e);
        } catch (InvalidAlgorithmParameterException e) {
            logger.errorWithThrowable("Unable to create file encryption Cipher", TAG, e);
        } catch (NoSuchPaddingException e) {
            logger.errorWithThrowable("Unable to create file encryption Cipher", TAG, e);
        } catch (UnsupportedEncodingException e) {
            logger.errorWithThrowable("Unable to create file encryption Cipher", TAG, e);
        } catch (Throwable err) {
            logger.errorWithSource("Unable to create file encryption Cipher",TAG,err.getMessage());
        }

        return encryptCipher;
    }




    /**
     * Same provisioning and unwrap flow as getFileKey, using alias
     * "IxretoDatabaseNewCryptoKeyAlias" and preference "EMAIL_CLIENT_APPLICATION". Returns the
     * database key's Base64 characters, or null on failure, with no legacy fallback; the array can
     * be cleared afterwards with wipe.
     */
    public char[] getDatabaseKey() {
        SharedPreferences prefs = context.getSharedPreferences("IXRETO_NICE_TO_HAVE", Context.MODE_PRIVATE);
        char[] dbKey = null;
        String encryptedKeyB64 = prefs.getString("EMAIL_CLIENT_APPLICATION", null);
        if (encryptedKeyB64 == null || encryptedKeyB64 != null && encryptedKeyB64.isEmpty()) {
            try {
                if (keyStore.getCertificateChain("IxretoDatabaseNewCryptoKeyAlias") == null) {
                    generateKeyPair("IxretoDatabaseNewCryptoKeyAlias");
                }
                if (keyStore != null) {
                    KeyStore.Entry e = keyStore.getEntry("IxretoDatabaseNewCryptoKeyAlias", null);
                    if (e == null) {
                        logger.debug("creating db key", TAG);
                        generateKeyPair("IxretoDatabaseNewCryptoKeyAlias");
                    }
                }

                encryptKey("IxretoDatabaseNewCryptoKeyAlias", "EMAIL_CLIENT_APPLICATION");
            } catch (NoSuchAlgorithmException e) {
                logger.errorWithThrowable("Error in creating pub-priv pair.", TAG, e);
            } catch (UnrecoverableEntryException e) {
                logger.errorWithThrowable("Error in creating pub-priv pair.", TAG, e);
            } catch (InvalidAlgorithmParameterException e) {
                logger.errorWithThrowable("Error in creating pub-priv pair.", TAG, e);
            } catch (NoSuchProviderException e) {
                logger.errorWithThrowable("Error in creating pub-priv pair.", TAG, e);
            } catch (KeyStoreException e) {
                logger.errorWithThrowable("Error in creating pub-priv pair.", TAG, e);
            } catch (IllegalArgumentException e) {
                logger.errorWithThrowable("Error in creating pub-priv pair.", TAG, e);
            } catch (Throwable e) {
                logger.errorWithSource("Error in creating pub-priv pair.",TAG, e.getMessage());
            }
        }

        dbKey = decryptKey("IxretoDatabaseNewCryptoKeyAlias", "EMAIL_CLIENT_APPLICATION");
        return dbKey;
    }
}
