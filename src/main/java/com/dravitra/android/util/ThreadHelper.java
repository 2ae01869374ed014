/*
 * Formats the calling thread's stack the way a printed exception shows its frames, each line
 * starting with a tab and "at".
 */
package com.dravitra.android.util;

public class ThreadHelper {

    /**
     * The calling thread's stack, one frame a line.
     */
    public static String getCurrentStackTrace() {
        StringBuilder trace = new StringBuilder();
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            trace.append("\tat ").append(element).append('\n');
        }
        return trace.toString();
    }
}
