/*
 * Encrypts and decrypts strings with AES under a fixed key built into the class and returns Base64
 * text; either direction returns its input unchanged when a cipher step fails.
 */
package com.lanrinix.mail.util;

import android.util.Base64;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Util class performing encryption / decryption of data
 */
public class CipherUtil {

    /**
     * Base64 form of the AES key bytes, which getKey decodes again on every call.
     */
    private static String base64Key = "3JSOyYjpjGGgvH2oxK5H5Q==";

    private static final String CIPHER_ALGORITHM = "AES";
    private static final String TAG = CipherUtil.class.getName();

    /**
     * Generate AES key
     *
     * @param phrase seed phrase for the key
     * @return Base64 encoded key
     * @throws NoSuchAlgorithmException
     */
    private static String generateAESKey(String phrase) throws NoSuchAlgorithmException {
        Log.i(TAG, "Generate key for phrase");
        byte[] keyStart = phrase.getBytes();

        KeyGenerator kgen;
        SecureRandom sr;

        // The generator is seeded with the phrase bytes before use, so the 128-bit key depends on
        // the phrase and on how the SHA1PRNG provider treats that seed.
        sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(keyStart);
        kgen = KeyGenerator.getInstance(CIPHER_ALGORITHM);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();

        // Base64.DEFAULT wraps long lines and ends the result with a newline.
        return Base64.encodeToString(skey.getEncoded(), Base64.DEFAULT);
    }

    private static byte[] getKey() {
        return Base64.decode(base64Key, Base64.DEFAULT);
    }

    /**
     * Encrypt certain text with default key
     *
     * @param text text for encryption
     * @return encrypted text
     */
    public static String encryptText(String text) {
        if (text != null) {
            // getBytes uses the platform default charset, and decryptText rebuilds the string with
            // the same default.
            byte[] input = text.getBytes();
            //init key
            SecretKeySpec skeySpec = new SecretKeySpec(getKey(), CIPHER_ALGORITHM);
            try {
                //encrypt
                Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                // The bare "AES" name passed to getInstance leaves mode and padding to the
                // provider's default.
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                text = Base64.encodeToString(cipher.doFinal(input), Base64.DEFAULT);
            } catch (Exception ex) {
                Log.w(TAG, "Text encryption problem", ex);
            }
        }
        // On null input, or when any cipher step throws, the original text comes back unchanged.
        return text;
    }

    /**
     * Decrypt certain text with default key
     *
     * @param encryptedText text for decryption
     * @return decrypted text
     */
    public static String decryptText(String encryptedText) {
        if (encryptedText != null) {
            // Decoding happens outside the try, so malformed Base64 is thrown to the caller
            // instead of being logged.
            byte[] encryptedInput = Base64.decode(encryptedText, Base64.DEFAULT);
            //init key
            SecretKeySpec skeySpec = new SecretKeySpec(getKey(), CIPHER_ALGORITHM);
            try {
                //decrypt
                Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                byte[] decrypted = cipher.doFinal(encryptedInput);

                encryptedText = new String(decrypted);
            } catch (Exception ex) {
                Log.w(TAG, MessageFormat.format("Text decryption problem \"{0}\"", encryptedText), ex);
            }
        }
        // Null input or a failed decryption returns the argument unchanged.
        return encryptedText;
    }

}
