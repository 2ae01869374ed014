/*
 * Linccer throws it when an environment PUT or DELETE gets an unexpected status, and wraps a
 * DELETE's IOException in it.
 */
package com.dravitra.api;

/**
 * Sending or deleting the client's environment failed.
 */
public class UpdateException extends Exception {

    public UpdateException(String pMessage) {
        super(pMessage);
    }

    public UpdateException(Throwable pCause) {
        super(pCause);
    }
}
