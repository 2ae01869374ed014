/*
 * Reports vCard parse and address-book failures with only a message; it is also a
 * ContentCreationFailedException.
 */
package com.dravitra.android.logic.vcard;

import com.dravitra.android.logic.content.ContentCreationFailedException;

/**
 * Thrown when a vCard can't be parsed, read from or added to the address book.
 */
public class VcardException extends ContentCreationFailedException {

    private static final long serialVersionUID = 1L;

    public VcardException(String pDetailMessage) {
        super(pDetailMessage);
    }
}
