/*
 * Adds receive-side callbacks to the transaction display contract: one while waiting to receive,
 * one showing a thumbnail, and one reporting a completed exchange.
 */
package com.dravitra.android;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.data.StreamableContent;

public interface ReceiveDisplay extends TransactionDisplay {

    public void displayTryingToReceive();

    public void displayThumbnail(StreamableContent thumbnail);

    public void displaySuccessfulDataExchange(ExchangeObject transaction);

}
