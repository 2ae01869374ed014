/*
 * Signals a non-2xx answer; the message carries the status and url, e.g. "HTTP status 404 for "
 * followed by the url.
 */
package com.dravitra.android.logic.http;

/**
 * An HTTP request to the url was answered with a status code that is not a success.
 */
public class HttpClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpClientException(String pUrl, int pStatusCode) {
        super("HTTP status " + pStatusCode + " for " + pUrl);
    }
}
