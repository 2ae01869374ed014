/*
 * Display operations that share mode needs: gesture animations, the object preview with its action
 * listener, launching a viewer and the transaction view. It also renders preview thumbnails for
 * ShareTransactionImpl.
 */
package com.dravitra.android;

import android.view.MotionEvent;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.ui.ShareDisplayImpl;

public interface ShareDisplay extends TransactionDisplay, ShareTransactionImpl.PreviewRenderer {

    public void onMotionGesture(int pGestureType);

    public void prepareAnimations(MotionEvent pMotionEvent);

    public void displayPreview(ExchangeObject pExchangeObject, ShareDisplayImpl.ExchangeObjectActionListener pActionListener);

    public void showTransactionView();

    public void launchViewer(ExchangeObject pObject);

}
