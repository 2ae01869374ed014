/*
 * Drives the receive side of an exchange. Gestures or a continuous request start an asynchronous
 * receive on the linccer, with cardinality "1:1" or "1:n". Once a lincc is established, content
 * already saved in history goes straight to the environment. Otherwise the optional preview and
 * the main data are fetched through the transfer service, with this mode as the transfer listener.
 * Transfer callbacks update the display, and control then returns to the environment: on success
 * it gets the received object, on failure it switches back to receive mode.
 */
package com.dravitra.android;

import com.dravitra.android.logic.content.BigDataExchangeObject;
import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.logic.transfer.Transfer;
import com.dravitra.android.logic.transfer.TransferStatusListener;
import com.dravitra.android.ui.gesture.TouchInterpreter;
import com.dravitra.android.util.HttpResponseHandlerStub;
import com.dravitra.android.util.Logger;
import com.dravitra.data.GenericStreamableContent;
import com.dravitra.data.StreamableContent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveMode extends Mode<ReceiveDisplay, ReceiveTransaction> implements TransferStatusListener {

    private static final String LOG_TAG = ReceiveMode.class.getSimpleName();

    public ReceiveMode(final ReceiveDisplay pDisplay, final ReceiveTransaction pTransaction,
                       final TransactionEnvironment pEnv) {

        super(pDisplay, pTransaction, pEnv);
    }

    /**
     * Always requests "1:n", the same as gesture type 2, but without the connection feedback or
     * the error handling of onGestureDetected.
     */
    public void onStartReceiveContinuously () {
        Logger.v(LOG_TAG, "onStartReceiveContinuously()");
        getEnvironment().getLinccer().asyncReceiveContinuously("1:n", getLinccHandler());
    }

    @Override
    public void onDraggingGestureReleased(TouchInterpreter.DragEvent pEvent) {
        // gesture type 4: receive 1:1
        onGestureDetected(4);
        getDisplay().onDraggingGestureReleased(pEvent);
    }
    
    @Override
    public void onMotionGesture(int gestureType) {
        // The trying-to-receive state is shown even for an invalid gesture type, where
        // onGestureDetected returns without receiving.
        getDisplay().displayTryingToReceive();
        this.onGestureDetected(gestureType);
    }

    @Override
    public void onTransferError(Transfer transfer, Throwable e) {
        Logger.e(LOG_TAG, e, "transfer error");
        getDisplay().displayTransferResult(R.string.download_failed);
        // A failed download ends the exchange and goes back to receive mode.
        getEnvironment().switchToReceiveMode();
    }

    @Override
    public void onTransferProgress(Transfer transfer, double progress) {
        getDisplay().displayTransferProgress(progress);
    }

    @Override
    public void onTransferSuccess(Transfer pTransfer) {
        Logger.v(LOG_TAG, "onTransferSuccess ", pTransfer);
        getDisplay().displayTransferResult(R.string.download_completed);

        ExchangeObject content = pTransfer.getExchangeObject();

        // Downloaded big data is bound to the URL it came from and its encryption is turned off. A
        // failure while doing so is only logged, and the object is still delivered below.
        if(content instanceof BigDataExchangeObject) {
            BigDataExchangeObject big = (BigDataExchangeObject) pTransfer.getExchangeObject();
            big.setRemoteUri(pTransfer.getUrl());
            try {
                big.disableEncryption();
            } catch (IOException e) {
                Logger.e(LOG_TAG, "disabling encryption failed, ignoring", e);
            }
        }

        getDisplay().displaySuccessfulDataExchange(content);
        // The environment's selection callback takes the received object from here.
        getEnvironment().onExchangeObjectSelected(content);
    }

    /**
     * Maps gesture type 2 to "1:n" and type 4 to "1:1". Any other type is reported and returns
     * before any feedback or network call.
     */
    public void onGestureDetected(int gestureType) {
        String cardinality;

        // gesture type 2: receive 1:n, gesture type 4: receive 1:1
        if (gestureType == 2) {
            cardinality = "1:n";
        } else if (gestureType == 4) {
            cardinality = "1:1";
        } else {
            DravitraErrorReporter.getInstance().notify(LOG_TAG, "invalid type for gesture " + gestureType);
            return;
        }

        getDisplay().giveStartingConnectionFeedback(gestureType);

        try {
            // Any exception while starting the receive is reported, the mode aborts and the
            // environment switches back to receive mode.
            getEnvironment().getLinccer().asyncReceive(cardinality, getLinccHandler());
        } catch (Exception e) {
            ErrorReporter.getInstance().notify(e);
            onAbort(e);
            getEnvironment().switchToReceiveMode();
        }
    }

    /**
     * Receives the lincc payload and the object that ReceiveTransactionImpl built from its first
     * data entry. A JSONException from reading data[0].uri propagates to the caller.
     */
    @Override
    public void onAfterLinccEstablished(JSONObject pPayload, ExchangeObject pContent) throws JSONException {

        getEnvironment().onLinccEstablished();

        // Content already in history needs no download, so the exchange completes right away.
        if (pContent.wasSavedInHistory()) {
            //Copied content, we don't have to download it.
            getDisplay().displayLinccingSuccessful();
            getEnvironment().onExchangeObjectSelected(pContent);

        } else {

        Logger.v(LOG_TAG, "onAfterLinccEstablished " + pPayload.toString());

            //Let's start the download.
            String uri;

            // The preview fetch runs alongside the main download and is started only when the
            // received description carried a preview URI.
            if(pContent.getPreviewUri() != null) {
                fetchAndDisplayPreview(pContent);
            }

            uri = pPayload.getJSONArray("data").getJSONObject(0).getString("uri");
            // Passing this mode as the listener routes progress, success and errors of the main
            // download to the onTransfer methods above.
            getEnvironment().getTransferService().fetch(uri, pContent, this);

        }
    }

    /**
     * Fetches the preview into a separate content object, which takes its encryption from the main
     * object, then shows it as a thumbnail. Errors are only logged, so a missing preview never
     * affects the main download.
     */
    private void fetchAndDisplayPreview(final ExchangeObject mainObject) {
        GenericStreamableContent previewContent;
        previewContent = new GenericStreamableContent();
        previewContent.setEncryption(mainObject);

        getEnvironment().getTransferService().fetch(mainObject.getPreviewUri().toString(), previewContent, new HttpResponseHandlerStub() {
            @Override
            public void onSuccess(int statusCode, StreamableContent pContent) {
                getDisplay().displayThumbnail(pContent);
            }

            @Override
            public void onError(Exception e) {
                Logger.e(LOG_TAG, "no preview available because: ", e);
            }

            @Override
            public void onError(int statusCode, StreamableContent body) {
                Logger.e(LOG_TAG, "no preview available because server responds with ", statusCode, " ", body.toString());
            }
        });
    }

}
