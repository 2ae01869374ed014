/*
 * Drives the share side of an exchange. The constructor shows the object's preview, and drag or
 * motion gestures start the share transaction with 1:1 or 1:n cardinality. As the upload listener
 * it coordinates with the lincc. An upload that completes after the lincc finishes the exchange
 * here, while an earlier one only sets a flag on the transaction, which the transaction's own
 * lincc handler reads later.
 */
package com.dravitra.android;

import android.view.MotionEvent;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.logic.transfer.Transfer;
import com.dravitra.android.logic.transfer.TransferStatusListener;
import com.dravitra.android.ui.ShareDisplayImpl;
import com.dravitra.android.ui.gesture.TouchInterpreter;
import com.dravitra.android.util.Logger;

public class ShareMode extends Mode<ShareDisplay, ShareTransaction>
        implements TransferStatusListener, ShareDisplayImpl.ExchangeObjectActionListener {

    private static final String LOG_TAG = "ShareMode";

    public ShareMode(final ShareDisplay pDisplay, final ShareTransaction pTransaction,
            final TransactionEnvironment pEnv) {

        super(pDisplay, pTransaction, pEnv);
        // The preview's action buttons call back into onCloseActionClicked and
        // onViewActionClicked.
        getDisplay().displayPreview(pTransaction.getExchangeObject(), this);
    }

    @Override
    public void onDraggingStart(final MotionEvent pMotionEvent) {
        getDisplay().prepareAnimations(pMotionEvent);
    }

    @Override
    public void onDraggingGesture(final TouchInterpreter.DragEvent pEvent) {

        getDisplay().onDraggingGesture(pEvent);
        // gesture type 3: share 1:1
        this.onGestureDetected(3);
    }

    @Override
    public void onMotionGesture(final int pGestureType) {

        getDisplay().onMotionGesture(pGestureType);
        this.onGestureDetected(pGestureType);
    }

    /**
     * When the upload finishes before the lincc, the transaction must be a ShareTransactionImpl,
     * because the flag is set through a cast.
     */
    @Override
    public void onTransferSuccess(final Transfer pTransfer) {

        // An upload finishing before the lincc is recorded, and the transaction completes the
        // exchange once the lincc is established.
        if(getTransaction().isLinccEstablished()) {
            getDisplay().displayLinccingSuccessful();
            getTransaction().onDataExchanged();
        } else {
            ((ShareTransactionImpl) getTransaction()).mFileHasBeenUploaded = true;
        }
    }

    @Override
    public void onTransferError(final Transfer pTransfer, final Throwable pThrowable) {

        // Unlike a failed receive, a failed upload switches no mode here; it only logs the error
        // and shows the failure.
        Logger.e(LOG_TAG, pThrowable);
        getDisplay().displayTransferResult(R.string.upload_failed);
    }

    @Override
    public void onTransferProgress(final Transfer pTransfer, final double pProgress) {

        // Upload progress is not shown before the lincc is established.
        if(getTransaction().isLinccEstablished()) {
            getDisplay().displayTransferProgress(pProgress);
        }
    }

    @Override
    public void onCloseActionClicked(final ExchangeObject pObject) {
        onAbort();
    }

    @Override
    public void onViewActionClicked(final ExchangeObject pObject) {
        getDisplay().launchViewer(pObject);
    }

    /**
     * Connection feedback is given before the type is checked, so an invalid type still gets
     * feedback. Any type other than 0 or 3 is reported and the transaction is not executed.
     */
    private void onGestureDetected(final int pGestureType) {

        Logger.v(LOG_TAG, "onGestureDetected");
        boolean toMany;

        getDisplay().giveStartingConnectionFeedback(pGestureType);

        // gesture type 0: share 1:n, gesture type 3: share 1:1
        switch (pGestureType) {
        case 0:
            toMany = true;
            break;

        case 3:
            toMany = false;
            break;

        default:
            DravitraErrorReporter.getInstance().notify(LOG_TAG, "invalid mode for gesture " + pGestureType);
            return;
        }
        getTransaction().execute(toMany, getLinccHandler());
    }
}
