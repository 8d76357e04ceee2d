/*
 * Implements the key contract on the Android keystore, where the platform generates and holds the
 * key material. createKey makes an AES key under an alias, hasKey and deleteKey look that alias
 * up, and getCipher loads it into an AES/CBC/PKCS7 cipher ready to encrypt. Each method opens its
 * own keystore instance, so no state is shared between calls.
 */
package com.ixreto.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class KeystoreManager implements KeystoreApi {

    @Override
    public void createKey(String keyName) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The block mode and padding set here must match the transformation in getCipher, or the
        // keystore rejects the key at init; the key also cannot be used until the user has
        // authenticated.
        KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build();
        keyGenerator.init(parameterSpec);
        keyGenerator.generateKey();
    }

    @Override
    public boolean hasKey(String keyName) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A keystore must be loaded before any lookup; null means no stream or password, which the
        // Android keystore accepts.
        keyStore.load(null);
        return keyStore.containsAlias(keyName);
    }

    @Override
    public void deleteKey(String keyName) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(keyName);
    }

    @Override
    public Cipher getCipher(String keyName) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        SecretKey secretKey;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        secretKey = (SecretKey) keyStore.getKey(keyName, null);
        // Only encrypt mode is set up; the keystore picks a random IV, which the caller must read
        // from the cipher to decrypt later.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher;
    }
}
