/*
 * Uploads a StreamableContent's new stream as a PUT body, reporting send progress through the
 * inherited copy.
 */
package com.dravitra.http;

import com.dravitra.data.StreamableContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends the body's new stream in chunks; its new length only measures the progress, since a
 * subclass may give the plain length of what travels encrypted.
 */
public class AsyncHttpPut extends AsyncHttpRequest {

    private final StreamableContent mBody;

    public AsyncHttpPut(String pUrl, StreamableContent pBody) {
        super(pUrl);
        mBody = pBody;
    }

    @Override
    protected String getMethod() {
        return "PUT";
    }

    @Override
    protected void sendBody(HttpURLConnection pConnection) throws IOException {
        // Read before the stream is opened, and used for progress only.
        long length = mBody.getNewStreamLength();
        pConnection.setDoOutput(true);
        // Chunked mode streams the body in 8192-byte chunks instead of buffering it whole, and
        // needs no Content-Length up front.
        pConnection.setChunkedStreamingMode(8192);
        InputStream in = mBody.openNewInputStream();
        OutputStream out = pConnection.getOutputStream();
        // pSending true routes progress to onSending.
        copy(in, out, length, true);
        in.close();
        out.close();
    }
}
