/*
 * Runs AsyncLinccer and FileCacheService against a local DravitraServer stub, which the JVM uses
 * as its HTTP proxy, so requests meant for the production hosts reach it. Results posted to
 * Handlers become "what:text" strings in a queue, so tests can wait for the codes each operation
 * reports, in order. Tests cover grouping and key lookup, one-to-one and one-to-many sharing,
 * storing and fetching a file, and preference defaults and key extraction.
 */
package com.dravitra.api;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.dravitra.android.logic.crypto.PubkeyStore;
import com.dravitra.android.util.HttpResponseHandlerStub;
import com.dravitra.api.android.AndroidClientConfig;
import com.dravitra.api.android.AsyncLinccer;
import com.dravitra.api.android.FileCacheService;
import com.dravitra.data.Base64;
import com.dravitra.data.CryptoHelper;
import com.dravitra.data.GenericStreamableContent;
import com.dravitra.data.StreamableContent;
import com.dravitra.http.AsyncHttpRequest;
import com.dravitra.stubs.DravitraServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncLinccerTest {

    private static DravitraServer sServer;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server choose a free port, which is read back for the proxy property.
        sServer = DravitraServer.start(0);
        // The standard http.proxyHost and http.proxyPort properties send this JVM's plain http
        // connections to the stub's port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + sServer.getPort());
        AndroidClientConfig.useProductionServers();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private static ClientConfig config() {
        // Each call makes a fresh random client id, so every linccer is a separate client to the
        // server.
        return new ClientConfig("test", null, null, UUID.randomUUID(), "name", null);
    }

    private static AsyncLinccer linccer() throws Exception {
        AsyncLinccer linccer = new AsyncLinccer(config());
        // Every linccer reports the same position before updateEnvironment; the group test relies
        // on that to find all three clients together.
        linccer.onLocationChanged("gps", 52.5, 13.4, 20, 0);
        linccer.updateEnvironment();
        return linccer;
    }

    /** What a handler gets, as "what:text of the payload". */
    private static class Codes extends LinkedBlockingQueue<String> {
        final Handler mHandler;

        Codes() {
            HandlerThread thread = new HandlerThread("codes");
            thread.start();
            // Messages are recorded on the handler's own thread. A JSONObject payload contributes
            // its "text" field and any other payload an empty string, so "4:" is a message that
            // carries no text.
            mHandler = new Handler(thread.getLooper(), msg -> add(msg.what + ":"
                    + (msg.obj instanceof JSONObject ? ((JSONObject) msg.obj).optString("text") : "")));
        }

        String take(int pCount) throws InterruptedException {
            String codes = "";
            for (int i = 0; i < pCount; i++) {
                // Each poll waits up to 20 seconds; on a timeout it appends "null", which then
                // fails the string comparison instead of hanging.
                codes += " " + poll(20, TimeUnit.SECONDS);
            }
            return codes.trim();
        }
    }

    private static Codes share(AsyncLinccer pLinccer, String pCardinality, String pText) throws Exception {
        Codes codes = new Codes();
        pLinccer.asyncShare(pCardinality, new JSONObject().put("text", pText), codes.mHandler);
        return codes;
    }

    private static Codes receive(AsyncLinccer pLinccer, String pCardinality) {
        Codes codes = new Codes();
        pLinccer.asyncReceive(pCardinality, codes.mHandler);
        return codes;
    }

    @Test
    public void groupPeeksSharesAndReceives() throws Exception {
        AsyncLinccer a = linccer(), b = linccer(), c = linccer();
        // Only a announces a key. The loop finds a's pubkey_id in b's view of the group, then
        // checks that b fetches the same key bytes under that id.
        String key = AsyncLinccer.getPublicKeyFromSharedPreferences(mContext);
        a.onPublicKeyChanged(key);
        String keyId = null;
        JSONArray group = b.peek(null).getJSONArray("group");
        for (int i = 0; i < group.length(); i++) {
            assertEquals("name", group.getJSONObject(i).getString("name"));
            if (group.getJSONObject(i).getString("id").equals(a.getClientConfig().getClientId().toString())) {
                keyId = group.getJSONObject(i).getString("pubkey_id");
            }
        }
        assertEquals(3, group.length());
        assertArrayEquals(Base64.decode(key), b.getPublicKey(keyId));

        Codes sharer = share(a, "1:1", "one"), receiver = receive(b, "1:1");
        // Each operation reports two messages, 4 first and then its result. Here the sharer gets 2
        // and the receiver 3, both carrying the text.
        assertEquals("4: 2:one", sharer.take(2));
        assertEquals("4: 3:one", receiver.take(2));

        // one-to-many to b (continuously) and c; meanwhile c alone shares and receives one-to-one
        Codes continuous = new Codes();
        b.asyncReceiveContinuously("1:n", continuous.mHandler);
        sharer = share(a, "1:n", "many");
        receiver = receive(c, "1:n");
        // c's one-to-one share and receive do not pair with each other: the share ends with 1, the
        // receive with 0, and neither carries text.
        Codes nobodyReceived = share(c, "1:1", "x"), nobodyShared = receive(c, "1:1");
        assertEquals("4: 1:", nobodyReceived.take(2));
        assertEquals("4: 0:", nobodyShared.take(2));
        assertEquals("4: 2:many", sharer.take(2));
        assertEquals("4: 3:many", receiver.take(2));
        // The continuous receiver gets only the result message, with no 4 before it.
        assertEquals("3:many", continuous.take(1));
        b.stopReceiveContinuously();

        sharer = share(a, "1:1", "two");
        receiver = receive(b, "1:1");
        // With three one-to-one parties at once, all three end with -3 and no text.
        assertEquals("4: -3:", receive(c, "1:1").take(2));
        assertEquals("4: -3:", sharer.take(2));
        assertEquals("4: -3:", receiver.take(2));
        // After stopReceiveContinuously, nothing more arrives within six seconds, although a
        // shared again.
        assertNull(continuous.poll(6, TimeUnit.SECONDS));
    }

    /**
     * The service is constructed here rather than started, so init is called directly. onBind is
     * abstract in Service, and null is returned because nothing binds.
     */
    private static class Cache extends FileCacheService {
        Cache() {
            init(config());
        }

        @Override
        public IBinder onBind(Intent pIntent) {
            return null;
        }
    }

    @Test
    public void storedFileIsFetched() throws Exception {
        GenericStreamableContent file = new GenericStreamableContent(), fetched = new GenericStreamableContent();
        file.setContentType("text/plain");
        file.setFilename("a.txt");
        file.openRawOutputStream().write("bytes".getBytes());
        final LinkedBlockingQueue<StreamableContent> done = new LinkedBlockingQueue<StreamableContent>();
        // store's success body prints as the same URL it returns, which the next line checks.
        final String url = new Cache().store(file, 60, new HttpResponseHandlerStub() {
            @Override
            public void onSuccess(int pStatusCode, StreamableContent pBody) {
                done.add(pBody);
            }
        });
        assertEquals(url, done.poll(20, TimeUnit.SECONDS).toString());
        // A separate Cache instance fetches the stored URL into fetched.
        new Cache().fetch(url, fetched, new HttpResponseHandlerStub() {
            @Override
            public void onHeaderAvailable(HashMap<String, String> pHeaders) {
                // When the headers arrive, setTypeAndFilename copies the content type and the
                // filename into fetched, which the last assertion checks.
                AsyncHttpRequest.setTypeAndFilename(fetched, pHeaders, url);
            }

            @Override
            public void onSuccess(int pStatusCode, StreamableContent pBody) {
                done.add(pBody);
            }
        });
        // The fetch reports the same content object it was handed as the target.
        assertSame(fetched, done.poll(20, TimeUnit.SECONDS));
        assertEquals("text/plain a.txt bytes", fetched.getContentType() + " " + fetched.getFilename() + " " + fetched);
    }

    @Test
    public void preferencesHaveDefaults() {
        // With nothing stored yet, each flag returns the default passed in.
        assertTrue(AsyncLinccer.getFlagFromSharedPreferences(mContext, "transmit_keyphrase", true));
        assertFalse(AsyncLinccer.getFlagFromSharedPreferences(mContext, "use_encryption", false));
        assertNull(AsyncLinccer.getUserNameFromSharedPreferences(mContext));
        // The client id reads as a UUID string, and a second read gives the same value.
        String id = AsyncLinccer.getClientIdFromSharedPreferences(mContext);
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, AsyncLinccer.getClientIdFromSharedPreferences(mContext));
        String passphrase = AsyncLinccer.getEncryptionKeyFromSharedPreferences(mContext);
        assertEquals(passphrase, AsyncLinccer.getEncryptionKeyFromSharedPreferences(mContext));
        // The passphrase is stable across reads and differs from the client id.
        assertNotEquals(id, passphrase);
    }

    @Test
    public void keyForThisClientIsExtracted() throws Exception {
        byte[] secret = "secret".getBytes();
        // secret is encrypted for this client's id with the public key from its own preferences;
        // extractKey has to find that entry and recover the same bytes.
        JSONObject password = PubkeyStore.makeEncryptedKeys(Collections.singletonMap(
                AsyncLinccer.getClientIdFromSharedPreferences(mContext),
                CryptoHelper.makePublicRSA1024Key(Base64.decode(AsyncLinccer.getPublicKeyFromSharedPreferences(mContext)))),
                secret);
        assertArrayEquals(secret, AsyncLinccer.extractKey(mContext, password));
    }
}
