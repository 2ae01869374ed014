package com.dravitra.android.logic.transfer;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.util.StartUpHelper;
import com.dravitra.api.ClientConfig;
import com.dravitra.api.android.AsyncLinccer;
import com.dravitra.api.android.FileCacheService;
import com.dravitra.data.StreamableContent;
import com.dravitra.http.HttpResponseHandler;

import java.util.UUID;

/**
 * The central control. TransferService enables communication between Apps and
 * Dravitra Service.
 * 
 * It is possible to start a download by calling fetch() and to upload
 * a file by calling store(). Progress and results of the transfers can
 * be observed by a TransferStatusListener.
 * 
 * The FileCacheService sets up the Dravitra Cache framework and offers methods to
 * retrieve local caches files for remote URLs. See FileCacheService.fetch()
 */
public class TransferService extends FileCacheService {

    /**
     * Time in seconds the uploaded content exists on the Dravitra Server.
     */
    private static final int LIFE_TIME_ON_SERVER = 10800;

    /**
     * The internal binder interface.
     */
    private final LocalBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // set API userName and userID if available
        UUID clientId = UUID.fromString(AsyncLinccer
                .getClientIdFromSharedPreferences(this));
        String clientName = AsyncLinccer.getUserNameFromSharedPreferences(this);
        ClientConfig config = new ClientConfig("Dravitra/"
                + StartUpHelper.getVersionName(this) + " Android",
                "YOUR_APP_ID" /* app id */,
                "YOUR_APP_MAC_KEY" /* app mac key */, clientId,
                clientName, null);
        // init runs after super.onCreate() so the configuration is applied to a service that is
        // already set up.
        init(config);
    }

    public void fetch(String url, ExchangeObject exchangeObject,
            TransferStatusListener callback) {
        // The callback is wrapped in a Download, so the content reaches history before the caller
        // is told it succeeded.
        super.fetch(url, exchangeObject, new Download(url, exchangeObject,
                callback));
    }

    /**
     * Calls FileCacheService.store() to upload a Content Item.
     * 
     * This call is non-blocking.
     * 
     * @param exchangeObject
     *            the generic Dravitra Content Object holding the file
     * @param callback
     *            the callback listener for output
     * @return the url in the Dravitra Distribution which can be accessed for 3
     *         hours
     * @throws Exception
     *             if an error occurs
     */
    public String store(ExchangeObject exchangeObject,
            TransferStatusListener callback) throws Exception {
        // 10800 seconds is 3 hours, the lifetime stated for the returned url.
        return super.store(exchangeObject, LIFE_TIME_ON_SERVER,
                new Upload(exchangeObject, callback));
    }

    /**
     * Calls FileCacheService.store() to upload a StreamableContent. This
     * interface can be used to upload streams of data.
     * 
     * This call is non-blocking.
     * 
     * @param data
     *            the content to be uploaded
     * @param pHandler
     *            the handler for the http responses
     * @return the url in the Dravitra Distribution which can be accessed for 3
     *         hours
     * @throws Exception
     *             if an error occurs
     */
    public String store(StreamableContent data, HttpResponseHandler pHandler)
            throws Exception {
        return super.store(data, LIFE_TIME_ON_SERVER, pHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent pIntent) {
        boolean wasSuccessful = super.onUnbind(pIntent);
        // Every unbind passes through stopWhenAllLoadsFinished, after the base unbind has run.
        stopWhenAllLoadsFinished();
        return wasSuccessful;
    }

    /**
     * The internal binder interface. Use getService() to retrieve service
     * instance.
     */
    public class LocalBinder extends Binder {
        /**
         * The binder returns this instance directly, so it is usable only by clients in the same
         * process.
         */
        public TransferService getService() {
            return TransferService.this;
        }
    }

}
