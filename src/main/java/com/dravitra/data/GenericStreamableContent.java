/*
 * Keeps the raw data in a byte buffer; each input stream reads a copy taken when it opens, so
 * later writes don't reach it.
 */
package com.dravitra.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Content held in memory. Each raw output stream replaces what was held.
 */
public class GenericStreamableContent extends StreamableContent {

    private ByteArrayOutputStream mData = new ByteArrayOutputStream();

    @Override
    public InputStream openRawInputStream() {
        return new ByteArrayInputStream(mData.toByteArray());
    }

    @Override
    public OutputStream openRawOutputStream() {
        // A new buffer for each output stream, so writing starts empty and the length reflects
        // only the latest write.
        mData = new ByteArrayOutputStream();
        return mData;
    }

    @Override
    public long getRawStreamLength() {
        return mData.size();
    }

    /**
     * The content as UTF-8 text.
     */
    @Override
    public String toString() {
        return new String(mData.toByteArray(), StandardCharsets.UTF_8);
    }
}
