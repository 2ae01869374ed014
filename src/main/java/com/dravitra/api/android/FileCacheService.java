/*
 * Wraps each transfer's handler so that the transfer leaves mLoads after the caller's success or
 * error callback. The map is guarded by the instance lock through the synchronized methods. After
 * stopWhenAllLoadsFinished, any removal that empties the map stops the service. init must run
 * first, since start reads mConfig for the User-Agent.
 */
package com.dravitra.api.android;

import android.app.Service;

import com.dravitra.api.ClientConfig;
import com.dravitra.data.StreamableContent;
import com.dravitra.http.AsyncHttpGet;
import com.dravitra.http.AsyncHttpPut;
import com.dravitra.http.AsyncHttpRequest;
import com.dravitra.http.HttpResponseHandler;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Uploads content to the file cache and downloads it from there in the background, keeping the
 * running transfers by URL.
 */
public abstract class FileCacheService extends Service {

    /**
     * Keyed by URL, so a second transfer of the same URL replaces the first here; finished removes
     * an entry only if it still holds that same request.
     */
    private final HashMap<String, AsyncHttpRequest> mLoads = new HashMap<String, AsyncHttpRequest>();

    private ClientConfig mConfig;

    private boolean mStopWhenAllLoadsFinished = false;

    public void init(ClientConfig pConfig) {
        mConfig = pConfig;
    }

    /**
     * Starts uploading the content's new stream and returns the URL it will have, which it keeps
     * for the given seconds.
     */
    public String store(StreamableContent pContent, int pSecondsToLive, HttpResponseHandler pHandler) {
        // A random UUID path gives each upload its own URL; the expiry goes only on the PUT, so
        // the returned URL carries no query.
        String url = ClientConfig.getFileCacheUri() + "/" + UUID.randomUUID();
        AsyncHttpRequest put = new AsyncHttpPut(url + "?expires_in=" + pSecondsToLive, pContent);
        put.setRequestHeader("Content-Type", pContent.getContentType());
        put.setRequestHeader("Content-Disposition", "attachment; filename=\"" + pContent.getFilename() + "\"");
        start(url, put, pHandler);
        return url;
    }

    /**
     * Starts downloading into the content's new output stream.
     */
    public void fetch(String pUrl, StreamableContent pContent, HttpResponseHandler pHandler) {
        AsyncHttpRequest get = new AsyncHttpGet(pUrl);
        get.setResponseContent(pContent);
        start(pUrl, get, pHandler);
    }

    /**
     * Stops the transfer of that URL; its handler gets onError(Exception).
     */
    public synchronized void cancel(String pUrl) {
        // Removed before cancelling, so the error callback that follows finds nothing of its own
        // to remove.
        AsyncHttpRequest load = mLoads.remove(pUrl);
        if (load == null) {
            throw new NoSuchElementException("no transfer of " + pUrl);
        }
        load.cancel();
        stopIfDone();
    }

    /**
     * Stops the service now, or when the last running transfer ends.
     */
    public synchronized void stopWhenAllLoadsFinished() {
        mStopWhenAllLoadsFinished = true;
        stopIfDone();
    }

    private synchronized void start(final String pUrl, final AsyncHttpRequest pLoad, final HttpResponseHandler pHandler) {
        pLoad.setRequestHeader("User-Agent", mConfig.getApplicationName());
        pLoad.registerResponseHandler(new HttpResponseHandler() {
            @Override
            public void onHeaderAvailable(HashMap<String, String> pHeaders) {
                pHandler.onHeaderAvailable(pHeaders);
            }

            @Override
            public void onSending(double pProgress) {
                pHandler.onSending(pProgress);
            }

            @Override
            public void onReceiving(double pProgress) {
                pHandler.onReceiving(pProgress);
            }

            @Override
            public void onSuccess(int pStatusCode, StreamableContent pBody) {
                pHandler.onSuccess(pStatusCode, pBody);
                // Callbacks run on the transfer thread; finished takes the lock, so it waits while
                // start still holds it.
                finished(pUrl, pLoad);
            }

            @Override
            public void onError(int pStatusCode, StreamableContent pBody) {
                pHandler.onError(pStatusCode, pBody);
                finished(pUrl, pLoad);
            }

            @Override
            public void onError(Exception pException) {
                pHandler.onError(pException);
                finished(pUrl, pLoad);
            }
        });
        // Registered before start() so a transfer that ends at once still finds its entry to
        // remove.
        mLoads.put(pUrl, pLoad);
        pLoad.start();
    }

    private synchronized void finished(String pUrl, AsyncHttpRequest pLoad) {
        // The two-argument remove leaves a newer transfer under the same URL in place.
        mLoads.remove(pUrl, pLoad);
        stopIfDone();
    }

    /**
     * Callers hold the lock, so the emptiness check and stopSelf see a settled map.
     */
    private void stopIfDone() {
        if (mStopWhenAllLoadsFinished && mLoads.isEmpty()) {
            stopSelf();
        }
    }
}
