/*
 * Describes operations on named secret keys: create one, test whether an alias exists, delete it,
 * and obtain a cipher bound to it. The same alias ties the calls together, so a key must be
 * created before getCipher can use it, and keystore failures reach the caller as checked
 * exceptions.
 */
package com.ixreto.security;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public interface KeystoreApi {
    void createKey(String keyName) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException;
    boolean hasKey(String keyName) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
    void deleteKey(String keyName) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
    Cipher getCipher(String keyName) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException;
}
