/*
 * Gives empty bodies for the six HttpResponseHandler callbacks, so anonymous subclasses such as
 * the one in checkForMandatoryUpgrade override only onSuccess.
 */
package com.dravitra.android.util;

import com.dravitra.data.StreamableContent;
import com.dravitra.http.HttpResponseHandler;

import java.util.HashMap;

public abstract class HttpResponseHandlerStub implements HttpResponseHandler {

	@Override
	public void onError(Exception pException) {
	}

	@Override
	public void onError(int pStatusCode, StreamableContent pBody) {

	}

	@Override
	public void onHeaderAvailable(HashMap<String, String> pHeaders) {

	}

	@Override
	public void onReceiving(double pProgress) {

	}

	@Override
	public void onSending(double pProgress) {

	}

	@Override
	public void onSuccess(int pStatusCode, StreamableContent pBody) {

	}

}
