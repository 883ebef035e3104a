package com.quasalor.techtronic.util;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    /**
     * Returns a String decrypted via the supplied <code>key</code>.
     *
     * @param key The encryption key.
     * @param encrypted The String encoded in Base64.
     * @return The decrypted, original String.
     */
    public static String decrypt(byte[] key, String encrypted) {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            String decryptedString = new String(cipher.doFinal(base64Decode(encrypted)), "UTF-8");
            return decryptedString;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IOException | InvalidKeyException | IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] base64Decode(final String encoded) throws IOException {
        return Base64.decode(encoded, Base64.DEFAULT);
    }

    /**
     * Returns a String encrypted via the supplied <code>key</code>. The returned
     * String is Base64-encoded.
     *
     * @param key The encryption key.
     * @param orig The String to encrypt.
     * @return The encrypted String.
     */
    public static String encrypt(byte[] key, String orig) {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return base64Encode(cipher.doFinal(orig.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | BadPaddingException | UnsupportedEncodingException | IllegalBlockSizeException | InvalidKeyException | NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String base64Encode(byte[] unencoded) {
        return Base64.encodeToString(unencoded, Base64.DEFAULT);
    }
}
