/*
 * Adds to Transaction the share operations that ShareMode calls: access to the shared object,
 * starting the share with a cardinality flag and lincc handler, and completing the exchange.
 */
package com.dravitra.android;

import android.os.Handler;

import com.dravitra.android.logic.content.ExchangeObject;

public abstract class ShareTransaction extends Transaction {

    public ShareTransaction(final TransactionEnvironment pEnv) {

        super(pEnv);
    }

    protected abstract ExchangeObject getExchangeObject();

    protected abstract void onDataExchanged();

    protected abstract void execute(boolean pToMany, Handler pUpHandler);
}
