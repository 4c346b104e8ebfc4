/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * Base64. encrypt and decrypt both pass through process, which rebuilds the key and IV from text
 * on every call and re-initialises the one Cipher held by the instance. The cipher and both byte
 * buffers are per-instance state rewritten on each call, so two calls on one instance must not run
 * at the same time. hashHex is a separate static helper that turns a passphrase into a hex SHA-256
 * string of a chosen length.
 */
package com.talradex.helpers;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    Cipher cipher;

    /**
     * Refilled from the key text on every call; 32 bytes make every key an AES-256 key.
     */
    byte[] key = new byte[32];

    /**
     * Sixteen bytes, one AES block, the IV size CBC needs.
     */
    byte[] iv = new byte[16];

    public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * The digest is 32 bytes, so the hex string is 64 characters; a length above 64 returns it
     * whole, otherwise its first length characters. For example, length 32 gives 32 ASCII hex
     * characters, which as UTF-8 are exactly 32 bytes.
     */
    public static String hashHex(String password, int length) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(password.getBytes("UTF-8"));
        byte[] digest=messageDigest.digest();
        StringBuffer hexString = new StringBuffer();
        for (byte aDigest : digest) {
            // %02x keeps the leading zero, so every byte gives two characters, e.g. 0x0a gives
            // "0a"; a negative byte prints as its unsigned value, e.g. -1 gives "ff".
            hexString.append(String.format("%02x", aDigest));
        }
        return length > hexString.toString().length() ? hexString.toString() : hexString.toString().substring(0, length);
    }

    private String process(String raw, String key, CipherMode mode, String initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        String encode = "";

        // Key and IV bytes are copied into fixed-size buffers, truncated to the buffer length;
        // a shorter key or IV is padded with zeros, not with bytes left over from the last call
        java.util.Arrays.fill(this.key, (byte) 0);
        java.util.Arrays.fill(this.iv, (byte) 0);
        // Lengths count UTF-8 bytes, not characters, capped at the buffer size: a 40-byte key uses
        // its first 32 bytes, while a 10-byte key fills 10 and leaves 22 zeros.
        int kLen = key.getBytes("UTF-8").length > this.key.length ? this.key.length : key.getBytes("UTF-8").length;
        int iLen = initVector.getBytes("UTF-8").length > this.iv.length ? this.iv.length : initVector.getBytes("UTF-8").length;

        System.arraycopy(key.getBytes("UTF-8"), 0, this.key, 0, kLen);
        System.arraycopy(initVector.getBytes("UTF-8"), 0, this.iv, 0, iLen);

        SecretKeySpec keySpec = new SecretKeySpec(this.key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        if(mode.equals(CipherMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            // NO_WRAP gives one unbroken Base64 line with no trailing newline.
            encode = Base64.encodeToString(cipher.doFinal(raw.getBytes("UTF-8")), Base64.NO_WRAP);
        }

        if(mode.equals(CipherMode.DECRYPT)) {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);

            // DEFAULT decoding also accepts input that contains line breaks. A wrong key or
            // damaged data usually fails the padding check in doFinal and throws
            // BadPaddingException.
            byte[] raw1 = Base64.decode(raw.getBytes(), Base64.DEFAULT);
            byte[] raw2 = cipher.doFinal(raw1);
            encode = new String(raw2);
        }

        return encode;
    }

    public String decrypt(String raw, String key, String initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return process(raw, key, CipherMode.DECRYPT, initVector);
    }

    public String encrypt(String raw, String key, String initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return process(raw, key, CipherMode.ENCRYPT, initVector);
    }

    /**
     * Picks which branch of process runs; each value matches exactly one branch.
     */
    private enum CipherMode {
        ENCRYPT,
        DECRYPT
    }
}
