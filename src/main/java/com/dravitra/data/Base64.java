/*
 * Thin wrappers over java.util.Base64: encoding uses the basic alphabet with padding and no line
 * breaks, and decoding uses the lenient MIME decoder.
 */
package com.dravitra.data;

public class Base64 {

    public static String encodeBytes(byte[] pBytes) {
        return java.util.Base64.getEncoder().encodeToString(pBytes);
    }

    /**
     * Line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] decode(String pText) {
        return java.util.Base64.getMimeDecoder().decode(pText);
    }
}
