/*
 * UI operations a mode calls during a transaction: errors, connection feedback, lincc success, and
 * transfer progress and results. As a TouchGestureListener it also receives the gestures the modes
 * forward.
 */
package com.dravitra.android;

import com.dravitra.android.ui.gesture.TouchGestureListener;

public interface TransactionDisplay extends TouchGestureListener {

    public void displayError(int pMessage);

    public void displayError(String pMessage);

    public void displayError(Throwable pThrowable);

    public void giveStartingConnectionFeedback(int pGestureMode);

    public void displayTryingToLincc();
    
    public void displayLinccingSuccessful();
    
    public void displayTransferProgress(double pProgress);
    
    public void displayTransferResult(int pResourceId);
}
