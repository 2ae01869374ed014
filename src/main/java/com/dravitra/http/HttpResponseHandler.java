/*
 * Receives the outcome of one asynchronous HTTP request in stages: the headers, upload and
 * download progress, and then a final call. That call is onSuccess for a 2xx status, the
 * status-and-body onError for other statuses, or the exception onError when no answer came.
 */
package com.dravitra.http;

import com.dravitra.data.StreamableContent;

import java.util.HashMap;

/**
 * Callbacks of an AsyncHttpRequest, all made on the request's own thread. Progress is in percent
 * (0 to 100).
 */
public interface HttpResponseHandler {

    /** The response headers, keys as the server sent them. */
    public void onHeaderAvailable(HashMap<String, String> pHeaders);

    /**
     * Progress of sending the request body.
     */
    public void onSending(double pProgress);

    /**
     * Progress of reading the response body.
     */
    public void onReceiving(double pProgress);

    /** A 2xx answer, with its body. */
    public void onSuccess(int pStatusCode, StreamableContent pBody);

    /** Any other answer, with its body. */
    public void onError(int pStatusCode, StreamableContent pBody);

    /** No answer: the request failed or was canceled. */
    public void onError(Exception pException);
}
