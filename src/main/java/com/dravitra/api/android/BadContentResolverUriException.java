/*
 * Checked exception carrying the rejected URI in its message, thrown by setDataUri.
 */
package com.dravitra.api.android;

/**
 * A data URI that the content resolver can't open.
 */
public class BadContentResolverUriException extends Exception {

    public BadContentResolverUriException(String pMessage) {
        super(pMessage);
    }
}
