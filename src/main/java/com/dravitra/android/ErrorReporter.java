/*
 * Formats an error report (tag, throwable, message) as one text and passes it to the subclass's
 * notify(String). When installed as the default uncaught-exception handler, it reports first and
 * then chains to the earlier handler. The earlier handler is captured when the instance is
 * constructed, so it is whatever was default at that moment, not at install time. getInstance
 * prefers the installed reporter and otherwise builds a fresh DravitraErrorReporter.
 */
package com.dravitra.android;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports errors as one message text each. Installed as default handler it reports an uncaught
 * throwable, then hands it to the handler that was installed before it.
 */
public abstract class ErrorReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Initialised at construction, so this holds the default handler as it was before this
     * instance was installed; it is null when there was none.
     */
    private final Thread.UncaughtExceptionHandler mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * The installed reporter, or a new DravitraErrorReporter when none is installed.
     */
    public static ErrorReporter getInstance() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The fallback instance is not installed by this call, so each call without an installed
        // reporter gets a new object.
        return handler instanceof ErrorReporter ? (ErrorReporter) handler : new DravitraErrorReporter();
    }

    public abstract void notify(String pErrorMessage);

    public void notify(Throwable pThrowable) {
        notify(null, pThrowable, null);
    }

    public void notify(String pTag, Throwable pThrowable) {
        notify(pTag, pThrowable, null);
    }

    public void notify(String pTag, String pMessage) {
        notify(pTag, null, pMessage);
    }

    /**
     * Builds "tag: message" followed by the stack trace, leaving out the parts that are null.
     */
    public void notify(String pTag, Throwable pThrowable, String pMessage) {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        if (pTag != null) {
            // Uses print, not println, so a message continues on the tag's line; with no message,
            // the stack trace starts on that line instead.
            writer.print(pTag + ": ");
        }
        if (pMessage != null) {
            writer.println(pMessage);
        }
        if (pThrowable != null) {
            pThrowable.printStackTrace(writer);
        }
        writer.flush();
        // All overloads end here, so a subclass sees only the finished text.
        notify(text.toString());
    }

    @Override
    public void uncaughtException(Thread pThread, Throwable pThrowable) {
        notify(pThread.toString(), pThrowable);
        // The report is made before chaining, so it is sent even if the previous handler never
        // returns.
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(pThread, pThrowable);
        }
    }
}
