/*
 * Sends a form POST and judges it only by its status code; the response body is never read.
 */
package com.dravitra.android.logic.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpHelper {

    /**
     * POSTs the params form-urlencoded; an answer that is not 2xx throws HttpClientException.
     */
    public static void postUrlEncoded(String pUrl, Map<String, String> pParams) throws IOException, HttpClientException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : pParams.entrySet()) {
            // The separator goes before every pair but the first, giving "a=1&b=2" with no
            // trailing '&'; an empty map sends an empty body.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // Only the cast to HttpURLConnection is assumed, so a url whose scheme is not http or
        // https fails here with ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(pUrl).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 204 give 2 and pass, while 302
            // gives 3 and 404 gives 4, so both throw.
            if (status / 100 != 2) {
                throw new HttpClientException(pUrl, status);
            }
        } finally {
            // Also runs when the status check throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
