/*
 * A checked exception with the four usual constructors (none, message, cause, both), whose fixed
 * serialVersionUID keeps its serialized form stable.
 */
package com.dravitra.android;

public class UnknownLocationException extends Exception {

    private static final long serialVersionUID = -8695072751079768808L;

    public UnknownLocationException() {
        // empty
    }

    public UnknownLocationException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnknownLocationException(final String detailMessage) {
        super(detailMessage);
    }

    public UnknownLocationException(final Throwable throwable) {
        super(throwable);
    }
}
