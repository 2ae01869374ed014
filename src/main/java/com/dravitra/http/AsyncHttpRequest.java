/*
 * Each request is configured with headers, a handler and optional target content, then start()
 * runs perform on a new thread. That thread connects, sends the body, passes headers to the
 * handler and copies the response. It ends in onSuccess, onError(status, body) or
 * onError(exception). registerResponseHandler must come before start, since every path calls
 * mHandler. cancel may come from any thread: it sets a volatile flag that copy checks and
 * disconnects the live connection.
 */
package com.dravitra.http;

import com.dravitra.data.GenericStreamableContent;
import com.dravitra.data.StreamableContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP request run on its own thread through HttpURLConnection, so the JVM's proxy settings
 * apply. The response body goes into a new GenericStreamableContent, or on success into the new
 * output stream of the content given to setResponseContent.
 */
public abstract class AsyncHttpRequest {

    /**
     * Takes the filename, quoted or not, up to a quote or semicolon: both filename="a.pdf" and
     * filename=a.pdf; size=3 give a.pdf.
     */
    private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]*)");

    private final String mUrl;
    private final HashMap<String, String> mRequestHeaders = new HashMap<String, String>();
    private HttpResponseHandler mHandler;
    private StreamableContent mResponseContent;
    private Thread mThread;
    private volatile HttpURLConnection mConnection;
    private volatile boolean mCanceled = false;

    public AsyncHttpRequest(String pUrl) {
        mUrl = pUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    public void registerResponseHandler(HttpResponseHandler pHandler) {
        mHandler = pHandler;
    }

    public void setRequestHeader(String pName, String pValue) {
        mRequestHeaders.put(pName, pValue);
    }

    public void setResponseContent(StreamableContent pTarget) {
        mResponseContent = pTarget;
    }

    public void start() {
        mThread = new Thread() {
            @Override
            public void run() {
                perform();
            }
        };
        mThread.start();
    }

    public boolean isRunning() {
        return mThread != null && mThread.isAlive();
    }

    /**
     * Stops the transfer; the handler then gets onError(Exception).
     */
    public void cancel() {
        mCanceled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    protected abstract String getMethod();

    /**
     * Writes the request body; there is none by default.
     */
    protected void sendBody(HttpURLConnection pConnection) throws IOException {
    }

    private void perform() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // Published before anything can block, so a cancel during connecting or sending can
            // disconnect it.
            mConnection = connection;
            connection.setRequestMethod(getMethod());
            for (Map.Entry<String, String> header : mRequestHeaders.entrySet()) {
                // Headers must be set before sendBody and getResponseCode connect, since
                // HttpURLConnection refuses request properties afterwards.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            sendBody(connection);
            int status = connection.getResponseCode();

            HashMap<String, String> headers = new HashMap<String, String>();
            for (String name : connection.getHeaderFields().keySet()) {
                // The status line comes under a null key and is skipped; for repeated headers
                // getHeaderField gives the last value.
                if (name != null) {
                    headers.put(name, connection.getHeaderField(name));
                }
            }
            mHandler.onHeaderAvailable(headers);

            boolean ok = status / 100 == 2;
            // Only a 2xx body goes to the caller's content; an error body always goes to a fresh
            // in-memory content, so it never overwrites or is decrypted into the target.
            StreamableContent body = ok && mResponseContent != null ? mResponseContent : new GenericStreamableContent();
            // getErrorStream can be null when the server sent no body, which leaves the body
            // empty.
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            OutputStream out = body.openNewOutputStream();
            if (in != null) {
                copy(in, out, connection.getContentLengthLong(), false);
                in.close();
            }
            // Closing also finishes decryption for encrypted targets and throws if the data won't
            // decrypt, which lands in onError(exception).
            out.close();
            connection.disconnect();
            if (ok) {
                mHandler.onSuccess(status, body);
            } else {
                mHandler.onError(status, body);
            }
        } catch (Exception e) {
            // Also catches exceptions thrown by the handler's own callbacks above.
            mHandler.onError(e);
        }
    }

    /**
     * Copies the stream, reporting progress in percent when the length is known.
     */
    protected void copy(InputStream pIn, OutputStream pOut, long pLength, boolean pSending) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int count;
        while ((count = pIn.read(buffer)) != -1) {
            // Checked after each read, so a cancel takes effect at the next buffer; a disconnect
            // can also make read itself throw.
            if (mCanceled) {
                throw new InterruptedIOException("canceled");
            }
            pOut.write(buffer, 0, count);
            done += count;
            if (pLength > 0) {
                // Example: 20000 bytes in 8192-byte reads report 40.96, 81.92 and 100; min caps it
                // when more arrives than announced, and an unknown length (-1) reports nothing.
                double percent = Math.min(100.0, 100.0 * done / pLength);
                if (pSending) {
                    mHandler.onSending(percent);
                } else {
                    mHandler.onReceiving(percent);
                }
            }
        }
    }

    /**
     * Sets the content type from Content-Type (without parameters) and the filename from
     * Content-Disposition, else from the last segment of the url's path. Header names match in any
     * case.
     */
    public static void setTypeAndFilename(StreamableContent pContent, HashMap<String, String> pHeaders, String pUrl) {
        String type = null;
        // Empty rather than null so the matcher below still runs and simply finds nothing when the
        // header is absent.
        String disposition = "";
        for (Map.Entry<String, String> header : pHeaders.entrySet()) {
            if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                type = header.getValue();
            } else if ("Content-Disposition".equalsIgnoreCase(header.getKey())) {
                disposition = header.getValue();
            }
        }
        if (type != null) {
            // "text/plain; charset=utf-8" becomes "text/plain".
            pContent.setContentType(type.split(";")[0].trim());
        }
        Matcher matcher = FILENAME.matcher(disposition);
        if (matcher.find()) {
            pContent.setFilename(matcher.group(1));
        } else {
            // Strips the query and fragment, then everything up to the last slash: a path
            // a/b.txt?x=1 gives b.txt.
            pContent.setFilename(pUrl.replaceAll("[?#].*", "").replaceAll(".*/", ""));
        }
    }
}
