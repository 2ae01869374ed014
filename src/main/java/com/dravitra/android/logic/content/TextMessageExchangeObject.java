/*
 * Holds a plain-text message as string data in the buffered string base class and lets the user
 * edit it in place. The text comes from a file URI or a given string, or is left to the base class
 * when only a content type is known. attachViewToParent inflates a lined edit field, and each
 * change in it is written back through setData so the model follows the view. onDisposed hides the
 * keyboard that attach opened. The nested factories let a content registry pick this class for
 * received text, selected text files and typed-in text.
 */
package com.dravitra.android.logic.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.dravitra.android.ErrorReporter;
import com.dravitra.android.DravitraErrorReporter;
import com.dravitra.android.R;
import com.dravitra.android.ui.controller.TextMessageActivity;
import com.dravitra.android.ui.view.LinedEditText;
import com.dravitra.android.util.Logger;
import com.dravitra.android.util.StringHelper;
import com.dravitra.android.util.UriHelper;
import com.dravitra.api.android.BadContentResolverUriException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

//class to represent a textmessage
public class TextMessageExchangeObject extends BufferedStringExchangeObject {

    private final static String LOG_TAG = TextMessageExchangeObject.class.getSimpleName();

    /**
     * The edit field of the attached view; null until attachViewToParent runs, which is why
     * setTruncationListener and onDisposed check it before use.
     */
    private LinedEditText mTextView;

    public TextMessageExchangeObject(Uri fileUri, Uri pPreviewUri, Context context) throws IOException, BadContentResolverUriException {
        // The placeholder text is replaced at once by the file's contents; if reading fails
        // getTextFromFile returns "", so the data ends up empty rather than keeping the
        // placeholder.
        super("<no text available>", "text/plain", pPreviewUri, context);
        if (fileUri != null && fileUri.getScheme().equals("file")) {
            setData(getTextFromFile(fileUri));
        } else {
            // A null URI, or any scheme other than "file" such as a content URI, is rejected here.
            throw new IllegalArgumentException("expected a file uri but got " + fileUri);
        }
    }

    public TextMessageExchangeObject(String text, Uri pPreviewUri, Context context) throws IOException, BadContentResolverUriException {
        super(text, "text/plain", pPreviewUri, context);
    }

    /**
     * Passes no text, only the content type and preview URI, so the string data is left to the
     * base class.
     */
    public TextMessageExchangeObject(Context applicationContext, String pMimeType, Uri pPreviewUri) {
        super(applicationContext, pMimeType, pPreviewUri);
        Logger.v(LOG_TAG, "creating TextMessageExchangeObject from content type: ", pMimeType);
    }

    // creates an EditText field in the parent view that
    // allows the user to bulk edit the text message
    @Override
    public View attachViewToParent(ViewGroup parentView) {

        Logger.v(LOG_TAG, "attachViewToParent");

        final LayoutInflater layoutInflater = LayoutInflater.from( getContext() );
        // With a non-null root, inflate attaches the layout to parentView and returns that parent,
        // so the lookup below searches the whole parent.
        final View view = layoutInflater.inflate(R.layout.transaction_text_layout, parentView);

        mTextView = (LinedEditText) view.findViewById(R.id.transaction_text);
        // The truncation listener is handed to the view as well, so cuts made at the view's limit
        // reach the same listener as the model.
        mTextView.setLimit(LENGTH_LIMIT);
        mTextView.setTruncationListener(getTruncationListener());
        // The text is set before the watcher is added, so loading the current data does not call
        // setData back on the model.
        mTextView.setText(getStringData());
        mTextView.requestFocus();
        mTextView.setClickable(true);

        // we update the underlying model each time the text view changes
        mTextView.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence pS, int pStart, int pBefore, int pCount) {
                try {
                    // Each change writes the whole current text back, not just the changed range;
                    // a failing write is only logged and the view keeps the edit.
                    setData( pS.toString() );
                } catch (IOException e) {
                    Logger.e(LOG_TAG, e);
                }
            }

            public void beforeTextChanged(CharSequence pS, int pStart, int pCount, int pAfter) {}

            public void afterTextChanged(Editable pS) {}
        });

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The forced keyboard shown here stays up until onDisposed hides it through the same
        // window token.
        imm.showSoftInputFromInputMethod(mTextView.getWindowToken(), InputMethodManager.SHOW_FORCED);

        return view;
    }

    /**
     * Keeps an already attached edit field in step with a listener set later; before attach,
     * attachViewToParent takes the listener from the model.
     */
    @Override
    public void setTruncationListener(StringTruncationListener pListener) {
        super.setTruncationListener(pListener);
        if(mTextView != null) {
            mTextView.setTruncationListener(pListener);
        }
    }

    public String getTextFromFile(Uri pUri) {

        String ret = "";

        String filepath = pUri.toString().substring(7);
        try {
            File f = new File(filepath);
            RandomAccessFile inputStream = new RandomAccessFile(f, "r");

            // The buffer is sized to the whole file, so a large file is read in full before any
            // String is built.
            byte[] buffer = new byte[(int) f.length()];
            inputStream.readFully(buffer);

            // If decoding the full text runs out of memory, the error is reported and only the
            // first 1000 bytes are decoded, with a marker appended to show the text was cut.
            try {
                ret = new String(buffer);
            } catch(OutOfMemoryError e) {
                ErrorReporter reporter = DravitraErrorReporter.getInstance();
                reporter.notify(e);

                buffer = new byte[1000];
                inputStream = new RandomAccessFile(f, "r");
                inputStream.read(buffer, 0, 1000);
                ret = new String(buffer);
                ret += " {... text to long}";
            }

        } catch (FileNotFoundException e) {
            // Read errors leave ret as "", which the file constructor then stores as the message
            // text.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    // called when the object is viewed in the history
    public Intent getViewIntent() {
        Intent intent = new Intent();


        if (getStringData().startsWith("http://")) {
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(getStringData()));
        } else if (getStringData().startsWith("market://")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getStringData()));
        } else {
        intent = new Intent(getContext(), TextMessageActivity.class);
            intent.putExtra("message", getStringData());
        }

        return intent;
    }

    @Override
    public String getDisplayName() {
        // make sure it is only one line and does not overflow
        return StringHelper.trimWithDots(getStringData().replace('\n',' ').replace('\r',' '), 25);
    }

    @Override
    public String getContentType() {
        return "text/plain";
    }

    @Override
    public String getFilename() {
        return "dravitra_message.txt";
    }

    @Override
    public void onDisposed() {
        Logger.v(LOG_TAG, "onDisposed");
        // Only an attached view can have raised the keyboard; without attach the field is null and
        // nothing is done.
        if(mTextView != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
        }
    }

    /**
     * Produces exchange objects for text messages that have been received.
     */
    public static class ReceivedTextMessageFactory implements ContentRegistry.ReceivedContentFactory {
        @Override
        public boolean canCreate(String pMimeType, String pEmbeddedContent, String pFilename) {
            // Received text needs its body embedded in the message; a null body is left to other
            // factories.
            return "text/plain".equals(pMimeType) && pEmbeddedContent != null;
        }

        @Override
        public ExchangeObject createExchangeObject(String pType, String pContent, String pFilename, Uri pPreviewUri, Context pContext) throws Exception {
            Logger.v(LOG_TAG, "content: " + pContent);
            return new TextMessageExchangeObject(pContent, pPreviewUri, pContext);
        }
    }

    /**
     * Produces exchange objects for text files that got selected.
     * <p/>
     * This is to create TextMessageExchangeObjects for selected
     * files that contains editable text strings.
     */
    public static class SelectedTextFileFactory implements ContentRegistry.SelectedContentFactory {
        @Override
        public boolean canCreate(String pMimeType, Uri pUri, Intent pIntent) {
            // Requires a stream extra; the constructor then accepts only a file-scheme URI and
            // throws IllegalArgumentException for any other.
            return "text/plain".equals(pMimeType) && pIntent.hasExtra(Intent.EXTRA_STREAM);
        }

        @Override
        public ExchangeObject createExchangeObject(Uri pUri, String pType, Intent pIntent, Context pContext) throws Exception {
            return new TextMessageExchangeObject(pUri, null, pContext);
        }
    }

    /**
     * Produces exchange objects for text strings that got selected.
     * <p/>
     * This is supposed to create TextMessageExchangeObjects for
     * written-in texts.
     */
    public static class WrittenTextMessageFactory implements ContentRegistry.SelectedContentFactory {
        @Override
        public boolean canCreate(String pMimeType, Uri pUri, Intent pIntent) {
            // Any text/plain selection not backed by a file URI is taken as typed text.
            return "text/plain".equals(pMimeType) && !UriHelper.isFileUri(pUri);
        }

        @Override
        public ExchangeObject createExchangeObject(Uri pUri, String pType, Intent pIntent, Context pContext) throws Exception {
            // The text comes from EXTRA_TEXT alone; pUri is not read.
            return new TextMessageExchangeObject(pIntent.getStringExtra(Intent.EXTRA_TEXT), null, pContext);
        }
    }
}
