/*
 * Runs AsyncHttpGet and AsyncHttpPut against an in-process JDK HttpServer on a free local port,
 * started and stopped around each test. A Recorder registered as the response handler keeps the
 * last status, body, headers and progress values. It releases a latch on any final callback, so
 * run can wait for the request to finish. setTypeAndFilename is also checked on its own for header
 * values and the URL fallback.
 */
package com.dravitra.http;

import static org.junit.Assert.*;

import com.dravitra.data.GenericStreamableContent;
import com.dravitra.data.StreamableContent;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AsyncHttpRequestTest {

    private HttpServer mServer;
    private String mBase;
    private byte[] mReceived;

    /** Records what a request reports. */
    static class Recorder implements HttpResponseHandler {
        /**
         * Every final callback counts this down, so run returns after success or error; a request
         * that never finishes fails the 10-second wait.
         */
        final CountDownLatch done = new CountDownLatch(1);
        HashMap<String, String> headers;
        double sent, received;
        int status;
        StreamableContent body;

        public void onHeaderAvailable(HashMap<String, String> pHeaders) { headers = pHeaders; }
        public void onSending(double pProgress) { sent = pProgress; }
        public void onReceiving(double pProgress) { received = pProgress; }
        public void onSuccess(int pStatus, StreamableContent pBody) { status = pStatus; body = pBody; done.countDown(); }
        /**
         * The status is negated so one field separates an error reply from a success: a 404 is
         * stored as -404.
         */
        public void onError(int pStatus, StreamableContent pBody) { status = -pStatus; body = pBody; done.countDown(); }
        /**
         * An exception only releases the latch, leaving status at 0 and body null, which the
         * status assertions then reject.
         */
        public void onError(Exception e) { done.countDown(); }

        Recorder run(AsyncHttpRequest pRequest) throws InterruptedException {
            pRequest.registerResponseHandler(this);
            pRequest.start();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path. PUT stores its body and answers 201 with the byte count.
        // GET /file answers 50000 bytes of 7 as image/png. Anything else gets 404 with "gone".
        mServer.createContext("/", x -> {
            byte[] answer;
            int status = 200;
            if (x.getRequestMethod().equals("PUT")) {
                mReceived = x.getRequestBody().readAllBytes();
                answer = ("got " + mReceived.length).getBytes();
                status = 201;
            } else if (x.getRequestURI().getPath().equals("/file")) {
                answer = new byte[50000];
                Arrays.fill(answer, (byte) 7);
                x.getResponseHeaders().add("Content-Type", "image/png");
            } else {
                answer = "gone".getBytes();
                status = 404;
            }
            // Passing the exact length makes the JDK server send a fixed Content-Length header
            // before the body is written.
            x.sendResponseHeaders(status, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        mServer.start();
        // The address was bound with port 0, so the actual port is read back here.
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void getWritesBodyIntoTargetWithHeadersAndProgress() throws Exception {
        AsyncHttpGet get = new AsyncHttpGet(mBase + "/file");
        GenericStreamableContent target = new GenericStreamableContent();
        get.setResponseContent(target);
        Recorder r = new Recorder().run(get);
        assertEquals(200, r.status);
        assertSame(target, r.body);
        assertEquals(50000, target.getRawStreamLength());
        // The JDK server normalizes header names to this form, and the map keeps them as received,
        // so the lookup has to use "Content-type".
        assertEquals("image/png", r.headers.get("Content-type"));
        // Progress is a percentage and reaches 100.0 once the whole body has been read.
        assertEquals(100.0, r.received, 0);
    }

    @Test
    public void putSendsEncryptedBody() throws Exception {
        GenericStreamableContent content = new GenericStreamableContent();
        content.openRawOutputStream().write(new byte[30000]);
        content.setEncryption("k".getBytes());
        Recorder r = new Recorder().run(new AsyncHttpPut(mBase + "/up", content));
        assertEquals(201, r.status);
        // 30000 plain bytes arrive as 30016, so the encrypted body is 16 bytes longer.
        assertEquals("got 30016", r.body.toString());
        assertEquals(100.0, r.sent, 0);
    }

    @Test
    public void notFoundReachesOnErrorWithBody() throws Exception {
        Recorder r = new Recorder().run(new AsyncHttpGet(mBase + "/nothing"));
        assertEquals(-404, r.status);
        // The body of an error reply is still delivered and reads as the server's "gone".
        assertEquals("gone", r.body.toString());
    }

    @Test
    public void typeAndFilenameFromHeadersElseUrl() {
        GenericStreamableContent content = new GenericStreamableContent();
        HashMap<String, String> headers = new HashMap<String, String>();
        // Header names match regardless of case, and the Content-Type parameters after ";" are
        // dropped.
        headers.put("content-type", "text/plain; charset=utf-8");
        headers.put("CONTENT-DISPOSITION", "attachment; filename=\"my notes.txt\"");
        AsyncHttpRequest.setTypeAndFilename(content, headers, "http://h/abc");
        assertEquals("text/plain", content.getContentType());
        assertEquals("my notes.txt", content.getFilename());

        headers.remove("CONTENT-DISPOSITION");
        // Without a disposition header, the filename is the URL's last path segment with the query
        // left off, here f1d2.
        AsyncHttpRequest.setTypeAndFilename(content, headers, "http://h/dir/f1d2?x=1");
        assertEquals("f1d2", content.getFilename());
    }
}
