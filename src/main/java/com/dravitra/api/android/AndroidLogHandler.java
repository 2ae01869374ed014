/*
 * engage installs one instance as the only root handler, so every java.util.logging record,
 * whatever its logger, reaches publish and from there android.util.Log.
 */
package com.dravitra.api.android;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Routes java.util.logging, which the api classes log to, to android.util.Log.
 */
public class AndroidLogHandler extends Handler {

    /**
     * Replaces the root logger's handlers with this one.
     */
    public static void engage() {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            // Removing the old handlers keeps records from being written twice.
            root.removeHandler(handler);
        }
        root.addHandler(new AndroidLogHandler());
    }

    @Override
    public void publish(LogRecord pRecord) {
        int level = pRecord.getLevel().intValue();
        // Levels map by threshold: SEVERE to ERROR, WARNING to WARN, INFO to INFO, and CONFIG,
        // FINE and lower to VERBOSE.
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO : Log.VERBOSE;
        // The tag is the logger name after its last dot, e.g. "com.dravitra.api.Linccer" gives
        // "Linccer"; a null name gives "null".
        String tag = String.valueOf(pRecord.getLoggerName()).replaceAll(".*\\.", "");
        // The raw message is used, so any parameters in it are not formatted in.
        String message = pRecord.getMessage();
        if (pRecord.getThrown() != null) {
            message += "\n" + Log.getStackTraceString(pRecord.getThrown());
        }
        Log.println(priority, tag, message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
