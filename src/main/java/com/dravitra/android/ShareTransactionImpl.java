/*
 * Carries out one share. execute builds the data description from the exchange object, optionally
 * adds the keyphrase encrypted for each selected receiver, attaches a preview, and sends the
 * result through the linccer with the sender's public client id. The preview comes either from an
 * existing URI or from a thumbnail rendered and uploaded on a background thread. That thread runs
 * alongside the key encryption and is joined before the preview is read. The exchange completes,
 * saving to history and switching to receive mode, once the lincc is established and either the
 * peer's entry has content or the upload has finished; mFileHasBeenUploaded carries that state
 * between the two callbacks.
 */
package com.dravitra.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.logic.crypto.PubkeyStore;
import com.dravitra.android.ui.controller.HistoryObject;
import com.dravitra.android.util.HttpResponseHandlerStub;
import com.dravitra.android.util.Logger;
import com.dravitra.api.ApiSigningTools;
import com.dravitra.api.android.AsyncLinccer;
import com.dravitra.data.GenericStreamableContent;
import com.dravitra.data.StreamableContent;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareTransactionImpl extends ShareTransaction {

    private static final String LOG_TAG = ShareTransactionImpl.class.getSimpleName();

    /**
     * Sent as the sender's client-id in every share payload; derived in the constructor.
     */
    private String mPublicClientId;
    /**
     * Set once the upload has finished or the data has been exchanged, and checked when the lincc
     * is established.
     */
    volatile boolean mFileHasBeenUploaded = false;

    private final ExchangeObject mExchangeObject;
    private PreviewRenderer mPreviewRenderer;

    /**
     * Created only when there is no existing preview URI. It is started in createDataDescription
     * and set to null once joined.
     */
    private PreviewUploader mPreviewUploader = null;
    /**
     * The preview entry, an array like [{"type":"image/png","uri":"..."}]. It is written by the
     * constructor or by the uploader thread, and read only after waitForPreviewUpload.
     */
    private JSONArray mPreviewDescription = null;

    public ShareTransactionImpl(final ExchangeObject pExchangeObject, final PreviewRenderer pPreviewRenderer,
                                final TransactionEnvironment pEnv) {
        super(pEnv);
        mExchangeObject = pExchangeObject;
        mPreviewRenderer = pPreviewRenderer;

        // Only prepare a preview if the data description doesn't carry one yet
        if(getJsonDataDescription() == null || ! getJsonDataDescription().has("preview")) {

            if(mExchangeObject.getPreviewUri() != null) {
                mPreviewDescription = createPreviewDataFromUri(mExchangeObject.getPreviewUri());

            } else {
                mPreviewUploader = new PreviewUploader();

            }
        }

        try {
            // The id is a digest of the client id. If that fails, the fallback uses characters 5
            // to 12 of the client id string, and substring itself throws if the id is shorter than
            // 13 characters.
            mPublicClientId = ApiSigningTools.digest(getEnvironment().getLinccer().getClientConfig().getClientId().toString(), "aaa");
        } catch (Exception e) {
            ErrorReporter.getInstance().notify(LOG_TAG, e);
            mPublicClientId = getEnvironment().getLinccer().getClientConfig().getClientId().toString().substring(5, 13);
        }
    }

    @Override
    public void finish() {
        mExchangeObject.onDisposed();
    }

    /**
     * Payload shape: {"sender":{"client-id":id},"data":[description]}. Any failure, including one
     * already reported to the observer by createDataDescription, aborts the transaction. The abort
     * cancels any transfer named by the description's "uri" and returns to receive mode.
     */
    @Override
    public void execute(boolean pToMany, Handler pLinccHandler) {
        try {
            createDataDescription();

            JSONArray data = new JSONArray();
            data.put(getJsonDataDescription());

            JSONObject payload = new JSONObject();
            payload.put("sender", new JSONObject("{client-id: '" + mPublicClientId + "'}"));
            payload.put("data", data);

            String cardinality = pToMany ? "1:n" : "1:1";
            getEnvironment().getLinccer().asyncShare(cardinality, payload, pLinccHandler);
        } catch (Exception e) {
            onAbort(e);
        }
    }

    @Override
    protected ExchangeObject getExchangeObject() {
        return mExchangeObject;
    }

    /**
     * Transaction has already set the lincc flag when this runs, so an upload that finishes later
     * is completed by ShareMode.onTransferSuccess instead. If the peer's entry has "content" or
     * the upload is already done, the exchange completes now.
     */
    @Override
    protected ExchangeObject onAfterLinccEstablished(final JSONObject pPayload) throws JSONException {
        Logger.v(LOG_TAG, "onAfterLinccEstablished");
        if(extractDataObject(pPayload).has("content") || mFileHasBeenUploaded) {
            onDataExchanged();
        }

        return mExchangeObject;
    }

    @Override
    protected void onDataExchanged() {
        Logger.v(LOG_TAG, "onDataExchanged");
        // Setting the flag first lets a later lincc callback see the data as already exchanged.
        mFileHasBeenUploaded = true;
        mExchangeObject.saveInHistory(HistoryObject.UPLOAD_TYPE);
        getEnvironment().switchToReceiveMode();
    }

    /**
     * Receiver keys come from PubkeyStore, looked up for the group's peers and the selected peer
     * IDs. The object's own keyphrase is used when it has one; otherwise the key stored in shared
     * preferences is used as UTF-8 bytes.
     */
    private JSONObject makeEncryptedKeys() throws UnsupportedEncodingException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, JSONException {
        List<Peer> peers = getEnvironment().getPeersInMyGroup();
        String[] selectedPeers = getEnvironment().getSelectedPeerIDs();

        Map<String, PublicKey> myReceiverKeys = PubkeyStore.getReceiverPubKeys(getEnvironment().getContext(), peers, selectedPeers);

        byte[] keyphrase = mExchangeObject.getCryptoKeyphrase();
        if (keyphrase == null) {
            keyphrase = AsyncLinccer.getEncryptionKeyFromSharedPreferences(getEnvironment().getContext()).getBytes("UTF-8");
        }

        return PubkeyStore.makeEncryptedKeys(myReceiverKeys, keyphrase);
    }

    /**
     * Blocks the calling thread until the uploader finishes, so mPreviewDescription has its final
     * value before it is read. Clearing the field makes later calls return at once.
     */
    private void waitForPreviewUpload() throws InterruptedException {
        Logger.v(LOG_TAG, "waitForPreviewUpload");
        if(mPreviewUploader != null) {
            Logger.v(LOG_TAG, "waiting for preview upload thread");
            mPreviewUploader.join();
            mPreviewUploader = null;
        }
    }

    private void createDataDescription () throws Exception {
        Logger.v(LOG_TAG, "createDataDescription");

        try {
            JSONObject json = mExchangeObject.prepareLinccing(getEnvironment().getTransferService(),
                                                              getObserver());
            // Starting the preview thread here lets rendering and uploading overlap the key
            // encryption below.
            if (mPreviewUploader != null) {
                mPreviewUploader.start();
            }

            // The same object is edited below, so getJsonDataDescription reflects the added
            // password and preview.
            setJsonDataDescription(json);

            Logger.v(LOG_TAG, "data description before update: ", json.toString());
            // When the preference is unset, encryption follows the app variant's default, and
            // transmitting the keyphrase defaults to true.
            boolean encrypt = AsyncLinccer.getFlagFromSharedPreferences(getEnvironment().getContext(), "use_encryption", AppVariant.getInstance().useCryptoByDefault());
            if (encrypt) {
                // The passphrase, encrypted for each receiver, is only transmitted when requested
                boolean transmitPassphrase = AsyncLinccer.getFlagFromSharedPreferences(getEnvironment().getContext(), "transmit_keyphrase", true);
                if (transmitPassphrase) {
                    JSONObject myEncryptedKeys = makeEncryptedKeys();
                    // Requires the description to contain an "encryption" object; otherwise
                    // getJSONObject throws and the share fails through the catch below.
                    json.getJSONObject("encryption").put("password", myEncryptedKeys);
                }
            }

            waitForPreviewUpload();

            // Stays null when the preview upload failed, so the share goes out without a preview.
            if (mPreviewDescription != null) {
                json.put("preview", mPreviewDescription);
            }

            Logger.v(LOG_TAG, "updated data description: " + getJsonDataDescription().toString());
        } catch (Exception exception) {
            // Any failure goes to the observer and is thrown on, so execute aborts the transaction
            // (which ends in receive mode) instead of starting the share.
            getObserver().onError(exception);
            throw exception;
        }
    }

    /**
     * Runs on the PreviewUploader thread. It renders a thumbnail through the renderer, compresses
     * it to PNG with the main object's encryption and stores it, then uses the returned URI string
     * as the preview. Store errors sent to the handler are only logged, and any exception is
     * reported and leaves mPreviewDescription unchanged.
     */
    private void renderAndUploadPreview() {
        Logger.v(LOG_TAG, "renderAndUploadPreview");

        Bitmap previewBitmap = mPreviewRenderer.renderPreviewThumbnail(mExchangeObject);
        GenericStreamableContent previewPng = new GenericStreamableContent();
        previewPng.setFilename("preview.png");
        previewPng.setContentType("image/png");

        try {
            previewBitmap.compress(Bitmap.CompressFormat.PNG, 90, previewPng.openNewOutputStream());

            previewPng.setEncryption(mExchangeObject);
            final String previewUriString = getEnvironment()
                .getTransferService()
                .store(previewPng, new HttpResponseHandlerStub() {

                    @Override
                    public void onError(int pStatusCode, StreamableContent pResponseBody) {
                        Logger.e(LOG_TAG, "storing preview got error ", pStatusCode);
                    }

                    @Override
                    public void onError(Exception pException) {
                        Logger.e(LOG_TAG, "storing preview got error ", pException);
                    }
                });
            Logger.v(LOG_TAG, "uploadPreviewBitmap: preview thumb at ", previewUriString);
            mPreviewDescription = createPreviewDataFromUri(Uri.parse(previewUriString));

        } catch (Exception e) {
            ErrorReporter.getInstance().notify(LOG_TAG, e);
        }
    }

    /**
     * Example: a URI u gives [{"type":"image/png","uri":"u"}]. The type is always image/png, also
     * for an existing preview URI, and a JSON error returns an empty array.
     */
    private JSONArray createPreviewDataFromUri(Uri pPreviewUri) {
        Logger.v(LOG_TAG, "createPreviewDataFromUri");
        try {
            JSONArray previewData = new JSONArray();
            JSONObject previewJson = new JSONObject();
            previewJson.put("type", "image/png");
            previewJson.put("uri", pPreviewUri.toString());
            previewData.put(previewJson);
            return previewData;
        } catch (JSONException e) {
            Logger.e(LOG_TAG, e, "couldn't create preview JSON data");
        }
        return new JSONArray();
    }

    /**
     * Runs renderAndUploadPreview on its own thread, which start launches only while no thread is
     * recorded.
     */
    private class PreviewUploader implements Runnable {

        private final String LOG_TAG = PreviewUploader.class.getSimpleName();

        private volatile Thread mThread;

        /**
         * Start the upload thread
         */
        public synchronized void start() {
            Logger.w(LOG_TAG, "start");
            // run clears mThread when the upload ends, so a later start would launch a new thread.
            if (mThread == null) {
                mThread = new Thread(this);
                mThread.start();
            } else {
                Logger.w(LOG_TAG, "Preview uploader thread is already running.");
            }

        }

        /**
         * Join on this thread
         */
        public void join() {
            if (mThread != null) {
                try {
                    // run may clear mThread between the check and this call. The resulting
                    // NullPointerException, like an interrupt, is ignored and join returns.
                    mThread.join();
                } catch (NullPointerException | InterruptedException ignored) {
                }
            } else {
                Logger.d(LOG_TAG, "Join was called but thread is not running...ignoring.");
            }
        }

        @Override
        public void run() {
            Logger.v(LOG_TAG, "starting");

            renderAndUploadPreview();

            Logger.v(LOG_TAG, "done");
            mThread = null;
        }
    }

    /**
     * Implemented by ShareDisplay, which extends this interface.
     */
    public static interface PreviewRenderer {
        public Bitmap renderPreviewThumbnail(ExchangeObject pExchangeObject);
    }
}
