/*
 * Turns content into ExchangeObjects through two pluggable chains of factories: one for content
 * the user picked and shared through an Intent, one for content described by received JSON. For
 * shared content, the Intent is reduced to a uri and a mime type, and the registered factories are
 * then asked in order. For received content, the JSON type and optional content are passed through
 * the same kind of chain, encryption is configured from the JSON, and the payload is written into
 * the new object. When no registered factory accepts, the default factory set for that direction
 * handles the request.
 */
package com.dravitra.android.logic.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dravitra.android.util.IntentHelper;
import com.dravitra.android.util.Logger;
import com.dravitra.android.util.UriHelper;
import com.dravitra.api.android.AsyncLinccer;
import com.dravitra.data.Base64;
import com.dravitra.data.UnknownContentTypeException;

import java.io.File;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/** The ContentRegistry takes any Intent that might be based on user's "Share with Dravitra" choice and 
 * returns an ExchangeObject that the framework can work with.
 * @see ExchangeObject
 */
public class ContentRegistry {

    private static final String LOG_TAG = ContentRegistry.class.getSimpleName();
    /**
     * Each list is locked while a factory is added or while the list is scanned, so registering
     * during a lookup waits until the scan ends. Factories are asked in registration order and the
     * first one that accepts wins, so a catch-all factory registered early hides every factory
     * registered after it.
     */
    private final List<SelectedContentFactory> mSelectedContentFactories = new LinkedList<SelectedContentFactory>();
    private final List<ReceivedContentFactory> mReceivedContentFactories = new LinkedList<ReceivedContentFactory>();

    /**
     * These fallbacks are called without a null check, so each must be set before any lookup that
     * no registered factory accepts. They are plain fields outside the list locks.
     */
    private SelectedContentFactory mDefaultSelected;
    private ReceivedContentFactory mDefaultReceived;
    private final Context          mContext;

    /**
     * Returns true whenever the JSON has an "encryption" object, and gives that object plus a key
     * to the result before any content is written into it.
     */
    private static boolean prepareDecryption(ExchangeObject result, JSONObject data, Context pContext) throws Exception {
        boolean encrypted = false;
        if(data.has("encryption")) {
            encrypted = true;
            JSONObject encryption = data.getJSONObject("encryption");
            // With a "password" object, the key is derived from it by AsyncLinccer; without one,
            // the key stored in shared preferences is used instead.
            if(encryption.has("password")) {
                Logger.v(LOG_TAG, "prepareDecryption, data=" + data + ", encryption=" + encryption);
                JSONObject password = encryption.getJSONObject("password");
                byte[] key = AsyncLinccer.extractKey(pContext, password);
                result.setEncryption(encryption, key);
            } else {
                // The stored key string is turned into key bytes through its UTF-8 encoding.
                String defaultKey = AsyncLinccer.getEncryptionKeyFromSharedPreferences(pContext);
                // take default encryption passwd from preferences, nonlocalized assuming UTF-8
                result.setEncryption(data.getJSONObject("encryption"),defaultKey.getBytes("UTF-8"));
            }
        }
        return encrypted;
    }

    /** Pulls URI of selected content from ACTION_SEND / ACTION_SEND_MULTIPLE Intents
     */
    private static Uri extractCreationUri(Context pContext, Intent intent) {
        // Takes the uri from EXTRA_STREAM first and falls back to the Intent's data. Returns null
        // when neither is set.
        Logger.v(LOG_TAG, "extracting creation uri from " + intent);
        Uri uri = null;

        if(intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if(intent.getData() != null) {
            uri = intent.getData();
        }
        Logger.v(LOG_TAG, "got uri: " + uri);
        
        // A content uri from the OI file manager is rewritten into a file-scheme uri through
        // MimeTypeHelper.
        if (IntentHelper.isOiFileManagerIntent(intent)) {
            Logger.v(LOG_TAG, "it's a file manager intent");
            uri = MimeTypeHelper.getFileSchemeUriFromOiFileManagerContentUri(pContext, uri);
            Logger.v(LOG_TAG, "converted to file uri: " + uri);
        }
        // a plain path to an existing file is turned into a file:// uri
        if(uri != null) {
            File f = new File(uri.toString());
            if (f.exists()) {
                uri = Uri.parse("file://" + uri);
            }
        }
        Logger.v(LOG_TAG, "returning " + uri);
        return uri;
    }

    public ContentRegistry(Context pContext) {
        mContext = pContext;
    }

    public void registerSelectedContentFactory(SelectedContentFactory pFactory) {
        synchronized(mSelectedContentFactories) {
            mSelectedContentFactories.add(pFactory);
        }
    }

    public void registerReceivedContentFactory(ReceivedContentFactory pFactory) {
        synchronized(mReceivedContentFactories) {
            mReceivedContentFactories.add(pFactory);
        }
    }

    /**
     * Replaces any earlier default; the new value is used only for lookups that no registered
     * factory accepts.
     */
    public void setDefaultSelectedContentFactory(SelectedContentFactory pFactory) {
        mDefaultSelected = pFactory;
    }

    public void setDefaultReceivedContentFactory(ReceivedContentFactory pFactory) {
        mDefaultReceived = pFactory;
    }

    /**
     * Any failure along the way, including an undetectable type, reaches the caller wrapped in
     * ExchangeObjectCreationFailedException.
     */
    public ExchangeObject createFromSelectedContent(Intent pIntent)
            throws ExchangeObjectCreationFailedException {
        try {
            Uri uri = extractCreationUri(mContext, pIntent);
            String mimeType = MimeTypeHelper.getMimeTypeFromIntent(mContext.getContentResolver(), pIntent, uri);
            Logger.v(LOG_TAG, "Mimetype is: ", mimeType);
            if (UriHelper.isFileUri(uri)){
                // resolve the file uri to its content resolver uri
                uri = MimeTypeHelper.getContentResolverUriFromFileSchemeUri(mContext,uri);
            } else if(mimeType.equals("*/*")) {
                throw new UnknownContentTypeException("content type '"+mimeType+"' could not be detected from " + uri);
            }
            synchronized(mSelectedContentFactories) {
                for(SelectedContentFactory factory : mSelectedContentFactories) {
                    if(factory.canCreate(mimeType, uri, pIntent)) {
                        Logger.v(LOG_TAG,"using " + factory + " to create content for URI "+uri);
                        return factory.createExchangeObject(uri, mimeType, pIntent, mContext);
                    }
                }
            }
            // Reached only when no registered factory accepted the uri, mime type and Intent.
            return mDefaultSelected.createExchangeObject(uri, mimeType, pIntent, mContext);
        } catch (Exception e) {
            // catches UnknownContentTypeException
            throw new ExchangeObjectCreationFailedException(e);
        }
        
    }

    /**
     * A missing "type" makes getString throw. "content" is optional, and without it the object is
     * only created and configured for encryption.
     */
    public ExchangeObject createFromReceivedContent(final JSONObject data, final Uri pPreviewUri) throws Exception {
        String type = data.getString("type");
        String content = null;
        if(data.has("content")) {
            content = data.getString("content");
        }
        // A fixed placeholder file name is passed to the factories, since the JSON carries no
        // name.
        ExchangeObject result = createFromReceivedContent(type, content, "filename.bin", pPreviewUri);
        // This runs before the output stream is opened, so the encryption settings are already on
        // the result when the content is written.
        boolean encrypted = prepareDecryption(result, data, mContext);
        
        // add content to result
        if(content != null) {
            final OutputStream output = result.openNewOutputStream();
            try {
                // Encrypted content arrives Base64-encoded and is written as the decoded bytes,
                // while plain content is written as its UTF-8 bytes.
                if (encrypted) {
                    Logger.v(LOG_TAG, "createStreamableContent, content="+content+", encrypted="+encrypted);
                    Logger.v(LOG_TAG, "content: ", new String(Base64.decode(content)));
                    output.write(Base64.decode(content));
                } else {
                    Logger.v(LOG_TAG, "createStreamableContent, content="+content+", encrypted="+encrypted);
                    output.write(content.getBytes("UTF-8"));
                }
                output.flush();
            } finally {
                // The finally block closes the stream even if the write or flush throws.
                output.close();
            }

            // History is written only after the content is on disk, and only when there was
            // content to write.
            result.saveInHistory();

            if(result instanceof TextMessageExchangeObject) {
                String dn = result.getDisplayName();
                Logger.v(LOG_TAG, "created stremable content object, display name is ", dn);
            }
        }
        return result;
    }

    /**
     * This is the same first-match lookup as for shared content, keyed on type, embedded content
     * and file name. Factory failures are wrapped in ExchangeObjectCreationFailedException.
     */
    ExchangeObject createFromReceivedContent(String pType, String pContent, String pFileName, Uri pPreviewUri) throws ExchangeObjectCreationFailedException {
        try {
            synchronized(mReceivedContentFactories) {
                for(ReceivedContentFactory factory : mReceivedContentFactories) {
                    if(factory.canCreate(pType, pContent, pFileName)) {
                        Logger.v(LOG_TAG,"using " + factory + " to create content from file "+pFileName);
                        return factory.createExchangeObject(pType, pContent, pFileName, pPreviewUri, mContext);
                    }
                }
            }
            return mDefaultReceived.createExchangeObject(pType, pContent, pFileName, pPreviewUri, mContext);
        } catch (Exception e) {
            throw new ExchangeObjectCreationFailedException(e);
        }
        
    }

    /**
     * Builds an object for content the user shared. canCreate must accept before
     * createExchangeObject is called with the same uri, mime type and Intent.
     */
    public interface SelectedContentFactory {
        public abstract ExchangeObject createExchangeObject(Uri pUri, String pMimeType, Intent pIntent, Context pContext) throws Exception;
        public abstract boolean canCreate(String pMimeType, Uri pUri, Intent pIntent);
    }

    /**
     * Builds an object for received content. canCreate sees the type, the optional embedded
     * content and the file name before createExchangeObject is chosen.
     */
    public interface ReceivedContentFactory {
         ExchangeObject createExchangeObject(String pMimeType, String pEmbeddedContent, String pFileName, Uri pPreviewUri, Context pContext) throws Exception;
         boolean canCreate(String pMimeType, String pEmbeddedContent, String pFileName);
    }
}
