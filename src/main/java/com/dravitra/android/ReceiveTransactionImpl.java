/*
 * Turns a received lincc payload into an ExchangeObject: it reads the first data entry, picks out
 * an optional preview URI and lets the content registry build the object.
 */
package com.dravitra.android;

import android.net.Uri;

import com.dravitra.android.logic.content.ContentRegistry;
import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveTransactionImpl extends ReceiveTransaction {

    private static final String LOG_TAG = ReceiveTransactionImpl.class.getSimpleName();

    private final ContentRegistry mContentRegistry;

    public ReceiveTransactionImpl(final ContentRegistry pContentRegistry, final TransactionEnvironment pEnv) {

        super(pEnv);
        mContentRegistry = pContentRegistry;
    }

    @Override
    protected ExchangeObject onAfterLinccEstablished(final JSONObject pPayload) throws Exception {

        try {
            // Tries an indented dump first and falls back to the plain string if that fails.
            Logger.v(LOG_TAG, "onLinccEstablished:" + pPayload.toString(1));
        } catch (JSONException e) {
            Logger.v(LOG_TAG, "onLinccEstablished:" + pPayload.toString());
        }

        JSONObject data = extractDataObject(pPayload);
        Uri previewUri = null;

        if(data.has("preview")) {
            try {
                JSONArray previewArray = data.getJSONArray("preview");
                String stringFromJSON = previewArray.getJSONObject(0).getString("uri");
                Logger.v(LOG_TAG, "got preview URL: ", stringFromJSON);
                previewUri = Uri.parse(stringFromJSON);
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "error while processing preview: ", e);
            }
        }

        ExchangeObject exchangeObject = mContentRegistry.createFromReceivedContent(data, previewUri);
        // Storing the received data entry lets Transaction.onAbort cancel the transfer named by
        // its "uri" field.
        setJsonDataDescription(data);

        Logger.v(LOG_TAG, "onLinccEstablished: isContentSaved=" + exchangeObject.wasSavedInHistory());
        return exchangeObject;
    }
}
