/*
 * Wraps one audio item from the media store so it can be sent or received, reading its title,
 * artist, album and file path through content resolver cursors on the data URI. For received
 * audio, openRawOutputStream writes into a temp file on external storage. saveInHistory then
 * connects a media scanner on a new thread. onMediaScannerConnected asks for the scan, and
 * onScanCompleted stores the returned URI, takes the scanner's MIME type, renames the file,
 * updates its media store row, marks the scan complete and calls saveInHistory again to record
 * history. getDataUri waits up to five seconds for a URI, so readers started before the scan ends
 * block for a while instead of seeing null at once.
 */
package com.dravitra.android.logic.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitra.android.ErrorReporter;
import com.dravitra.android.DravitraErrorReporter;
import com.dravitra.android.R;
import com.dravitra.android.ui.controller.HistoryObject;
import com.dravitra.android.util.IoHelper;
import com.dravitra.android.util.Logger;
import com.dravitra.android.util.StringHelper;
import com.dravitra.android.util.ThreadHelper;
import com.dravitra.api.android.BadContentResolverUriException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * Acts as its own scanner client, so the instance that owns mMediaScannerConnection also receives
 * both scanner callbacks.
 */
public class AudioExchangeObject extends BigDataExchangeObject implements MediaScannerConnection.MediaScannerConnectionClient {

	private static final String LOG_TAG = AudioExchangeObject.class.getSimpleName();
	
    /**
     * Created on a background thread in saveInHistory and used by both scanner callbacks; null
     * until a scan has been started.
     */
    MediaScannerConnection mMediaScannerConnection;

    /**
     * Set by openRawOutputStream; saveInHistory starts a scan only while it is non-null, and
     * onScanCompleted renames this file to its final name.
     */
    private File mAudioTempFile;
    /**
     * Set only after the scanned item yields a cursor row; it switches saveInHistory from starting
     * a scan to recording history.
     */
    private boolean mIsMediaScanCompleted = false;
    /**
     * Name passed in for received content; for selected content it is the last path segment of the
     * provider's DATA column.
     */
    private final String mFilename;

    /**
     * Used for received content: no data URI is set here, it arrives later from the media scan of
     * the written temp file.
     */
    public AudioExchangeObject(Context context, String pMimeType, String pFilename, Uri pPreviewUri) throws IllegalStateException, IOException {
        super(pPreviewUri,context);
        Logger.v(LOG_TAG, "create from streamable content file");
        mFilename = pFilename;
        setContentType(pMimeType);
        
        Logger.v(LOG_TAG, "*** Audio Filename: ", mFilename);
    }

    /**
     * Used for selected content; the data URI must be set before the filename lookup because that
     * lookup queries it.
     */
    public AudioExchangeObject(Uri uri, String pMimeType, Uri pPreviewUri, Context context) throws FileNotFoundException, IOException, BadContentResolverUriException {
    	super(pPreviewUri,context);
    	Logger.v(LOG_TAG, "create from data URI");
    	setContentType(pMimeType);
    	setDataUri(uri);
    	mFilename = getFilenameFromContentResolver();
    }
    
    @Override
    public String getFilename() {
        return mFilename;
    }

    @Override
    public InputStream openRawInputStream() throws IOException {
        // getDataUri may wait up to five seconds for a URI before the stream is opened.
        return new BufferedInputStream(getContext().getContentResolver().openInputStream(getDataUri()));
    }

    @Override
    public View attachViewToParent(ViewGroup pParent) throws IOException {
        Logger.v(LOG_TAG, "attachViewToParent");

        System.gc();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.transaction_content_std_layout, pParent);

        // Without a data URI no metadata can be queried, so the inflated layout is left unfilled;
        // getDataUri may already have waited five seconds here.
        if (getDataUri() == null) {
            Logger.v(LOG_TAG, "data URI is null");
        	return pParent;
        }
        
        
        ImageView icon = (ImageView)view.findViewById(R.id.transaction_content_icon);
        try {
        	// Uses the icon of the activity that handles picking from the external audio library;
        	// if none resolves, the icon stays unset.
        	Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        	icon.setImageDrawable(getContext().getPackageManager().getActivityIcon(intent));
        } catch(PackageManager.NameNotFoundException e) {
        	Logger.e(LOG_TAG, "couldn't determine icon: ", e);
        }
        
        // Fallbacks kept when the cursor is null, has no row, or a column read throws.
        String title = UNKNOWN_TITLE;
        String artist = UNKNOWN_ARTIST;
        
        // obtain a content resolver cursor to the given resource URI
        Cursor cursor = getCursor();

        // if the cursor is valid, we could access the content
        if(cursor != null) {
        	
            if(cursor.moveToFirst()) {
            	
                // audio title
                try {
                	title = cursor.getString(cursor.getColumnIndex(Media.TITLE));
                	// The title is shortened with trimWithDots to a limit of 30, the artist below
                	// to 23.
                	title = StringHelper.trimWithDots(title, 30);
            		Logger.v(LOG_TAG, "read title: '", title, "'");
                } catch(Exception e) {
                	Logger.w(LOG_TAG, "couldn't read title: ", e);
                }
            	
                // audio artist
                try {
                	String tempArtistName = cursor.getString(cursor.getColumnIndex(Audio.Media.ARTIST));
                	// Only a non-null artist replaces the fallback.
                	if(tempArtistName != null) {
                		artist = StringHelper.trimWithDots(tempArtistName, 23);
                	}
                } catch(Exception e) {
                	Logger.w(LOG_TAG, "couldn't read artist: ", e);
                }

            } else {
        		Logger.e(LOG_TAG, "couldn't move to first row in cursor!");
            }
            // Closed only on the non-null path, after both column reads.
            cursor.close();
            
        } else {
    		Logger.e(LOG_TAG, "cursor is null!");
        }

        TextView titleView = (TextView)view.findViewById(R.id.transaction_content_title);
        titleView.setText(title);

        TextView subtitleView = (TextView)view.findViewById(R.id.transaction_content_subtitle);
        subtitleView.setText(artist);
        

        return view;
    }

    @Override
    public Intent getViewIntent() throws IOException {
        // The URI is set both as intent data and as the EXTRA_STREAM extra.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        intent.setType(getContentType());
        intent.setData(getDataUri());
        intent.putExtra(Intent.EXTRA_STREAM, getDataUri());

        Logger.v(LOG_TAG, "get view intent ", intent.getData(), " ", intent.getType());

        // Logs the artist and every column name of the first row; it does not change the returned
        // intent.
        Cursor cur = getCursor();
        if(cur.moveToFirst()) {
        	Logger.v(LOG_TAG, "cursor cols", cur.getString(cur.getColumnIndexOrThrow(Audio.Media.ARTIST)));
        	for(String s : cur.getColumnNames()) {
        		Logger.v(LOG_TAG, s);
        	}
        }
        cur.close();
        
        return intent;
    }

    @Override
    public Uri getDataUri() {
    	// Polls until the superclass holds a URI or five seconds pass, then returns the superclass
    	// value, which may still be null.
    	ensureValidContentResolverUri();
		return super.getDataUri();
	}
    
    
    private Cursor getCursor() {
        Logger.v(LOG_TAG, "getCursor: uri: ", getDataUri());
        // Queries all columns of the item at the data URI; callers read only the first row.
        return getContext().getContentResolver().query(getDataUri(), null, null, null, null);
    }

    @Override
    public long getRawStreamLength() {
    	
        String filepath = "";
        Cursor cursor = getCursor();

        // Reports the problem and returns 0 when there is no cursor or no row, so 0 also means the
        // size is unknown.
        if((cursor == null) || !cursor.moveToFirst()) {
            if(cursor != null) {
                cursor.close();
            }
    		DravitraErrorReporter.getInstance().notify(getDataUri() + " does not provide a cursor\n" + ThreadHelper.getCurrentStackTrace());
            return 0;
        }
        
        // The length comes from the file named in the DATA column; File.length gives 0 if that
        // file does not exist.
        filepath = cursor.getString(cursor.getColumnIndex(Audio.Media.DATA));

        File f = new File(filepath);

    	long size = f.length();
    	
        cursor.close();
        
        return size;
    }

    /**
     * Like the album and artist getters below, opens its own cursor, reads one column of the first
     * row, and returns the empty string when there is no cursor or row.
     */
    public String getSongName() {
        String name = "";
        Cursor cursor = getCursor();
        if((cursor!=null) && cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(Audio.Media.TITLE));
        }
        if(cursor != null) {
            cursor.close();
        }
        return name;
    }

    public String getAlbumName() {
        String name = "";
        Cursor cursor = getCursor();

        if((cursor!=null) && cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(Audio.Media.ALBUM));
        }
        if(cursor != null) {
            cursor.close();
        }
        return name;
    }

    public String getArtistName() {
        String name = "";
        Cursor cursor = getCursor();
        if((cursor!=null) && cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(Audio.Media.ARTIST));
        }
        if(cursor != null) {
            cursor.close();
        }
        return name;
    }

    @Override
    public OutputStream openRawOutputStream() {

    	// Temp name is "tmp_audio_" plus the current milliseconds plus an extension for the
    	// content type, e.g. "tmp_audio_1000.mp3" for audio/mpeg at time 1000.
    	String audioTempFilenName = new String("tmp_audio_" + System.currentTimeMillis() + getFileExtension(getContentType()));

    	// getBestFilePath inserts a counter before the extension, so the example becomes
    	// "tmp_audio_10000.mp3" when that name is free.
    	mAudioTempFile = getBestFilePath(IoHelper.getExternalPath(audioTempFilenName), 0);

    	Logger.v(LOG_TAG, "opening output stream for "+mAudioTempFile);
    	
    	// On FileNotFoundException the error is reported and null is returned, while
    	// mAudioTempFile still names the intended file.
    	FileOutputStream fout = null;
    	try {
			fout = new FileOutputStream(mAudioTempFile);
		} catch (FileNotFoundException e) {
	        ErrorReporter.getInstance().notify(e);
		}

        return fout;
    }

    /**
     * Placeholders shown when metadata can't be read, and written to the media store when the
     * scanned artist contains '<'.
     */
    public static final String UNKNOWN_TITLE ="Unknown Title";
    public static final String UNKNOWN_ARTIST ="Unknown Artist";
    public static final String UNKNOWN_ALBUM ="Unknown Album";

    /**
     * Replaces the content type with the MIME_TYPE that the media store recorded for the scanned
     * item.
     */
    private void setMimeType() {
        Cursor cursor = getCursor();
        if(cursor.moveToFirst()) {
        	setContentType(cursor.getString(cursor.getColumnIndex(Media.MIME_TYPE)));
        }
        cursor.close();
    }

	/**
	 * Runs once the connection created in saveInHistory is bound; it asks the scanner to index the
	 * temp file under the current content type.
	 */
	public void onMediaScannerConnected() {
        Logger.v(LOG_TAG, "onMediaScannerConnected -----------------------------");
        Logger.v(LOG_TAG, "temp file......" + mAudioTempFile);
        Logger.v(LOG_TAG, "content type..." + getContentType());

        Logger.v(LOG_TAG, "Starting scan");

        try {
        	mMediaScannerConnection.scanFile(mAudioTempFile.getAbsolutePath(), getContentType());
        } catch(IllegalStateException e) {
        	Logger.e(LOG_TAG, "caught exception, media scanner probably not connected: ", e);
        	Logger.e(LOG_TAG, "using static method as a fallback, which is available since API level 8");
        	try {
            	MediaScannerConnection.scanFile(getContext(), new String[] { mAudioTempFile.getAbsolutePath() }, new String[] { getContentType() }, this);
        	} catch(Throwable t) {
        		Logger.e(LOG_TAG, "that didn't work - now there's nothing we can do: ", t);
        	}
        }
        
	}

	/**
	 * The URI given by the scanner becomes the data URI, which also ends the wait of any thread
	 * blocked in getDataUri.
	 */
	public void onScanCompleted(String path, Uri uri) {

		// store the URI of the scanned file
    	try {
			setDataUri(uri);
		} catch (BadContentResolverUriException e) {
	        ErrorReporter.getInstance().notify(e);
	        // without a URI there is no row to read or update
	        mMediaScannerConnection.disconnect();
	        return;
		}
	            
            
        // take the mime type as stored by the media scanner
        setMimeType();
        
        // This cursor is on the new URI, read after the MIME type has been updated.
        Cursor cursor = getCursor();
        if(cursor.moveToFirst()) {
            String artist = cursor.getString(cursor.getColumnIndex(Audio.Media.ARTIST));

            File tempFile = new File(mAudioTempFile.getAbsolutePath());

            File newAudioName = null;
            ContentValues newValues = new ContentValues();

            // An artist containing '<' keeps the temp name plus a second extension, e.g.
            // "tmp_audio_10000.mp3.mp3", and album, artist and title are overwritten with the
            // placeholders.
            if(artist.contains("<")){

            	newAudioName = IoHelper.getExternalPath(mAudioTempFile.getName() + getFileExtension(getContentType()));

            	newValues.put(Audio.Media.ALBUM, UNKNOWN_ALBUM);
            	newValues.put(Audio.Media.ARTIST, UNKNOWN_ARTIST);
            	newValues.put(Audio.Media.TITLE, UNKNOWN_TITLE);

            } else {
            	// Otherwise the local filename is used, and getBestFilePath picks a numbered
            	// variant when that name is taken, e.g. "song.mp3" becomes "song0.mp3".
            	newAudioName = IoHelper.getExternalPath(getLocalFilename());
            	if(newAudioName.exists()) {
            		Logger.v(LOG_TAG, "Filename exist ...");
            		newAudioName = getBestFilePath(newAudioName, 0);
            	}

                Logger.v(LOG_TAG, "Filename: ", newAudioName.getName());
            }
            
            tempFile.renameTo(newAudioName);

            // DATA is pointed at the new path so the media store row follows the renamed file.
            newValues.put(Audio.Media.DATA, newAudioName.getAbsolutePath());

            try {
                // An update failure is reported but does not stop the scan from being marked
                // complete.
                getContext().getContentResolver().update(getDataUri(), newValues, null, null);
            } catch (Exception e) {
            	DravitraErrorReporter.getInstance().notify(e);
            }
            
        	// Must be set before saveInHistory so that call records history instead of starting
        	// another scan.
        	mIsMediaScanCompleted = true;
        	saveInHistory();
	    }
        
        cursor.close();
        
    	// Also reached when the cursor has no row; then the scan is not marked complete.
    	mMediaScannerConnection.disconnect();
    }

    /**
     * Strips directories from mFilename; a null name yields null, and an empty, "." or ".." name
     * falls back to the temp file name plus an extension.
     */
    private String getLocalFilename() {
    	if(mFilename == null) {
    		return null;
    	}
    	String name = new File(mFilename).getName();
    	if(name.length() == 0 || name.equals(".") || name.equals("..")) {
    		return mAudioTempFile.getName() + getFileExtension(getContentType());
    	}
    	return name;
    }

    /**
     * Inserts pCount before the last dot and counts up until the name is free. For example,
     * "song.mp3" becomes "song0.mp3", then "song1.mp3". The result is always in the external path,
     * not in pFile's directory. A name without a dot gets the counter at its end.
     */
    public File getBestFilePath(File pFile, int pCount) {
    	
    	String filename = pFile.getName();
    	
    	int extentionindex = filename.lastIndexOf(".");
    	if(extentionindex == -1) {
    		extentionindex = filename.length();
    	}
    	String filenamewithoutextention = filename.substring(0, extentionindex);
    	String extention = filename.substring(extentionindex);
    	
    	File f = IoHelper.getExternalPath(filenamewithoutextention + pCount + extention);
    	if(f.exists()){
    		// Recurses once for each taken name, so n numbered files already present mean n nested
    		// calls.
    		f = getBestFilePath(pFile, ++pCount);
    	}
    	return f;
    }

    @Override
    public boolean isMediaScanCompleted() {
		return mIsMediaScanCompleted;
	}
    
    /**
     * Maps four MIME types to extensions; any other type is reported and gets ".audio", e.g.
     * "audio/wav" gives ".audio".
     */
    public String getFileExtension(String pMimeType) {
    	if(pMimeType.equals("audio/mpeg"))
    		return ".mp3";
    	else if(pMimeType.equals("audio/mp4"))
    		return ".mp4";
    	else if(pMimeType.equals("audio/ogg"))
    		return ".ogg";
    	else if(pMimeType.equals("application/ogg"))
    		return ".ogg";
    	
    	DravitraErrorReporter.getInstance().notify(LOG_TAG, "cound not find file extension for mime-type " + pMimeType);
		return ".audio";
    }
    
	/**
	 * A scan is started only while a temp file exists and no scan has completed. The connect call
	 * runs on a new thread. The method then waits for the data URI. The call that follows the
	 * completed scan saves the item in the history.
	 */
	@Override
    public void saveInHistory() {
		
		Logger.v(LOG_TAG, "saving audio content");
		
		if(mAudioTempFile != null) {

	    	if(!mIsMediaScanCompleted) {
	    		new Thread() {
	    			public void run() {
	                    Logger.v(LOG_TAG, "starting media scan");
	    				mMediaScannerConnection = new MediaScannerConnection(getContext(), AudioExchangeObject.this);
	    				mMediaScannerConnection.connect();
	    			};
	    		}.start();
	    	} else {
	    		saveInHistory(HistoryObject.DOWNLOAD_TYPE);
	    	}

	    	// The scan runs on other threads, so this wait ends when onScanCompleted sets the URI
	    	// or after five seconds.
	    	ensureValidContentResolverUri();
	        Logger.v(LOG_TAG, "uri: ", getDataUri());

		} else {
			Logger.e(LOG_TAG, "audio tempfile not there!");
		}
	}
	
	@Override
	public String getDisplayName() {
		// Both getters query the provider; an item with no row gives " from ".
		return getSongName() + " from " + getArtistName();
	}
	
	@Override
	public HistoryObject createHistoryObject() throws IOException, BadContentResolverUriException {
		// Stores the content type, filename and the data URI as a string.
		return new HistoryObject(getContentType(),getFilename(),getDataUri().toString());
	}
	
	private void ensureValidContentResolverUri() {
    	// Polls every 200 ms for at most 5000 ms, about 25 checks; an interrupt ends the wait
    	// early.
    	long startTime = System.currentTimeMillis();
    	while(System.currentTimeMillis() - startTime < 5000) {
	    	if(super.getDataUri() != null) break;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				break;
			}
    	}
	}
	
	private String getFilenameFromContentResolver() {
        Cursor cursor = getCursor();
		// Without a cursor, falls back to the song name.
		if(cursor == null) {
			return getSongName();
		}
		cursor.moveToFirst();
		String filename;
		try {
			filename = cursor.getString(cursor.getColumnIndex(Audio.Media.DATA));
		} finally {
			cursor.close();
		}
		// Keeps the part after the last '/', e.g. "/music/a.mp3" gives "a.mp3"; a path without '/'
		// is returned whole.
		int lastSlash = filename.lastIndexOf("/");
		if(lastSlash != -1) {
			return filename.substring(lastSlash + 1);
		}
		return filename;
	}	
	
	/**
	 * Serves both selected and received content: selected audio is wrapped by URI, received audio
	 * by filename with its data written later.
	 */
	public static class Factory implements ContentRegistry.SelectedContentFactory, ContentRegistry.ReceivedContentFactory {

		@Override
		public ExchangeObject createExchangeObject(Uri pUri, String pType,
				Intent pIntent, Context pContext) throws Exception {
			return new AudioExchangeObject(pUri, pType, null, pContext);
		}

		@Override
		public boolean canCreate(String pMimeType, Uri pUri, Intent pIntent) {
			// Decides by MIME type alone; the URI and intent are not consulted.
			return canCreate(pMimeType, null, "");
		}

		@Override
		public boolean canCreate(String pMimeType, String pEmbeddedContent,
				String pFilename) {
			// Matches e.g. "audio/mpeg", "application/ogg" and "media/ogg", but not "video/ogg".
			return (Pattern.matches("audio/.*", pMimeType) ||
					Pattern.matches("(application|media)/ogg", pMimeType));
		}

		@Override
		public ExchangeObject createExchangeObject(String pType,
				String pContent, String pFilename, Uri pPreviewUri,
				Context pContext) throws Exception {
			return new AudioExchangeObject(pContext, pType, pFilename, pPreviewUri);
		}
		
	}
  	
}
