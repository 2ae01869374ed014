package com.dravitra.android.logic.content;

import android.content.Context;
import android.net.Uri;

import com.dravitra.android.ui.controller.HistoryObject;
import com.dravitra.android.util.Logger;
import com.dravitra.api.android.BadContentResolverUriException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Exchange object that is based on an internal string buffer.</p>
 * 
 * <p>When this exchange object is serialized, its input stream contents is based
 * on the internal buffer which contains the string values.</p>
 * 
 * <p>The maximum length of the internal buffer is defined in {@link #LENGTH_LIMIT}.</p>
 * 
 * <p>See {@link #setTruncationListener} for details on overflow behavior.</p>
 */
public abstract class BufferedStringExchangeObject extends StringExchangeObject {
	
	
	/**
	 * Listener that is informed whenever a string is truncated.
	 * 
	 */
	public interface StringTruncationListener {
		public void onStringTruncated(int pLimit);
	}

    /**
     * Holds the encoded bytes of the current text. openRawOutputStream replaces it, so received
     * data lands here.
     */
    protected ByteArrayOutputStream mStringData = new ByteArrayOutputStream();

    /**
	 * Log tag.
	 */
	private static final String LOG_TAG = BufferedStringExchangeObject.class.getSimpleName();
	
	/**
	 * URI that represents this object's data.
	 */
	protected Uri mTextUri;
	
	private StringTruncationListener mTruncationListener;
	
	/**
	 * Whether the string was truncated the last time it was set.
	 */
	private boolean mWasTruncated = false;
	
	/**
	 * The limit that is applied to truncate the string.
	 */
	public static final int LENGTH_LIMIT = 768;
	
	public BufferedStringExchangeObject(Context pContext, String pContentType, Uri previewUri) {
        super(pContext, pContentType, previewUri);
	}
	
	/**
	 * Creates a BufferedStringExchangeObject from a text or a URI and content type.
	 * 
	 * <p>If the text is given, it is used as data; otherwise the specified
	 * URI is set as data URI.</p>
	 * 
	 * @param uri Data URI, used if no text is given
	 * @param pText Text message content
	 * @param pContentType Content type
	 * @param previewUri URI of the (downscaled) preview image
	 */
	public BufferedStringExchangeObject(Uri uri, String pText, String pContentType, Uri previewUri, Context pContext) throws IOException, BadContentResolverUriException {
        super(pContext,pContentType, previewUri);
        // Text takes precedence over the URI. If both are null, the buffer stays empty.
        if (pText != null) {
            setData(pText);
        }
		else if (uri != null) {
			setDataUri(uri);
		}
	}
	
	/**
	 * Creates a BufferedStringExchangeObject from given string content
	 * and content type.
	 * 
	 * <p>The passed-in string content is copied into an internal buffer. Note that the
	 * length of the data in the buffer can be different from the length of the passed-in
	 * string, due to the {@link #LENGTH_LIMIT}.</p>
	 * 
	 * <p>See {@link #setData} for details.</p>
	 * 
	 * @param pText Text message content
	 * @param pContentType Content type
	 * @param previewUri Preview URI
	 * @throws IOException 
	 */
	public BufferedStringExchangeObject(String pText, String pContentType, Uri previewUri, Context pContext) throws IOException {
        super(pContext,pContentType, previewUri);
        if (pText != null) {
            setData(pText);
        }
	}

    @Override
    public InputStream openRawInputStream() throws IOException {
        return new ByteArrayInputStream(mStringData.toByteArray());
    }
    
    /**
     * Each call discards the previous content.
     */
    @Override
    public OutputStream openRawOutputStream() {
        mStringData = new ByteArrayOutputStream();
        return mStringData;
    }

    @Override
    public long getRawStreamLength() {
        return mStringData.size();
    }

    /**
     * No transformation is applied, so the new length equals the raw length.
     */
    @Override
    public long getNewStreamLength() throws IOException {
        return getRawStreamLength();
    }
    

	@Override
	public HistoryObject createHistoryObject() throws IOException, BadContentResolverUriException {
		String text = getStringData();
		if("text/uri-list".equals(getContentType()) || text.startsWith("http://") || text.startsWith("market://")) {
			return new HistoryObject("text/uri-list", getDisplayName(), text);
		} else {
			return new HistoryObject(getContentType(), getDisplayName(), text);
		}
	}
	
	/**
	 * Returns this object's text contents.
	 */
	public String getStringData() {
		Logger.v(LOG_TAG, "getStringData (", mStringData.toString().length(), " chars)");
		// Decodes the buffer with the platform default charset.
		return mStringData.toString();
	}
	
	/**
	 * Returns the file name of this object.
	 * 
	 * <p>Right now, this returns always "text.txt" since there's no such thing
	 * as a "file name" of a BufferedStringExchangeObject.</p>
	 */
	@Override
	public String getFilename() {
		return "text.txt";
	}
	
	public void setTruncationListener(StringTruncationListener pListener) {
		mTruncationListener = pListener;
	}
	
	public boolean wasTruncated() {
		return mWasTruncated;
	}

	/**
	 * <p>Sets this object's text contents.</p>
	 * 
	 * <p>If the string length exceeds the {@link #LENGTH_LIMIT}, the passed-in string
	 * is automatically truncated to the first {@link #LENGTH_LIMIT} characters. See
	 * {@link #setTruncationListener} for details.</p>
	 * 
	 * @param data String
	 * @throws IOException
	 */
	public final void setData(String data) throws IOException {
		Logger.v(LOG_TAG, "setData ", data);
		
		if(data.length() > LENGTH_LIMIT) {
			data = data.substring(0, LENGTH_LIMIT);
			mWasTruncated = true;
			
			if(mTruncationListener != null) {
				mTruncationListener.onStringTruncated(LENGTH_LIMIT);
			}
			
		} else {
			mWasTruncated = false;
		}
		
		// Reset first, so the new text replaces the old rather than being appended to it.
		mStringData.reset();
		mStringData.write(data.getBytes());

		onDataChanged();
		
	}
	
	@Override
	public byte[] getBytes() {
		return mStringData.toByteArray();
	}
	
	/**
	 * Hook for subclasses, called after every setData.
	 */
	protected void onDataChanged() {}
	
	protected StringTruncationListener getTruncationListener() {
		return mTruncationListener;
	}
}
