/*
 * A checked exception carrying just a message.
 */
package com.dravitra.data;

public class UnknownContentTypeException extends Exception {

    public UnknownContentTypeException(String pMessage) {
        super(pMessage);
    }
}
