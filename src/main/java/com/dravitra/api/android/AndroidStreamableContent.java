/*
 * Binds StreamableContent's raw streams to an Android URI. File URIs go straight to java.io on
 * their path, and every other accepted scheme goes through the ContentResolver. setDataUri must
 * run before any stream or length call, because those read mDataUri without a check. The
 * encryption overrides let the base class derive its key and also keep the passphrase itself for
 * getCryptoKeyphrase.
 */
package com.dravitra.api.android;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.dravitra.data.StreamableContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content whose raw data is what its data URI points at: a file for file URIs, else whatever the
 * content resolver opens.
 */
public class AndroidStreamableContent extends StreamableContent {

    private final ContentResolver mContentResolver;

    private Uri mDataUri;

    /**
     * Kept beside the base class's derived key, which alone can't give the passphrase back; every
     * path that sets or clears encryption updates it.
     */
    private byte[] mCryptoKeyphrase;

    public AndroidStreamableContent(ContentResolver pContentResolver) {
        mContentResolver = pContentResolver;
    }

    /**
     * The passphrase given with the encryption, null without one.
     */
    public byte[] getCryptoKeyphrase() {
        return mCryptoKeyphrase;
    }

    @Override
    public void setEncryption(byte[] pPassphrase) {
        super.setEncryption(pPassphrase);
        mCryptoKeyphrase = pPassphrase;
    }

    @Override
    public void setEncryption(JSONObject pDetails, byte[] pPassphrase) throws IOException, JSONException {
        super.setEncryption(pDetails, pPassphrase);
        mCryptoKeyphrase = pPassphrase;
    }

    @Override
    public void disableEncryption() throws IOException {
        super.disableEncryption();
        mCryptoKeyphrase = null;
    }

    public Uri getDataUri() {
        return mDataUri;
    }

    /**
     * Takes URIs of the schemes a content resolver opens: content, file and android.resource.
     */
    public void setDataUri(Uri pDataUri) throws BadContentResolverUriException {
        // A null URI gets a null scheme, so it fails the check below and throws instead of being
        // stored; so does any other scheme, such as http.
        String scheme = pDataUri == null ? null : pDataUri.getScheme();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)
                && !ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            throw new BadContentResolverUriException("can't open " + pDataUri);
        }
        mDataUri = pDataUri;
    }

    private File getFile() {
        // Null for every scheme but file, which tells the stream and length methods to go through
        // the content resolver instead.
        return ContentResolver.SCHEME_FILE.equals(mDataUri.getScheme()) ? new File(mDataUri.getPath()) : null;
    }

    @Override
    public InputStream openRawInputStream() throws IOException {
        File file = getFile();
        return file != null ? new FileInputStream(file) : mContentResolver.openInputStream(mDataUri);
    }

    @Override
    public OutputStream openRawOutputStream() throws IOException {
        File file = getFile();
        return file != null ? new FileOutputStream(file) : mContentResolver.openOutputStream(mDataUri);
    }

    @Override
    public long getRawStreamLength() throws IOException {
        File file = getFile();
        if (file != null) {
            return file.length();
        }
        // Opened only to learn the length and closed at once; the length can be
        // AssetFileDescriptor.UNKNOWN_LENGTH (-1) when the provider doesn't know it.
        AssetFileDescriptor descriptor = mContentResolver.openAssetFileDescriptor(mDataUri, "r");
        long length = descriptor.getLength();
        descriptor.close();
        return length;
    }
}
