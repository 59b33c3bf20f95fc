/*
 * Collects the SDK's crypto and file helpers: random alphanumeric strings, SHA-256 hex digests,
 * triple DES with a 16- or 24-byte key, RSA key parsing, PKCS#1 encryption, SHA256withRSA signing,
 * and whole-file reads and writes. Most helpers report failure by returning null or false instead
 * of throwing, so a caller has to check each result. digest instead wraps its failure in
 * IllegalStateException.
 */
package com.tallavo.sdk.eid;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private static final String TAG = "EIDSDK";
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) is uniform over 0..61, so each character carries about 5.95 bits. Length
            // 24 gives about 143 bits, and length 0 gives an empty string.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    // SHA-256 of data as 64 hex characters
    public static String digest(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                // Formatter prints a negative byte as unsigned, so 0xFF becomes "ff", and the 32
                // digest bytes give exactly 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // triple DES, ECB, PKCS#5 padding; a 16-byte key is two-key triple DES (K1 K2 K1)
    public static byte[] encrypt(byte[] key, byte[] data) {
        return tdes(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) {
        return tdes(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] tdes(int mode, byte[] key, byte[] data) {
        try {
            byte[] k = new byte[24];
            // Any length but 16 copies 24 bytes. A longer key is cut to its first 24, and a
            // shorter one makes arraycopy throw, so the method returns null.
            System.arraycopy(key, 0, k, 0, key.length == 16 ? 16 : 24);
            if (key.length == 16) {
                // Repeats K1 at the end: key bytes 0..15 become 0..15 followed by 0..7.
                System.arraycopy(key, 0, k, 16, 8);
            }
            // PKCS5 padding always adds 1 to 8 bytes, so 20 bytes of plain text give 24 bytes of
            // cipher text, and 16 bytes also give 24.
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static RSAPublicKey parsePublicKey(byte[] x509) {
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
        } catch (Exception e) {
            return null;
        }
    }

    public static PrivateKey parsePrivateKey(byte[] pkcs8) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] rsaEncrypt(RSAPublicKey key, byte[] data) {
        try {
            // PKCS#1 v1.5 padding costs 11 bytes, so a 2048-bit key takes at most 245 bytes;
            // longer data makes doFinal throw and the result null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] rsaSign(PrivateKey key, byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readFile(File file) {
        try {
            // A missing file and a read error both give null, while an existing empty file gives
            // an empty array.
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeFile(File file, byte[] data) {
        // Null data, such as a failed encrypt's result, returns false before the file is opened,
        // so the file keeps its old content.
        if (data == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
