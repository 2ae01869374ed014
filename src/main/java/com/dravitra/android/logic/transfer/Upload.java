package com.dravitra.android.logic.transfer;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.data.StreamableContent;

/**
 * HttpResponseHandler for upload purpose.
 * 
 */
public class Upload extends Transfer {

    /**
     * Constructor. The url is not needed since you never know the url of the
     * uploaded object before the load terminated. Will be set in
     * onSuccess(int, StreamableContent) to the result given by server.
     * 
     * @param exchangeObject
     *            the ExchangeObject to be uploaded
     * @param statusListener
     *            takes care of view notifications when loads are running
     */
    public Upload(ExchangeObject exchangeObject, TransferStatusListener statusListener) {
        super(exchangeObject, statusListener);
    }

    @Override
    public void onSuccess(int statusCode, StreamableContent body) {
        // The server's reply body becomes the url, so getUrl() returns it from onTransferSuccess
        // onward. Before this it is null.
        mUrl = body.toString();
        super.onSuccess(statusCode, body);
    }

}
