/*
 * Keeps a string only in encrypted form and decrypts it on request. Encryption turns the text's
 * default-charset bytes into AES ciphertext under defaultKey, writes that as uppercase hex and
 * then Base64-encodes the hex characters; getText undoes each step in reverse. getTextAt decrypts
 * with a key of a caller-chosen length and returns Base64 of the raw bytes. Every crypto failure
 * is swallowed and gives an empty string.
 */
package com.ixreto.secure.text;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedText extends ProtectedText {

    /**
     * Source of all key bytes: deriveKey casts each char to a byte and then truncates or zero-pads
     * the result to the requested length.
     */
    private static char[] keySeed = {'K','E','Y','_','S','E','E','D','_','P','L','A','C','E','H','O','L','D','E','R'};
    /**
     * Encoding uses uppercase digits; hexToBytes accepts either case because Integer.valueOf with
     * radix 16 does.
     */
    private static char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * null when built from null or empty text, "" when encryption threw, and otherwise Base64 of
     * hex ciphertext.
     */
    private String encryptedValue;

    public EncryptedText(String deviceId)
    {
        this(deviceId, false);
    }

    private static void appendHexByte(StringBuffer buffer, byte theByte)
    {
        // The shift sign-extends a negative byte, and & 0xf keeps only the high nibble; for
        // example, byte -1 (0xFF) gives indexes 15 and 15, which append "FF".
        buffer.append(HEX_DIGITS[((theByte) >> 4) & 0xf]);
        buffer.append(HEX_DIGITS[theByte & 0x0f]);
    }

    private String decryptBase64(String base64) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data;

        // The Base64 layer decodes to hex characters, not to ciphertext; hexToBytes then produces
        // the cipher bytes.
        String hex = new String(Base64.decode(base64, Base64.DEFAULT));

        data = this.aesDecrypt(defaultKey(), hexToBytes(hex));

        return new String(data);
    }

    /**
     * index is used as the key length in bytes, so only 16, 24 and 32 give valid AES keys; for
     * example, 20 makes cipher init throw InvalidKeyException, which getTextAt turns into an empty
     * string.
     */
    private String decryptWithKeyIndex(String base64, int index) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data;

        String hex = new String(Base64.decode(base64, Base64.DEFAULT));

        data = this.aesDecrypt(deriveKey(index), hexToBytes(hex));

        // Unlike decryptBase64, this returns the plaintext bytes re-encoded as Base64, not as a
        // String.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    private static synchronized byte[] aesDecrypt(byte[] keyBytes, byte[] cipherBytes) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        // Encryption and decryption use the same transformation string, so values written by
        // encryptString read back through aesDecrypt.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(cipherBytes);
    }

    private String encryptString(String passwordToEncrypt) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] cipherData;

        cipherData = this.aesEncrypt(defaultKey(), passwordToEncrypt.getBytes());

        return Base64.encodeToString(EncryptedText.bytesToHex(cipherData).getBytes(), Base64.DEFAULT);
    }

    private static synchronized byte[] aesEncrypt(byte[] keyBytes, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Tries to derive the default encryption key (32-byte). If this fails, derives a 24-byte key.
     * If this also fails, then 16-byte key will be derived.
     * @return Derived default encryption key
     */
    private static byte[] defaultKey() {
        // deriveKey does not check whether AES supports the length, so 32 is returned whenever the
        // copy succeeds; the 24 and 16 fallbacks run only if it throws.
        try {
            return deriveKey(32);
        } catch (Exception e) {
            try {
                return deriveKey(24);
            } catch (Exception e1) {
                return deriveKey(16);
            }
        }
    }

    /**
     * Built on first use and reused for every later key.
     */
    private static byte[] keyCache = null;

    private static byte[] deriveKey(int length) {

        byte[] input;

        if (null == keyCache) {
            EncryptedText.keyCache = new byte[keySeed.length];
            for (int i=0; i < keyCache.length; i++) {
                // The cast keeps the low 8 bits of each char.
                EncryptedText.keyCache[i] = (byte)EncryptedText.keySeed[i];
            }
        }

        input = EncryptedText.keyCache;

        // Arrays.copyOf truncates the seed or pads it with zero bytes up to length, and getEncoded
        // returns those bytes.
        SecretKeySpec key = new SecretKeySpec(java.util.Arrays.copyOf(input, length), "AES");
        return key.getEncoded();
    }

    private static synchronized byte[] hexToBytes(String hexString) {
        // An odd trailing character is ignored; for example, "0A1" gives length 1 and the single
        // byte 0x0A.
        byte[] result = new byte[hexString.length() / 2];

        for (int i = 0; i < result.length; ++i) {
            String byteString = hexString.substring(i * 2, i * 2 + 2);
            // Two hex digits give 0 to 255, and the byte cast wraps values above 127; for example,
            // "FF" becomes -1. A character that is not hex throws NumberFormatException, which the
            // crypto catch blocks in the callers do not handle.
            int value = Integer.valueOf(byteString, 16);
            result[i] = (byte)value;
        }

        return result;
    }

    private static synchronized String bytesToHex(byte[] data)
    {
        // Null input gives an empty string rather than an exception.
        if(data == null)
            return "";

        StringBuffer buffer = new StringBuffer(data.length*2);
        for(byte b : data)
            appendHexByte(buffer, b);

        return buffer.toString();
    }

    @Override
    public String getText() {
        // Stays "" when nothing was stored or when decryption throws one of the caught exceptions.
        String ret = "";

        if (null != encryptedValue) {
            try {
                ret = decryptBase64(encryptedValue);
            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            }
        }

        return ret;
    }

    @Override
    public String getTextAt(int keyIndex) {
        // Stays "" when nothing was stored or when decryption with the derived key fails.
        String ret = "";

        if (null != encryptedValue) {
            try {
                ret = decryptWithKeyIndex(encryptedValue, keyIndex);
            } catch (NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException | NoSuchPaddingException e) {
            }
        }

        return ret;
    }

    @Override
    public String getDisplayText() {
        if (null != encryptedValue) {
            // Returns the stored Base64 form, never the decrypted text.
            return encryptedValue;
        }
        return "";
    }

    public EncryptedText(String initialText, boolean pretendWeEncrypted)
    {
        // Null or empty input stores null, so getText and getDisplayText both return "".
        if (null != initialText && initialText.length() != 0) {
            try {
                if (pretendWeEncrypted) {
                    // With the flag set, the input is taken as already-encrypted Base64 and stored
                    // unchanged.
                    encryptedValue = initialText;
                } else {
                    encryptedValue = encryptString(initialText);
                }
            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
                encryptedValue = "";
            }
        } else {
            encryptedValue = null;
        }
    }
}
