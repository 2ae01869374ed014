/*
 * Keeps transferable content as a single File. For content the user selected, the constructor
 * resolves a content or file uri to a path. For received content, it creates a fresh file in
 * external storage and points the data uri at it. The three nested factories plug it into
 * ContentRegistry: selected file uris, any selected content, and any received content. Raw
 * streams, length and renaming all act on that one File, and each rename also updates the data uri
 * and file name.
 */
package com.dravitra.android.logic.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitra.android.ErrorReporter;
import com.dravitra.android.R;
import com.dravitra.android.ui.controller.HistoryObject;
import com.dravitra.android.util.IoHelper;
import com.dravitra.android.util.Logger;
import com.dravitra.android.util.StringHelper;
import com.dravitra.android.util.UriHelper;
import com.dravitra.api.android.BadContentResolverUriException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GenericFileExchangeObject extends BigDataExchangeObject {

    private static final String LOG_TAG = GenericFileExchangeObject.class.getSimpleName();

    private File mFile;

    public static class SelectedFileFactory implements ContentRegistry.SelectedContentFactory {

        public SelectedFileFactory() {
        }

        @Override
        public ExchangeObject createExchangeObject(Uri pUri, String pMimeType, Intent pIntent, Context pContext) throws Exception {
            return new GenericFileExchangeObject(pUri, pMimeType, null, pContext);
        }

        @Override
        public boolean canCreate(String pMimeType, Uri pUri, Intent pIntent) {
            // Accepts only file-scheme uris, so it must be registered ahead of any catch-all
            // selected factory to be reached.
            return UriHelper.isFileUri(pUri);
        }

    }

    public static class ReceivedFileFactory implements ContentRegistry.ReceivedContentFactory {

        public ReceivedFileFactory() {
        }

        @Override
        public ExchangeObject createExchangeObject(String pMimeType, String pEmbeddedContent, String pFileName, Uri pPreviewUri, Context pContext) throws Exception {
            return new GenericFileExchangeObject(pContext, pMimeType, pFileName, pPreviewUri);
        }

        @Override
        public boolean canCreate(String pMimeType, String pEmbeddedContent, String pFileName) {
            // Accepts every received type, so any received factory registered after this one is
            // never asked.
            return true;
        }
    }

    public static class GenericSelectedContentFactory implements ContentRegistry.SelectedContentFactory {

        public GenericSelectedContentFactory() {
        }

        @Override
        public ExchangeObject createExchangeObject(Uri pUri, String pMimeType, Intent pIntent, Context pContext) throws Exception {
            return new GenericFileExchangeObject(pUri, pMimeType, null, pContext);
        }

        @Override
        public boolean canCreate(String pMimeType, Uri pUri, Intent pIntent) {
            // Accepts everything, so it belongs last in the chain or as the default.
            return true;
        }

    }

    public GenericFileExchangeObject(Uri dataUri, String mimetype, Uri pPreviewUri, Context pContext) throws FileNotFoundException, IOException, BadContentResolverUriException {
        super(pPreviewUri, pContext);

        String path = null;

        Logger.v(LOG_TAG, "dataUri: ",dataUri);
        // For a content uri, the file path is read from the first row's Media.DATA column and the
        // uri is rebuilt as a file uri from it.
        if (dataUri != null && "content".equals(dataUri.getScheme())) {
            Cursor cursor = pContext.getContentResolver().query(dataUri, null, null, null, null);
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
            dataUri = Uri.parse("file://"+StringHelper.trimLeadingSlashes(path,0));
        }
        Logger.v(LOG_TAG, "file scheme uri: ",dataUri);
        setDataUri(dataUri);
        if (path == null) {
            path = StringHelper.joinToPath(new String[]{dataUri.getAuthority(),dataUri.getPath()});
        }
        Logger.v(LOG_TAG, "file path: "+path);
        mFile = new File(path);
        super.setFilename(mFile.getName());

        setContentType(mimetype);
    }

    public GenericFileExchangeObject(Context pContext, String pContentType, String pFilename, Uri pPreviewUri) throws IllegalStateException, IOException, BadContentResolverUriException {
        super(pPreviewUri, pContext);

        String lFileName = toPlainFileName(pFilename);
        mFile = IoHelper.getExternalPath(lFileName);
        // If the file already exists it is kept, and openRawOutputStream later truncates it when
        // writing.
        mFile.createNewFile();

        // A name ending in "apk", such as game.apk, gets the Android package type whatever type
        // was received.
        if (pFilename.endsWith("apk")) {
            setContentType("application/vnd.android.package-archive");
        } else {
            setContentType(pContentType);
        }
        String lDataString = "file://"+StringHelper.chopLeadingSlashes(mFile.getCanonicalPath());
        setDataUri(Uri.parse(lDataString));
        super.setFilename(lFileName);
    }

    private static String toPlainFileName(String pFileName) {
        // Only the last path element is kept, so "../x/y.txt" becomes "y.txt". An empty name, "."
        // or ".." becomes FILENAME_UNKNOWN.
        String lName = new File(pFileName).getName();
        if (lName.length() == 0 || ".".equals(lName) || "..".equals(lName)) {
            return FILENAME_UNKNOWN;
        }
        return lName;
    }

    @Override
    public OutputStream openRawOutputStream() throws FileNotFoundException {
        // FileOutputStream truncates the file, so each write starts from an empty file.
        return new FileOutputStream(mFile);
    }

    @Override
    public InputStream openRawInputStream() throws FileNotFoundException {
        return new FileInputStream(mFile);
    }

    @Override
    public long getRawStreamLength() {
        // This is the current size on disk, which is 0 for a file that does not exist.
        return mFile.length();
    }

    @Override
    public long getNewStreamLength() throws IOException {
        return getRawStreamLength();
    }

    @Override
    public void setFilename(String pFileName) {
        String lFileName = toPlainFileName(pFileName);
        // A rename happens only when the plain name differs. The file stays in its parent
        // directory, and the data uri and file name are updated to match.
        if (!mFile.getName().equals(lFileName)) {
            File lRenamedFile = new File(mFile.getParentFile(), lFileName);
            Logger.v(LOG_TAG, "moving " + mFile + " to " + lRenamedFile);
            mFile.renameTo(lRenamedFile);
            mFile = lRenamedFile;
            try {
                setDataUri(Uri.parse("file://"+StringHelper.chopLeadingSlashes(mFile.getCanonicalPath())));
            } catch (Exception e) {
                ErrorReporter.getInstance().notify(LOG_TAG, e);
            }
            super.setFilename(lFileName);
        }
    }

    @Override
    public String getDisplayName() {
        return getFilename();
    }

    @Override
    public View attachViewToParent(ViewGroup pParentView) throws IOException {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View newView = inflater.inflate(R.layout.transaction_content_std_layout, pParentView);

        Intent fileChooserIntent = new Intent();
        // This OI file manager pick action is used only to look up an icon. If nothing handles it,
        // the icon keeps whatever the layout sets.
        fileChooserIntent.setAction("org.openintents.action.PICK_FILE");
        fileChooserIntent.addCategory(Intent.CATEGORY_DEFAULT);

        ImageView headerIcon = (ImageView) newView.findViewById(R.id.transaction_content_icon);

        try {
            headerIcon.setImageDrawable(getContext().getPackageManager().getActivityIcon(fileChooserIntent));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView fileTitleView = (TextView) newView.findViewById(R.id.transaction_content_title);
        // The file name is shortened by StringHelper.trimWithDots with a limit of 18 before it is
        // shown.
        fileTitleView.setText(StringHelper.trimWithDots(getFilename(),18));
       
        return newView;
    }

    public Intent getViewIntent() throws IOException {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The path is rebuilt from the file name inside the external storage directory given by
        // IoHelper, not taken from the stored File.
        Uri uri = Uri.parse("file://"+IoHelper.getExternalPath(getFilename()).getAbsolutePath());
        i.setDataAndType(uri,getContentType());
        return i;
    }

    @Override
    public HistoryObject createHistoryObject() throws IOException, BadContentResolverUriException {
        // The record stores the content type, the file name and the current data uri as a string.
        return new HistoryObject(getContentType(), getFilename(), getDataUri().toString());
    }

}
