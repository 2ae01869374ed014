/*
 * Holds the state shared by one share or receive exchange: the environment, an observer, whether
 * the lincc is established, and the JSON data description. onLinccEstablished sets the flag, asks
 * the subclass for the exchanged object and passes both to the observer. Any throwable goes to the
 * observer's onError and then aborts. setObserver must be called before that, because the observer
 * is used without a null check. Aborting re-enables gestures, cancels the transfer named by the
 * description's "uri" and switches to receive mode.
 */
package com.dravitra.android;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.logic.transfer.TransferStatusListener;
import com.dravitra.android.util.Logger;

import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Transaction {

    private static final String LOG_TAG = Transaction.class.getSimpleName();

    // our environment
    private TransactionEnvironment mEnv;

    // our observer
    private Observer mObserver;
    
    // transaction state
    private boolean mIsLinccEstablished = false;
    
    /**
     * For shares this is the description that is sent, and for receives the received data entry.
     * onAbort reads its "uri".
     */
    private JSONObject mDravitraJsonDataDescription;

    /**
     * Extends TransferStatusListener so that one object receives both transfer and lincc events.
     */
    public static interface Observer extends TransferStatusListener {
        public void onAfterLinccEstablished(final JSONObject pPayload, final ExchangeObject pContent) throws Exception;

        public void onError(String pMessage);
        
        public void onError(Throwable pError);
    }

    protected abstract ExchangeObject onAfterLinccEstablished(final JSONObject pPayload) throws Exception;

    public Transaction(final TransactionEnvironment pEnv) {

        mEnv = pEnv;
    }

    public void finish() {
    }

    public void setObserver(final Observer pObserver) {
        mObserver = pObserver;
    }
    
    protected TransactionEnvironment getEnvironment() {
        return mEnv;
    }

    protected Observer getObserver() {
        return mObserver;
    }

    protected void setJsonDataDescription(final JSONObject pJson) {
        Logger.v(LOG_TAG, "setJsonDataDescription ", pJson);
        mDravitraJsonDataDescription = pJson;
    }

    protected JSONObject getJsonDataDescription() {
        return mDravitraJsonDataDescription;
    }
    
    protected final void onLinccEstablished(final JSONObject pJson) {
        Logger.v(LOG_TAG, "onLinccEstablished");
        // The flag is set before the subclass runs, so isLinccEstablished is already true in its
        // callback and in any transfer callback after it.
        mIsLinccEstablished = true;

        try {
            ExchangeObject content = onAfterLinccEstablished(pJson);
            mObserver.onAfterLinccEstablished(pJson, content);

        } catch (Throwable tr) {
            mObserver.onError(tr);
            onAbort(tr);
        }
    }

    protected boolean isLinccEstablished() {
        return mIsLinccEstablished;
    }
    
    /**
     * Extract the common data description object.
     * 
     * @param pPayload
     *            a valid dravitra API payload
     * @return the {@link JSONObject} describing the content data
     * @throws JSONException
     */
    protected JSONObject extractDataObject(final JSONObject pPayload) throws JSONException {
        // Only the first data entry is used; a missing or empty "data" array throws.
        return pPayload.getJSONArray("data").getJSONObject(0);
    }

    void onAbort(final Throwable pError) {
        // Make sure gesture detection gets activated again
        mEnv.activateGestureDetection();

        // Abort outstanding transfers
        JSONObject json = getJsonDataDescription();
        // Both failure kinds are reported but not rethrown, so the switch to receive mode still
        // happens.
        if (json != null && json.has("uri")) {
            try {
                mEnv.getTransferService().cancel(json.getString("uri"));

            } catch (JSONException ex) {
                DravitraErrorReporter.getInstance().notify(LOG_TAG, ex);

            } catch (NoSuchElementException ex) {
                // The transfer might have already been canceled
                DravitraErrorReporter.getInstance().notify(LOG_TAG, ex);
            }
        }

        // Carry out subclass-specific logic
        onAfterAbort(pError);
    }

    private void onAfterAbort(final Throwable pReason) {
        //show receive mode
        getEnvironment().switchToReceiveMode();
    }

}
