package com.dravitra.android;

/**
 * Exception to be thrown when an Intent is not available on the actual device.
 */
public class IntentNotAvailableException extends Exception {

    /** Serial Version UID */
    private static final long serialVersionUID = 7587278251631568636L;

    
    /**
     * These constructors mirror those of Exception. A given cause is kept and returned by
     * getCause.
     */
    public IntentNotAvailableException(String pMessage) {
        super(pMessage);
    }

    public IntentNotAvailableException(String pDetailMessage, Throwable pThrowable) {
        super(pDetailMessage, pThrowable);
    }

    public IntentNotAvailableException(Throwable pThrowable) {
        super(pThrowable);
    }

}
