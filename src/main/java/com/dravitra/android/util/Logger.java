/*
 * Each level method hands its parts to join and passes the one resulting string to the matching
 * Log call.
 */
package com.dravitra.android.util;

import android.util.Log;

/**
 * Joins its parts into one message (a Throwable as its stack trace) and writes it to the Android
 * log at the named level.
 */
public class Logger {

    public static void v(String pTag, Object... pParts) {
        Log.v(pTag, join(pParts));
    }

    public static void d(String pTag, Object... pParts) {
        Log.d(pTag, join(pParts));
    }

    public static void i(String pTag, Object... pParts) {
        Log.i(pTag, join(pParts));
    }

    public static void w(String pTag, Object... pParts) {
        Log.w(pTag, join(pParts));
    }

    public static void e(String pTag, Object... pParts) {
        Log.e(pTag, join(pParts));
    }

    private static String join(Object[] pParts) {
        StringBuilder message = new StringBuilder();
        for (Object part : pParts) {
            // Parts are appended with no separator and a null part as "null", so d(tag, "count=",
            // 3) logs "count=3". A Throwable becomes its full stack trace instead of its toString.
            message.append(part instanceof Throwable ? Log.getStackTraceString((Throwable) part) : part);
        }
        return message.toString();
    }
}
