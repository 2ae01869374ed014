/*
 * Wraps a vCard as exchange content in one of two states: parsed into a Vcard object, or raw bytes
 * held in an in-memory buffer until parsed. Cards built from a data URI are parsed during
 * construction from a contacts content URI, a raw vCard stream or a file. Received cards start
 * empty, take bytes through openRawOutputStream, and are parsed by saveInHistory, which then
 * points the data URI at the stored card. getStringData and the stream methods read from whichever
 * state is current.
 */
package com.dravitra.android.logic.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitra.android.DravitraErrorReporter;
import com.dravitra.android.IntentNotAvailableException;
import com.dravitra.android.R;
import com.dravitra.android.logic.vcard.Vcard;
import com.dravitra.android.logic.vcard.VcardException;
import com.dravitra.android.ui.controller.HistoryObject;
import com.dravitra.android.util.IoHelper;
import com.dravitra.android.util.Logger;
import com.dravitra.android.util.StringHelper;
import com.dravitra.android.util.UriHelper;
import com.dravitra.api.android.BadContentResolverUriException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Represents a vCard in the db .
 * 
 */
public class VcardExchangeObject extends StringExchangeObject {

    private final static String LOG_TAG = VcardExchangeObject.class.getSimpleName();

    /**
     * Parsed card; null until parsing succeeds, and once set the raw output stream can no longer
     * be opened.
     */
    private Vcard              mVcard;
    /**
     * Raw bytes written by a receiver before parsing; cleared once a card is parsed.
     */
    private ByteArrayOutputStream mByteBuffer;

    public VcardExchangeObject(Uri dataUri, Uri pPreviewUri, Context pContext) throws BadContentResolverUriException, IOException, ContentCreationFailedException {
        super(pContext, "text/x-vcard", pPreviewUri);
        // The data URI must be set first, because createVcardFromContentUri reads it back for
        // content URIs that are not raw vCard streams.
        setDataUri(dataUri);
        Logger.v(LOG_TAG, "setDataUri done ");
        createVcardFromContentUri(getDataUri());
        Logger.v(LOG_TAG, "init done");
        mByteBuffer = null;
    }

    public VcardExchangeObject(Uri pPreviewUri, Context context) throws IllegalStateException, IOException, BadContentResolverUriException {
        super(context, "text/x-vcard", pPreviewUri);
        mVcard = null;
    }

    public String getFilename() {
        // Spaces in the label become underscores, e.g. "A B" gives "A_B.vcf", and the fallback
        // label gives "No_name.vcf".
        return getDisplayName().replace(" ", "_") + ".vcf";
    }

    /**
     * Return the display name of the vcard, falling back to its email, then its phone number, then "No name".
     * 
     * @return The name to display for the vcard
     */
    public String getDisplayName() {
        String name = null;
        Vcard vc = getVcard();
        if (vc != null) {
            // A name stored as the literal text "null" counts as missing, so the email or phone is
            // used instead.
            if (vc.getDisplayName() != null && vc.getDisplayName().compareTo("null") != 0) {
                name = new String(vc.getDisplayName());
            } else {
                if (vc.getEmail() != null) {
                    name = new String(vc.getEmail());
                } else if (vc.getPhone() != null) {
                    name = new String(vc.getPhone());
                }
            }
        }
        if (name == null) {
            name = new String("No name");
        }
        return name;
    }

    public Vcard getVcard() {
        return mVcard;
    }

    public static Intent getPickIntent() throws IntentNotAvailableException {
        // The older People URI is the default; from SDK level 5 (ECLAIR) it is replaced by
        // ContactsContract.Contacts.CONTENT_URI, read by reflection so the code names no
        // ContactsContract type directly. Reading a static field ignores the object passed to get,
        // so the uri argument has no effect there.
        Uri uri = Contacts.People.CONTENT_URI;
        // XXX is there a clean conditional compiling for SDKs less than 5?
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
            try {
                // XXX Replace to ContactsContract.Contacts.CONTENT_URI
                uri = (Uri) Class.forName("android.provider.ContactsContract$Contacts").getField(
                        "CONTENT_URI").get(uri);
            } catch (Exception e) {
                // A failed lookup is reported and surfaces as IntentNotAvailableException instead
                // of falling back to the older URI.
                DravitraErrorReporter.getInstance().notify(LOG_TAG, e);
                throw new IntentNotAvailableException("could not create contact pick intent for SDK >=2.0", e);
            }
        }

        return new Intent(Intent.ACTION_PICK, uri);
    }

    @Override
    public Intent getViewIntent() {
        final Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(getDataUri());
        return it;
    }

    @Override
    public View attachViewToParent(ViewGroup parentView) {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        final View view = layoutInflater.inflate(R.layout.transaction_content_std_layout, parentView);

        // Used only to fetch the icon of the contacts picker; the intent is not started.
        Intent intent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);

        ImageView image = (ImageView) view.findViewById(R.id.transaction_content_icon);
        try {
            image.setImageDrawable(getContext().getPackageManager().getActivityIcon(intent));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(LOG_TAG, "ignoring name not found exception in attachViewToParent: ", e);
        }

        TextView title = (TextView) view.findViewById(R.id.transaction_content_title);
        View subtitle = view.findViewById(R.id.transaction_content_subtitle);
        
        subtitle.setVisibility(View.GONE);
        // The title is cut to 18 characters by the helper.
        title.setText(StringHelper.trimWithDots(getDisplayName(), 18));
        return view;
    }

    @Override
    public String getContentType() {
        return "text/x-vcard";
    }

    /**
     * Both lengths come from getBytes, so they match what openRawInputStream serves, and the new
     * length equals the raw length.
     */
    @Override
    public long getRawStreamLength() {
        return getBytes().length;
    }

    @Override
    public long getNewStreamLength() throws IOException {
        return getRawStreamLength();
    }

    @Override
    public InputStream openRawInputStream() throws IOException {
        return new ByteArrayInputStream(getBytes());
    }

    @Override
    public synchronized OutputStream openRawOutputStream() throws IOException {
        // Writing is only allowed before parsing; each call starts a fresh buffer, dropping any
        // bytes written earlier.
        if (mVcard != null) {
            throw new IllegalStateException("Can't write to a VCard that has already been parsed.");
        }
        mByteBuffer = new ByteArrayOutputStream();
        return mByteBuffer;
    }

    @Override
    public synchronized void saveInHistory() throws BadContentResolverUriException, ContentCreationFailedException {
        // Parsing must come first so the history entry points at the card's own URI. Without a
        // parsed card (the buffer held no "VCARD", or nothing was written) saving fails.
        parseVcard();
        if (getVcard() == null) {
            throw new ContentCreationFailedException("received data holds no vCard");
        }
        // This also covers a card parsed at construction, for which parseVcard changes nothing.
        setDataUri(getVcard().getUri());
        super.saveInHistory();
    }

    public void createVcardFromContentUri(Uri pUri) throws BadContentResolverUriException, IOException, ContentCreationFailedException {
        Logger.v(LOG_TAG, "createVcardFromContentUri");
        String uriStr = pUri.toString();

        // The scheme is judged by string prefix: content URIs go to the contacts provider, file
        // URIs are read from disk, and anything else fails.
        if (uriStr.startsWith("content")) {
            // An as_vcard contacts URI yields raw vCard text, which is read in full and parsed
            // from the string.
            if (uriStr.contains("com.android.contacts/contacts/as_vcard")) {
                Logger.v(LOG_TAG, "createVcardFromContentUri - as_vcar, context = " + getContext().toString());
                AssetFileDescriptor vcardDescr = getContext().getContentResolver().openAssetFileDescriptor(pUri, "r");
                Logger.v(LOG_TAG, "createVcardFromContentUri - asset =" + vcardDescr);
                String vcardString = new String(IoHelper.readByteArrayFromStream(vcardDescr.createInputStream()));
                Logger.v(LOG_TAG, "as_vcard intent from addressbook: ", vcardString);
                mVcard = new Vcard(vcardString, getContext());
            } else {
                // Other content URIs are handed to Vcard as a URI; this uses getDataUri rather
                // than pUri, so the two must match, as they do in the constructor.
                mVcard = new Vcard(getDataUri(), getContext());
            }
        } else if (uriStr.startsWith("file")) {

            String filepath = pUri.toString().substring(7);
            File f = new File(filepath);
            RandomAccessFile inputStream = new RandomAccessFile(f,
                    "r");

            byte[] buffer = new byte[(int) f.length()];
            try {
                inputStream.readFully(buffer);
            } finally {
                inputStream.close();
            }

            mVcard = new Vcard(new String(buffer), getContext());
            // A card read from a file is saved at once; parseVcard then sees mVcard set and only
            // logs, and the data URI moves to the card's own URI.
            saveInHistory();

        } else {
            Logger.e(LOG_TAG, "got incomprehensible contact URI: " + uriStr);
            throw new VcardException("Couldn't process contact URI: " + uriStr);
        }
        Logger.v(LOG_TAG, "createVcardFromContentUri done ");
    }

    public String getStringData() {
        // A parsed card wins over the buffer; with neither, the result is "", which parseVcard
        // rejects for lacking "VCARD".
        if (mVcard != null) {
            return mVcard.toVcardString();
        }

        if (mByteBuffer != null) {
            return new String(mByteBuffer.toByteArray());
        }

        return "";
    }

    @Override
    public String toString() {
        try {
            // For an unparsed card mVcard is null, so this call throws and the exception is logged
            // before the placeholder text below is returned.
            return getDisplayName() + ":\n" + mVcard.toVcardString();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "ignoring exception in toString: ", e);
        }
        return getDisplayName() + ":\n <exception in varcard to string>";
    }

    @Override
    public HistoryObject createHistoryObject() throws IOException, BadContentResolverUriException {
        // The entry stores the data URI as text; for a received card that URI is set by parseVcard
        // and saveInHistory.
        return new HistoryObject(getContentType(), getDisplayName(), getDataUri().toString());
    }

    private synchronized void parseVcard() throws VcardException, BadContentResolverUriException {
        if (mVcard == null) {
            String vcardStr = getStringData();
            // Any text containing "VCARD", such as a BEGIN:VCARD line, counts as a card; on
            // success the card's URI replaces the data URI and the buffer is released.
            if(vcardStr.contains("VCARD")) {
                mVcard = new Vcard( vcardStr , getContext());
                setDataUri(mVcard.getUri());
                mByteBuffer = null;
            }else {
                // mVcard stays null here, so saveInHistory throws ContentCreationFailedException
                // after this report.
                DravitraErrorReporter.getInstance().notify(LOG_TAG, "empty vcard requested:" + getStringData());
            }
        }else{
            Logger.v(LOG_TAG, "parseVcard was called, but mVcard is not null - ignoring");
        }
    }

    /**
     * Produces exchange objects for vcards that have been received.
     */
    public static class ReceivedVcardFactory implements ContentRegistry.ReceivedContentFactory {

        @Override
        public boolean canCreate(String pMimeType, String pEmbeddedContent, String pFilename) {
            return "text/x-vcard".equals(pMimeType);
        }

        @Override
        public ExchangeObject createExchangeObject(String pType, String pContent, String pFilename, Uri pPreviewUri, Context pContext) throws Exception {
            // Starts empty; the card's bytes arrive later through openRawOutputStream.
            return new VcardExchangeObject(pPreviewUri, pContext);
        }
    }

    /**
     * Produces exchange objects for vcards that have been substracted from other sources.
     */
    public static class SelectedVcardFactory implements ContentRegistry.SelectedContentFactory {
        @Override
        public boolean canCreate(String pMimeType, Uri pUri, Intent pIntent) {
            // Only non-file URIs are accepted; the constructor then parses content URIs and throws
            // VcardException for any other scheme.
            return "text/x-vcard".equals(pMimeType) && !UriHelper.isFileUri(pUri);
        }

        @Override
        public ExchangeObject createExchangeObject(Uri pUri, String pType, Intent pIntent, Context pContext) throws Exception {
            return new VcardExchangeObject(pUri, null, pContext);
        }
    }
}
