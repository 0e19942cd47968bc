/*
 * Encrypts strings with AES through javax.crypto, carries the result as uppercase hex text, and
 * reverses both steps. The key string's bytes in the platform default charset are used as the raw
 * AES key, so init succeeds only for a length of 16, 24 or 32 bytes. Encryption failures throw
 * IllegalStateException. Decryption failures are printed and yield an empty string.
 */
package com.misario.utils;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String encryptStringToHex(String initial_data, String key) {
        byte[] encrypt_data = null;
        try {
            encrypt_data = encrypt(initial_data.getBytes("UTF-8"), key.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return bytesToHex(encrypt_data);
    }

    public static String decryptHexString(String initial_data, String key) {
        String result = "";
        try {
            byte[] encrypt_data = hexToBytes(initial_data);
            byte[] bt = decrypt(encrypt_data, key.getBytes());
            result = new String(bt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each byte is masked to 0..255 and split into two nibbles: byte -81 becomes 175, giving 'A'
     * from 175 >>> 4 = 10 and 'F' from 175 & 0x0F = 15.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads two characters per byte, so a string of odd length drops its last character.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    + Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    private static byte[] encrypt(byte[] clear, byte[] skey) {
        byte[] encrypt_Data = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(skey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            encrypt_Data = cipher.doFinal(clear);

        } catch(Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("AES encryption failed", e);
        }

        return encrypt_Data;
    }

    private static byte[] decrypt(byte[] encrypt_Data, byte[] skey) {
        // Starting from an empty array means a failed decrypt returns zero bytes, which
        // decryptHexString turns into an empty string.
        byte[] decrypt_Data = new byte[]{};
        try {
            // setup AES cipher in ECB mode
            SecretKeySpec keySpec = new SecretKeySpec(skey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            decrypt_Data = cipher.doFinal(encrypt_Data);

        } catch(Exception e) {

            e.printStackTrace();
        }

        return decrypt_Data;
    }
}
