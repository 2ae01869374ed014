package com.dravitra.android;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.logic.transfer.TransferStatusListener;
import com.dravitra.android.ui.gesture.MotionGestureListener;
import com.dravitra.android.ui.gesture.TouchGestureListener;
import com.dravitra.android.ui.gesture.TouchInterpreter;
import com.dravitra.android.util.Logger;
import com.dravitra.api.ClientActionException;

import org.json.JSONObject;

/**
 * Models a mode the user can be in. The user can choose to
 * send or receive, for example. Subclasses override methods
 * to react to such changes.
 */
public abstract class Mode<D extends TransactionDisplay,T extends Transaction> 
    implements TouchGestureListener,MotionGestureListener,TransferStatusListener,Transaction.Observer {

    private static String LOG_TAG = "Mode";
    
    private final D mDisplay;

    private final T mTransaction;

    private final TransactionEnvironment mEnv;

    /**
     * All three collaborators are fixed for the life of the mode.
     */
    public Mode(D pDisplay, T pTransaction, TransactionEnvironment pEnv) {
        mDisplay = pDisplay;
        mTransaction = pTransaction;
        mEnv = pEnv;
    }

    // ================== implementation of TransactionObserver ====================
 
    public void onAbort() {
        // Aborts without a cause, so this path shows no error message.
        onAbort(null);
    }

    /**
     * The current transaction was aborted.
     * 
     * @param e may be null or a proper error; if not null, a hint to the user should be displayed
     */
    public void onAbort(Throwable e) {
        // An error is shown only for a non-null cause. The transaction is told about the abort
        // either way.
        Logger.v(LOG_TAG, "onAbort ", e);
        if (e != null) {
            mDisplay.displayError(e);
        }
        mTransaction.onAbort(e);
    }
    
    /**
     * The current transaction was finished regularly.
     */
    public void finish() {
        mTransaction.finish();
    }

    // ================== implementation of TransactionObserver ====================

    @Override
    public void onAfterLinccEstablished(final JSONObject pPayload, final ExchangeObject pContent) throws Exception {
        // Only updates the display. Subclasses handle the payload and content.
        getDisplay().displayLinccingSuccessful();
    }

    // ================== implementation of TouchGestureListener ====================

    public void onDrag(final TouchInterpreter.DragEvent pEvent) {
        mDisplay.onDrag(pEvent);
    }

    public void onDraggingCancelled() {
        mDisplay.onDraggingCancelled();
    }

    public void onDraggingStart(final MotionEvent pStartEvent) {
        mDisplay.onDraggingStart(pStartEvent);
    }

    public void onDraggingGestureReleased(final TouchInterpreter.DragEvent pEvent) {
        mDisplay.onDraggingGestureReleased(pEvent);
    }

    public void onDraggingGesture(final TouchInterpreter.DragEvent pEvent) {
        mDisplay.onDraggingGesture(pEvent);
    }

    // ================ internal methods ========================

    /**
     * Override this to show in UI that contacting server.
     * 
     * Called when contact to server is initiated.
     */
    public void onLinccing() {
        mDisplay.displayTryingToLincc();
    }

    /**
     * The current mode reported an error.
     * 
     * @param pT
     */
    public void onError(final Throwable pT) {
        // Reports the error first, then shows it to the user.
        DravitraErrorReporter.getInstance().notify(LOG_TAG, pT);
        mDisplay.displayError(pT);
    }

    /**
     * The current mode reported an error.
     * 
     * @param pErrorMsg
     */
    public void onError(final String pErrorMsg) {
        DravitraErrorReporter.getInstance().notify(LOG_TAG, pErrorMsg);
        mDisplay.displayError(pErrorMsg);
    }

    protected D getDisplay() {
        return mDisplay;
    }

    protected T getTransaction() {
        return mTransaction;
    }

    protected TransactionEnvironment getEnvironment() {
        return mEnv;
    }

    /**
     * Creates a new Handler on every call, bound to the calling thread's Looper. Call it on a
     * thread that has one, such as the UI thread.
     */
    protected Handler getLinccHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Logger.v(LOG_TAG, "handleMessage, what=", msg.what, ", obj=", msg.obj);
                // Code 4 means in progress. Codes 2 and 3 mean established and are handled the
                // same for both roles. Codes 1, 0 and -3 show a fixed message. Codes -2, -4 and
                // any others carry the cause in obj. Every code of 1 or below, and any unknown
                // code, aborts.
                switch (msg.what) {
                case 4: // lincc in progress
                    onLinccing();
                    break;
                case 2: // lincced as sender
                    // For codes 2 and 3, obj must be the JSON payload.
                    mTransaction.onLinccEstablished((JSONObject) msg.obj);
                    break;
                case 3: // lincced as receiver
                    mTransaction.onLinccEstablished((JSONObject) msg.obj);
                    break;
                case 1: // nobody received
                    // The message differs when encryption is on.
                    if (mEnv.useEncryption()) {
                        mDisplay.displayError(R.string.no_one_received_with_crypto);
                    } else {
                        mDisplay.displayError(R.string.no_one_received);
                    }
                    onAbort();
                    break;
                case 0: // nobody shared
                    mDisplay.displayError(R.string.no_one_shared);
                    onAbort();
                    break;
                case -3: // collision
                    mDisplay.displayError(R.string.collision);
                    onAbort();
                    break;
                case -2: // client action failed
                    // For -2, obj must be a ClientActionException, or this cast throws.
                    ClientActionException e2 = (ClientActionException) msg.obj;
                    mDisplay.displayError(e2.getMessage()+" Try again.");
                    Logger.e(LOG_TAG,e2,e2.getCause());
                    onAbort();
                    break;
                case -4: // unexpected error
                    mDisplay.displayError("Unexpected Error. Try again.");
                    ErrorReporter.getInstance().notify(LOG_TAG, (Throwable)msg.obj, "error id is " + msg.what);
                    onAbort();
                    break;
                default:
                    // Unknown codes expect obj to be a non-null Throwable. Its toString becomes
                    // the shown message.
                    mDisplay.displayError(msg.obj.toString());
                    ErrorReporter.getInstance().notify(LOG_TAG, (Throwable)msg.obj, "error id is " + msg.what);
                    onAbort();
                    break;
                }
            }
        };
    }

    @Override
    public abstract void onMotionGesture(int pGesture);
}
