/*
 * Provides a stream equality assertion for tests.
 */
package com.dravitra.android.util;

import java.io.IOException;
import java.io.InputStream;

import junit.framework.Assert;

public class TestHelper {

    /**
     * Compares both streams byte for byte; fails with the message at the first difference.
     */
    public static void assertInputStreamEquals(String pMessage, InputStream pExpected, InputStream pActual) throws IOException {
        int position = 0;
        int expected;
        do {
            expected = pExpected.read();
            Assert.assertEquals(pMessage + " (at byte " + position + ")", expected, pActual.read());
            position++;
        } while (expected != -1);
    }
}
