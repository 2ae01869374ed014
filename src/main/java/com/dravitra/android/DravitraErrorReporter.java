/*
 * Reports errors by prefixing the app version, logging the text and posting it as a form-encoded
 * field. register installs an instance as the process-wide default handler for uncaught
 * exceptions.
 */
package com.dravitra.android;

import android.content.Context;

import com.dravitra.android.logic.http.HttpHelper;
import com.dravitra.android.util.Logger;
import com.dravitra.android.util.StartUpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for reporting all kinds of errors from the Dravitra app.
 */
public class DravitraErrorReporter extends ErrorReporter {

    private static final String LOG_TAG = "DravitraErrorReporter";

    private static String VERSION = "unknown";

    public static void register(Context context) {
        // The version name is looked up only while VERSION still holds the placeholder, so later
        // calls reuse it.
        if(VERSION.equals("unknown")) {
            VERSION = StartUpHelper.getVersionName(context);
        }
        register();
    }
    
    public static void register() {
        // Skips installation when a reporter is already the default handler, so repeated calls do
        // not stack instances.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof DravitraErrorReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new DravitraErrorReporter());
        }
    }
    
    @Override
    public void notify(String errorMessage) {
        String message = "Version: " + VERSION + "\n\n" + errorMessage;
        Logger.e(LOG_TAG, message);
        // Posting failures are only logged, so reporting an error never throws.
        try {
            Map<String,String> params = new HashMap<String,String>();
            params.put("error_report[body]", message);
            HttpHelper.postUrlEncoded("http://api.reports.example/error_reports", params);
        } catch(Exception e) {
            Logger.e(LOG_TAG, e);
        }
    }

}
