/*
 * Services that a mode and its transaction rely on: the linccer, Android context, transfer
 * service, peer selection and encryption setting, plus mode switching and gesture reactivation. As
 * a ContentSelector.Callback it also receives selected exchange objects.
 */
package com.dravitra.android;

import android.content.Context;

import com.dravitra.android.logic.transfer.TransferService;
import com.dravitra.android.ui.dialog.ContentSelector;
import com.dravitra.api.android.AsyncLinccer;

import java.util.List;

public interface TransactionEnvironment extends ContentSelector.Callback {

    public AsyncLinccer getLinccer();

    public Context getContext();

    public TransferService getTransferService();
    
    public void switchToReceiveMode();

    public void onLinccEstablished();

    public boolean useEncryption();

    public void activateGestureDetection();

    public String[] getSelectedPeerIDs();

    public List<Peer> getPeersInMyGroup();
}
