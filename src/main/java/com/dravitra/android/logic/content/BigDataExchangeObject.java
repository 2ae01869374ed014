/*
 * Base for exchange objects whose data is uploaded through the transfer service and sent as a
 * reference. prepareLinccing uploads only when needed and returns a JSON part with the content
 * type and remote URI, plus encryption details when encryption is involved. The remote URI, the
 * key used and whether that upload was encrypted are kept between calls so an unchanged object can
 * reuse its last upload.
 */
package com.dravitra.android.logic.content;

import android.content.Context;
import android.net.Uri;

import com.dravitra.android.AppVariant;
import com.dravitra.android.logic.transfer.TransferService;
import com.dravitra.android.logic.transfer.TransferStatusListener;
import com.dravitra.android.util.Logger;
import com.dravitra.api.android.AsyncLinccer;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BigDataExchangeObject extends ExchangeObject {

	private static final String LOG_TAG = BigDataExchangeObject.class.getSimpleName();
	
	/**
	 * Record of the last upload: its URI, the raw key used, and whether it was encrypted; each
	 * prepareLinccing call compares against it.
	 */
	private String mRemoteUri = null;
	private byte[] mRemoteCryptoKey = null;
	private boolean mRemoteEncrypted = false;
	
	public BigDataExchangeObject(Uri pPreviewUri, Context pContext) {
		super(pPreviewUri, pContext);
	}
	
	public String getRemoteUri() {
		return mRemoteUri;
	}

	public void setRemoteUri(String pRemoteUri) {
		mRemoteUri = pRemoteUri;
	}

	public void setRemoteCryptoKey(byte[] pRemoteCryptoKey) {
		mRemoteCryptoKey = pRemoteCryptoKey;
	}
	
	@Override
	public boolean isPreviewable() {
		return true;
	}
	
	@Override
	public JSONObject prepareLinccing(TransferService transferService, TransferStatusListener transferListener) throws JSONException, IOException, Exception {
		// Read from shared preferences, with the app variant's setting as default.
		boolean useCrypto = AsyncLinccer.getFlagFromSharedPreferences(
				getContext(), "use_encryption", AppVariant.getInstance().useCryptoByDefault());
		// check whether we need to upload before linccing
		boolean needUpload = 
				// we never been uploaded at all?
				mRemoteUri == null

				// or are we using encryption and the crypto key has changed since the last upload?
				|| (useCrypto && !Arrays.equals(mRemoteCryptoKey, getRawKey()))

				// or has the encryption status changed since the last upload?
    			|| (mRemoteEncrypted != useCrypto);
		// Example: a second call with the same key and setting skips the upload and at once
		// reports success with null.
		if(needUpload) {
			if(useCrypto) {
				// The stored passphrase is UTF-8 encoded, and the resulting raw key is remembered
				// so an unchanged key skips the next upload.
				setEncryption(AsyncLinccer.getEncryptionKeyFromSharedPreferences(getContext()).getBytes("UTF-8"));
				setRemoteCryptoKey(getRawKey());
			} else {
				disableEncryption();
			}
			String uri = transferService.store(this, transferListener);
			setRemoteUri(uri);
			mRemoteEncrypted = useCrypto;
	    	Logger.v(LOG_TAG, "new uplaod ", getRemoteUri());
		} else {
	    	Logger.v(LOG_TAG, "calling transfer success ", getRemoteUri());
			transferListener.onTransferSuccess(null);
		}		
		JSONObject part = new JSONObject();
		part.put("type", String.valueOf(getContentType()));
		part.put("uri", String.valueOf(getRemoteUri()));
		if(useCrypto || mRemoteEncrypted) {
			putEncryptionInfo(part);
		}
        Logger.v(LOG_TAG, "BigDataExchangeObject:prepareLinccing: ", part.toString());
        return part;
	}

	@Override
	public void setEncryption(JSONObject pDetails, byte[] pPassphrase) throws IOException, JSONException {
	    super.setEncryption(pDetails, pPassphrase);
	    setRemoteCryptoKey(getRawKey());
	    mRemoteEncrypted = true;
	}
		
}
