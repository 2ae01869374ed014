/*
 * Base for content whose payload is a single string supplied by subclasses through getStringData.
 * The string doubles as the display name and as the byte payload. prepareLinccing turns it into a
 * JSON object with the content type and content, and encrypts the content when the
 * "use_encryption" preference is set. The MIME type is fixed at construction.
 */
package com.dravitra.android.logic.content;

import android.content.Context;
import android.net.Uri;

import com.dravitra.android.AppVariant;
import com.dravitra.android.logic.transfer.TransferService;
import com.dravitra.android.logic.transfer.TransferStatusListener;
import com.dravitra.android.util.Logger;
import com.dravitra.api.android.AsyncLinccer;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StringExchangeObject extends ExchangeObject {

    private static final String LOG_TAG = StringExchangeObject.class.getSimpleName();

    private final String mContentType;

    public StringExchangeObject(Context pContext, String mimeType, Uri pPreviewUri) {
        super(pPreviewUri, pContext);
        mContentType = mimeType;
    }

    @Override
    public String getDisplayName() {
        return getStringData();
    }

    @Override
    public boolean isPreviewable() {
        return true;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public JSONObject prepareLinccing(TransferService transferService, TransferStatusListener transferListener) throws JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidAlgorithmParameterException {

        // org.json accepts the unquoted key and single quotes, so this gives {"type": <content
        // type>}.
        JSONObject data = new JSONObject("{type: '" + getContentType() + "'}");

        // Preference "use_encryption"; when it is unset, the app variant's default decides.
        boolean encrypt = AsyncLinccer.getFlagFromSharedPreferences(getContext(),
                "use_encryption",
                AppVariant.getInstance().useCryptoByDefault());

        // use the stored encryption key if encryption is enabled
        if (encrypt) {
            // The key must be set before encrypt() runs so that the content is encrypted with it;
            // the stored key string is turned into UTF-8 bytes.
            setEncryption(AsyncLinccer.getEncryptionKeyFromSharedPreferences(getContext()).getBytes("UTF-8"));
        }
        // put the (possibly encrypted) content
        data.put("content", encrypt(getStringData()));
        // add transfer attributes only when necessary, i.e. when there is a key for encryption
        addEncryptionInfoIfNeccessary(data);
        Logger.v(LOG_TAG, "prepareLinccing: ", data.toString());
        return data;
    }

    public abstract String getStringData();

    public byte[] getBytes() {
        // Uses the platform default charset, not an explicit one.
        return getStringData().getBytes();
    }

}
