/*
 * Holds a content's type, filename and optional AES settings, and builds the new streams over the
 * raw streams that subclasses provide. Encryption is a salt plus a key derived as SHA-256(salt,
 * passphrase). Anyone who knows the passphrase and gets the salt from the "encryption" JSON info
 * derives the same key. Both stream directions and encrypt use that key with the salt's first 16
 * bytes as IV.
 */
package com.dravitra.data;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content with raw streams (the stored, plain data) and new streams (what travels). With
 * encryption set, the new input stream encrypts what it reads from the raw one and the new output
 * stream decrypts into the raw one; without it both pass the bytes through.
 */
public abstract class StreamableContent {

    private String mContentType;
    private String mFilename;

    /** 32 random bytes; the first 16 are the IV. Null without encryption. */
    private byte[] mSalt;

    /** SHA-256 over salt and passphrase. Null without encryption. */
    private byte[] mKey;

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String pContentType) {
        mContentType = pContentType;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String pFilename) {
        mFilename = pFilename;
    }

    public abstract InputStream openRawInputStream() throws IOException;

    public abstract OutputStream openRawOutputStream() throws IOException;

    public abstract long getRawStreamLength() throws IOException;

    public InputStream openNewInputStream() throws IOException {
        InputStream in = openRawInputStream();
        // Each call builds a fresh cipher, so every stream starts again from the IV.
        return mKey == null ? in : new CipherInputStream(in, makeCipher(Cipher.ENCRYPT_MODE));
    }

    /**
     * With encryption, close() throws an IOException when the data does not decrypt (as with a
     * wrong passphrase).
     */
    public OutputStream openNewOutputStream() throws IOException {
        if (mKey == null) {
            return openRawOutputStream();
        }
        final Cipher cipher = makeCipher(Cipher.DECRYPT_MODE);
        // Decrypted bytes go to a fresh raw output stream; the cipher holds back input until it
        // has whole blocks and, with padding, keeps the last block until doFinal.
        return new FilterOutputStream(openRawOutputStream()) {
            @Override
            public void write(int pByte) throws IOException {
                // Overridden because FilterOutputStream.write(int) writes straight to out, which
                // would pass single bytes on undecrypted.
                write(new byte[] { (byte) pByte }, 0, 1);
            }

            @Override
            public void write(byte[] pBytes, int pOffset, int pLength) throws IOException {
                byte[] plain = cipher.update(pBytes, pOffset, pLength);
                // update returns null when the input so far doesn't complete a block to give out.
                if (plain != null) {
                    out.write(plain);
                }
            }

            @Override
            public void close() throws IOException {
                try {
                    // doFinal checks and strips the padding; out is closed in the finally even
                    // when that check fails.
                    out.write(cipher.doFinal());
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                } finally {
                    out.close();
                }
            }
        };
    }

    /**
     * The length of what travels: with encryption the raw length padded to the next full block.
     */
    public long getNewStreamLength() throws IOException {
        long raw = getRawStreamLength();
        // PKCS5 padding always adds 1 to 16 bytes: 20 raw bytes give 32, and 32 give 48.
        return mKey == null ? raw : (raw / 16 + 1) * 16;
    }

    /**
     * Encrypts with the passphrase and a new random salt.
     */
    public void setEncryption(byte[] pPassphrase) {
        byte[] salt = new byte[32];
        new SecureRandom().nextBytes(salt);
        // The key is derived at once; the salt goes out later through putEncryptionInfo.
        setKey(salt, pPassphrase);
    }

    /**
     * Takes the salt from received "encryption" details.
     */
    public void setEncryption(JSONObject pDetails, byte[] pPassphrase) throws IOException, JSONException {
        setKey(Base64.decode(pDetails.getString("salt")), pPassphrase);
    }

    /**
     * Same settings as the other content (none when it has none).
     */
    public void setEncryption(StreamableContent pOther) {
        // Shares the same salt and key arrays rather than deriving them anew.
        mSalt = pOther.mSalt;
        mKey = pOther.mKey;
    }

    public void disableEncryption() throws IOException {
        mSalt = null;
        mKey = null;
    }

    public byte[] getRawKey() {
        return mKey;
    }

    /**
     * Returns the base64 cipher text of the string, or the string itself without encryption.
     */
    public String encrypt(String pText) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        if (mKey == null) {
            return pText;
        }
        Cipher cipher = CryptoHelper.makeAESCipher(Cipher.ENCRYPT_MODE, mKey, mSalt);
        // Same key and IV as the streams, so equal texts give equal cipher text.
        return Base64.encodeBytes(cipher.doFinal(pText.getBytes(StandardCharsets.UTF_8)));
    }

    public void putEncryptionInfo(JSONObject pData) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("encoding", "base64");
        info.put("cipher", "AES");
        // 256 matches the 32-byte SHA-256 key.
        info.put("keysize", 256);
        info.put("hash", "SHA256");
        // Needs encryption set, since it encodes mSalt; addEncryptionInfoIfNeccessary checks that
        // first.
        info.put("salt", Base64.encodeBytes(mSalt));
        pData.put("encryption", info);
    }

    public void addEncryptionInfoIfNeccessary(JSONObject pData) throws JSONException {
        if (mKey != null) {
            putEncryptionInfo(pData);
        }
    }

    private void setKey(byte[] pSalt, byte[] pPassphrase) {
        mSalt = pSalt;
        // Example: any passphrase with a 32-byte salt yields a 32-byte key, which gives AES-256.
        mKey = CryptoHelper.sha256(pSalt, pPassphrase);
    }

    private Cipher makeCipher(int pMode) throws IOException {
        try {
            return CryptoHelper.makeAESCipher(pMode, mKey, mSalt);
        } catch (GeneralSecurityException e) {
            // Wrapped so stream callers only handle IOException.
            throw new IOException(e);
        }
    }
}
