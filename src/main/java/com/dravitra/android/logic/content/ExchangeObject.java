/*
 * Base type for transferable content, built on AndroidStreamableContent with the Context's content
 * resolver. Each subclass supplies a display name, a view, a view Intent, a history record and
 * transfer preparation. The base class keeps the Context and an optional preview uri, and records
 * content in history through HistoryHelper, noting whether saveInHistory() ran.
 */
package com.dravitra.android.logic.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dravitra.android.DravitraErrorReporter;
import com.dravitra.android.logic.history.HistoryHelper;
import com.dravitra.android.logic.transfer.TransferService;
import com.dravitra.android.logic.transfer.TransferStatusListener;
import com.dravitra.android.ui.controller.HistoryObject;
import com.dravitra.api.android.AndroidStreamableContent;
import com.dravitra.api.android.BadContentResolverUriException;

import java.io.IOException;

import org.json.JSONObject;

/**
 * An ExchangeObject manages the content handled by the transfer service. It handles the
 * lifecycle of its content.
**/
public abstract class ExchangeObject extends AndroidStreamableContent {

    private static final String LOG_TAG = ExchangeObject.class.getSimpleName();

    public static final String FILENAME_UNKNOWN = "unknown";

    private final Context mContext;
    private Uri mPreviewUri;

    public ExchangeObject(Uri pPreviewUri, Context pContext) {
        super(pContext.getContentResolver());
        mContext = pContext;
        mPreviewUri = pPreviewUri;
    }

    /**
     * Hook with an empty default; subclasses override it to react when the object is disposed.
     */
    public void onDisposed() {
    }

    public Uri getPreviewUri() {
        return mPreviewUri;
    }

    /**
     * The default reports completion; subclasses can override it.
     */
    public boolean isMediaScanCompleted() {
        return true;
    }

    protected Context getContext() {
        return mContext;
    }

    public abstract String getDisplayName();

    public abstract View attachViewToParent(ViewGroup pParentView) throws IOException;

    public abstract Intent getViewIntent() throws IOException;

    public abstract HistoryObject createHistoryObject() throws IOException, BadContentResolverUriException;
    
    public abstract JSONObject prepareLinccing(TransferService pService, TransferStatusListener pCallback) throws Exception;

    public boolean isPreviewable() {
        return false;
    }
    
    /**
     * Set only by the no-argument saveInHistory, never by the flag-taking overload.
     */
    private boolean mWasSavedInHistory = false;
    
    public void saveInHistory() throws BadContentResolverUriException, ContentCreationFailedException {
        // The overload below reports and swallows its own failures, so the flag becomes true after
        // any attempt.
        saveInHistory(HistoryObject.DOWNLOAD_TYPE);
        mWasSavedInHistory = true;
    }
    
    public Uri removeInvalidCharacter(Uri pUri) {
        // Each "%20" escape is turned back into a space before the uri string is parsed again.
        return Uri.parse(pUri.toString().replace("%20"," "));
    }
    
    public boolean wasSavedInHistory() {
        return mWasSavedInHistory;
    }
    
    public void saveInHistory(final int pFlag) {
        // A new HistoryHelper is built on every call. A failure goes to the error reporter and to
        // a long Toast, which must run on a thread with a Looper.
        HistoryHelper lHistoryHelper = new HistoryHelper(mContext);
        try {
            lHistoryHelper.saveInHistory(this,pFlag);
        } catch (Exception e) {
            DravitraErrorReporter.getInstance().notify(LOG_TAG, e);
            Toast.makeText(mContext,"Error: "+e.getMessage(),Toast.LENGTH_LONG).show();
        }
       
    }
}
