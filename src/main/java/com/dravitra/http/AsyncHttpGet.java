/*
 * Request that sends GET with no body, using the base class's default sendBody.
 */
package com.dravitra.http;

public class AsyncHttpGet extends AsyncHttpRequest {

    public AsyncHttpGet(String pUrl) {
        super(pUrl);
    }

    @Override
    protected String getMethod() {
        return "GET";
    }
}
