/*
 * Checks how ErrorReporter handles an uncaught throwable once it is the JVM's default handler. It
 * first passes a formatted stack trace to notify, and then hands the throwable on to the handler
 * that was the default before it.
 */
package com.dravitra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ErrorReporterTest {

    @Test
    public void reportsUncaughtThrowableThenHandsItOn() {
        final List<Object> calls = new ArrayList<Object>();
        // Saved so that the finally block can restore the JVM-wide default, which every later test
        // in the same JVM would otherwise inherit.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread pThread, Throwable pThrowable) {
                calls.add(pThrowable);
            }
        });
        try {
            // Created after the recording handler is installed; the last assertion relies on the
            // reporter passing the throwable on to that handler.
            ErrorReporter reporter = new ErrorReporter() {
                @Override
                public void notify(String pErrorMessage) {
                    calls.add(pErrorMessage);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(reporter);
            assertSame(reporter, ErrorReporter.getInstance());
            Throwable boom = new IllegalStateException("boom");
            reporter.uncaughtException(Thread.currentThread(), boom);
            assertEquals(2, calls.size());
            // The text starts with the class, message and first stack frame in the layout of
            // Throwable.printStackTrace.
            assertTrue(((String) calls.get(0)).contains("IllegalStateException: boom\n\tat "));
            assertSame(boom, calls.get(1));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
