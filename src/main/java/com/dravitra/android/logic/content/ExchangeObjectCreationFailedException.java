/*
 * Checked exception that ContentRegistry uses to wrap any failure while building an
 * ExchangeObject. Its four constructors mirror Exception's message, cause and message-plus-cause
 * forms.
 */
package com.dravitra.android.logic.content;

public class ExchangeObjectCreationFailedException extends Exception {

    private static final long serialVersionUID = -6101632321893722975L;

    public ExchangeObjectCreationFailedException() {
        super();
    }

    public ExchangeObjectCreationFailedException(String pDetailMessage, Throwable pThrowable) {
        super(pDetailMessage, pThrowable);
    }

    public ExchangeObjectCreationFailedException(String pDetailMessage) {
        super(pDetailMessage);
    }

    public ExchangeObjectCreationFailedException(Throwable pThrowable) {
        super(pThrowable);
    }
}
