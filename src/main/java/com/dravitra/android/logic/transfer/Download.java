/*
 * Handles the HTTP callbacks of a download. Once headers arrive, AsyncHttpRequest sets type and
 * filename on the shared ExchangeObject. On success the object is saved to history before the
 * listener is told the transfer succeeded.
 */
package com.dravitra.android.logic.transfer;

import com.dravitra.android.logic.content.ContentCreationFailedException;
import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.util.Logger;
import com.dravitra.api.android.BadContentResolverUriException;
import com.dravitra.data.StreamableContent;
import com.dravitra.http.AsyncHttpRequest;

import java.util.HashMap;

/**
 * HttpResponseHandler for download purpose.
 * 
 */
public class Download extends Transfer {

    /**
     * Constructor.
     * 
     * @param url
     *            the url to be retrieved
     * @param exchangeObject
     *            the ExchangeObject to be filled
     * @param statusListener
     *            takes care of view notifications when loads are running
     */
    public Download(String url, ExchangeObject exchangeObject, TransferStatusListener statusListener) {
        super(url, exchangeObject, statusListener);
    }

    @Override
    public void onHeaderAvailable(HashMap<String, String> headers) {
        // Type and filename come from the headers and the download url before the base handler,
        // which does nothing, runs.
        AsyncHttpRequest.setTypeAndFilename(mExchangeObject, headers, this.getUrl());
    	super.onHeaderAvailable(headers);

    }
    
    @Override
    public void onSuccess(int statusCode, StreamableContent body) {
		try {
			Logger.v("Download","download succsessful, saving contend");
			mExchangeObject.saveInHistory();
		} catch (BadContentResolverUriException e) {
			// Locks the listener as the base class does, so callbacks to it are serialized. The
			// return skips super.onSuccess, so a failed history save never produces
			// onTransferSuccess.
			synchronized (mStatusListener) {
				mStatusListener.onTransferError(this, e);
			}
			return;
		} catch (ContentCreationFailedException e) {
			synchronized (mStatusListener) {
				mStatusListener.onTransferError(this, e);
			}
			return;
		}
        super.onSuccess(statusCode, body);
    }

}
