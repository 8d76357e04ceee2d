/*
 * Computes an HMAC-SHA1 of a message under a caller-supplied key, returning null instead of
 * throwing when the key is null or the key or algorithm is rejected.
 */
package com.ixreto.crypto.hmac;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {

      public static synchronized byte[] sign(String message, byte[] key) {
            if (key == null)
                  return null;
            try {
                  Mac mac = Mac.getInstance("HmacSHA1");
                  mac.init(new SecretKeySpec(key, "HmacSHA1"));
                  // getBytes uses the platform default charset, so non-ASCII text can yield
                  // different MACs on different platforms.
                  return mac.doFinal(message.getBytes());
            } catch (NoSuchAlgorithmException e) {
                  return null;
            } catch (InvalidKeyException e) {
                  return null;
            }
      }

}
