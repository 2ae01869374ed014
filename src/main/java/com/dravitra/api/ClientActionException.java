/*
 * Linccer throws it with the HTTP status when an answer is not 200, and wraps I/O or JSON failures
 * with status 0.
 */
package com.dravitra.api;

/**
 * A peek, key lookup, share or receive that failed. The status is the server's answer, 0 when
 * none came.
 */
public class ClientActionException extends Exception {

    private final int mStatus;

    public ClientActionException(String pMessage, int pStatus) {
        super(pMessage);
        mStatus = pStatus;
    }

    public ClientActionException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
        mStatus = 0;
    }

    public int getStatus() {
        return mStatus;
    }
}
