package com.dravitra.android.logic.transfer;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.logic.http.HttpClientException;
import com.dravitra.data.StreamableContent;
import com.dravitra.http.HttpResponseHandler;

import java.util.HashMap;

/**
 * Is a general wrapper for any kind of request made by the client.
 * 
 */
public class Transfer implements HttpResponseHandler {

    /**
     * The statusListener to be callback http responses and inform evtl. views
     */
    protected final TransferStatusListener mStatusListener;

    /**
     * The ExchangeObject is a generic representation of the transferred
     * content. Passed by constructor.
     */
    protected final ExchangeObject mExchangeObject;

    /**
     * For uploads this stays null until onSuccess, so errors reported earlier carry a null url.
     */
    protected String mUrl;


	/**
     * Constructor.
     * 
     * @param url
     *            the url to be retrieved
     * @param exchangeObject
     *            the ExchangeObject
     * @param statusListener
     *            takes care of view notifications when loads are running
     */
    public Transfer(String url, ExchangeObject exchangeObject, TransferStatusListener statusListener) {
        mStatusListener = statusListener;
        mExchangeObject = exchangeObject;
        mUrl = url;
    }

    /**
     * Constructor without url, for transfers whose url is not known before
     * the load terminated.
     * 
     * @param exchangeObject
     *            the ExchangeObject
     * @param statusListener
     *            takes care of view notifications when loads are running
     */
    protected Transfer(ExchangeObject exchangeObject, TransferStatusListener statusListener) {
        mStatusListener = statusListener;
        mExchangeObject = exchangeObject;
    }

    public String getUrl() {
        return mUrl;
    }

    public ExchangeObject getExchangeObject() {
        return mExchangeObject;
    }

    /**
     * Builds an HttpClientException from the url and status code, so the listener sees one error
     * type for both HTTP failures and exceptions.
     */
    @Override
    public void onError(int statusCode, StreamableContent body) {
        // Every listener call is synchronized on the listener itself. A listener shared by several
        // transfers therefore receives one callback at a time.
        synchronized (mStatusListener) {
            mStatusListener.onTransferError(this, new HttpClientException(mUrl,
                    statusCode));
        }
    }

    @Override
    public void onError(Exception e) {
        synchronized (mStatusListener) {
            mStatusListener.onTransferError(this, e);
        }
    }

    /**
     * Does nothing here. Download overrides it to read the content type and filename.
     */
    @Override
    public void onHeaderAvailable(HashMap<String, String> headers) {
    }

    @Override
    public void onReceiving(double progress) {
        synchronized (mStatusListener) {
            mStatusListener.onTransferProgress(this, progress);
        }
    }

    @Override
    public void onSending(double progress) {
        synchronized (mStatusListener) {
            mStatusListener.onTransferProgress(this, progress);
        }
    }

    @Override
    public void onSuccess(int statusCode, StreamableContent body) {
        synchronized (mStatusListener) {
            mStatusListener.onTransferSuccess(this);
        }
    }

}
