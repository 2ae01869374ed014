/*
 * Abstract base for receiving transactions, adding nothing beyond Transaction's constructor.
 */
package com.dravitra.android;

public abstract class ReceiveTransaction extends Transaction {

    public ReceiveTransaction(final TransactionEnvironment pEnv) {

        super(pEnv);
    }
}
