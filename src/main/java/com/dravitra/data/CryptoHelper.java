/*
 * Static helpers for key handling: RSA keys rebuilt from their X.509 and PKCS#8 encodings, and
 * one-shot RSA with PKCS#1 v1.5 padding for small secrets. AES/CBC ciphers are keyed from a
 * 32-byte hash, and SHA-256 output can be turned into hex. Each call makes a new Cipher or digest,
 * so none are shared across threads.
 */
package com.dravitra.data;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    public static PublicKey makePublicRSA1024Key(byte[] pX509) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pX509));
    }

    public static PrivateKey makePrivateRSA1024Key(byte[] pPkcs8) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pPkcs8));
    }

    public static byte[] encryptRSA(PublicKey pKey, byte[] pData) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return rsa(Cipher.ENCRYPT_MODE, pKey, pData);
    }

    public static byte[] decryptRSA(PrivateKey pKey, byte[] pData) throws GeneralSecurityException {
        return rsa(Cipher.DECRYPT_MODE, pKey, pData);
    }

    private static byte[] rsa(int pMode, Key pKey, byte[] pData) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(pMode, pKey);
        // One doFinal covers the whole input: with a 1024-bit key PKCS#1 padding takes at most 117
        // bytes in, and decrypting with a wrong key or corrupted data throws BadPaddingException.
        return cipher.doFinal(pData);
    }

    /**
     * AES/CBC/PKCS5Padding with the first 16 bytes of the salt as IV.
     */
    public static Cipher makeAESCipher(int pMode, byte[] pKey, byte[] pSalt) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must be 16, 24 or 32 bytes; a SHA-256 key is 32, which makes AES-256. The salt
        // needs at least 16 bytes, else IvParameterSpec throws.
        cipher.init(pMode, new SecretKeySpec(pKey, "AES"), new IvParameterSpec(pSalt, 0, 16));
        return cipher;
    }

    /**
     * SHA-256 over the parts in order.
     */
    public static byte[] sha256(byte[]... pParts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : pParts) {
                // Feeding the parts one after another hashes their concatenation, so sha256(a, b)
                // equals the hash of a followed by b.
                digest.update(part);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String toHex(byte[] pBytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : pBytes) {
            // Formatter treats a negative byte as unsigned, so -85 gives "ab" and each byte stays
            // two digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
