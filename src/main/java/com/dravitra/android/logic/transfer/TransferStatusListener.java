/*
 * Callbacks through which a Transfer reports success, failure with its cause, and progress.
 */
package com.dravitra.android.logic.transfer;

public interface TransferStatusListener {
    
    public void onTransferSuccess(Transfer transfer);
    
    public void onTransferError(Transfer transfer, Throwable error);

    public void onTransferProgress(Transfer transfer, double progress);

}
