/*
 * Application subclass that logs its creation and, after the platform's own setup, engages the
 * Android log handler.
 */
package com.dravitra.android;

import android.app.Application;

import com.dravitra.android.util.Logger;
import com.dravitra.api.android.AndroidLogHandler;

public class DravitraApplication extends Application {
    
    private static final String LOG_TAG = DravitraApplication.class.getSimpleName();
    
    @Override
    public void onCreate() {
        Logger.i(LOG_TAG, "onCreate");
        super.onCreate();
        
        AndroidLogHandler.engage();
    }
    
}
