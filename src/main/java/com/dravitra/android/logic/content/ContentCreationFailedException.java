/*
 * Checked exception for a failed content object creation, offering the usual message and cause
 * constructors of Exception.
 */
package com.dravitra.android.logic.content;

/**
 * <p>This exception is thrown when a content object creation fails.</p>
 * 
 */
public class ContentCreationFailedException extends Exception {
	private static final long serialVersionUID = 1685195880039450714L;

	public ContentCreationFailedException() {
        super();
    }

    public ContentCreationFailedException(String pDetailMessage, Throwable pThrowable) {
        super(pDetailMessage, pThrowable);
    }

    public ContentCreationFailedException(String pDetailMessage) {
        super(pDetailMessage);
    }

    public ContentCreationFailedException(Throwable pThrowable) {
        super(pThrowable);
    }
}
