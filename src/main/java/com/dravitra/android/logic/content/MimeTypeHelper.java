package com.dravitra.android.logic.content;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Browser;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.dravitra.android.DravitraErrorReporter;
import com.dravitra.android.logic.vcard.ContactApiHelper;
import com.dravitra.android.util.Logger;
import com.dravitra.android.util.StringHelper;
import com.dravitra.android.util.ThreadHelper;

import java.util.NoSuchElementException;

/**
 * Calculates a mime-type for an object when intercepting a ACTION_SEND command.
 */
public class MimeTypeHelper {

    private static final String LOG_TAG = MimeTypeHelper.class.getSimpleName();
    private static final String COLUMN_DATA = "_data";
    private static final String COLUMN_MIME = "mime_type";
    private static final String COLUMN_ID = "_id";

    /**
     * Derives an appropriate mime type from an intent and the passed uri.
     */
    public static String getMimeTypeFromIntent(ContentResolver contentResolver, Intent intent, Uri intentUri) {
        String mimeType;
        if (intent.getType() == null || intent.getType().equals("*/*")) {
            // type is not known or ambiguous -> we must derive it from the URI
            if (intentUri != null) {
                 mimeType = getMimeTypeFromUri(contentResolver, intentUri);
            } else {
                mimeType = "*/*";
            }
        } else if (intent.getType().equals("text/plain") && intent.hasExtra(Intent.EXTRA_TEXT)) {
            // intent tells us a text/plain, but the operation intercepted a text
            // maybe it intercepted a URL
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null && text.matches("http://.*")) {
                // this is quite obviously a URL
                mimeType = "text/uri-list";
            } else {
                mimeType = intent.getType();
            }
        } else {
            // just copy what we already have
            mimeType = intent.getType();
        }
        return mimeType;
    }

    /**
     * Determines the mime type of the content behind the given uri.
     * @param contentResolver
     * @param contentUri
     * @return the mime type, or "*&#47;*" if it could not be determined
     */
    public static String getMimeTypeFromUri(ContentResolver contentResolver, Uri contentUri) {
    	String mimeType;    	
    	//sometimes passed contentUri is null
    	if (contentUri == null) {
    		DravitraErrorReporter.getInstance().notify("Does not have a contentUri at \n" + ThreadHelper.getCurrentStackTrace());
    		mimeType = "*/*";
    	}
        // file scheme uris are resolved by their extension
        else if (contentUri.getScheme() != null && contentUri.getScheme().equals("file")) {
        	mimeType = getMimeTypeFromFileSchemeUri(contentUri.toString());
        }
        else if (isBookmarkContentResolverUri(contentUri)) {
        	mimeType = "text/uri-list";
        }
        else if (isContactContentResolverUri(contentUri)) {
            // return mime type for vcard mime type
        	mimeType = "text/x-vcard";
        } else {
        	// get mime type from content:// uri
            Cursor cursor = contentResolver.query(contentUri, null, null, null, null);

            if (cursor == null || !cursor.moveToFirst()) {
                Logger.v(LOG_TAG, "cursor == null || !cursor.moveToFirst()");
                mimeType = "*/*";
            } else {
            	 // throws IllegalArgumentException if there is no mime type column
                try {
                    mimeType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MIME));
                } catch (IllegalArgumentException e) {
                    Logger.e(LOG_TAG, "Tried to access content with false column index.", e);
                    return "*/*";
                }
                
                if (mimeType == null) {
                    // A null mime_type falls back to the extension of the _data path.
                    String mediaFileUri = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                    mimeType = getMimeTypeFromFileSchemeUri(mediaFileUri);
                } else {
                    cursor.close();
                }
            }
        }
    	return mimeType;
    }
    
    /**
     * Returns the mimetype for an exiting file with a file scheme
     * 
     * @param schemeUri
     */
    public static String getMimeTypeFromFileSchemeUri(String schemeUri) {
    	String strMimeType;
    	String strExtension = MimeTypeMap.getFileExtensionFromUrl(schemeUri);
        strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExtension);
        if (strMimeType == null) {
            // we know json files, but some Android versions do not
            if (strExtension.compareToIgnoreCase("json") == 0) {
                strMimeType = "application/json";
            } else {
                strMimeType = "*/*";
            }
        }
        return strMimeType;
    }
    
    private static boolean isContactContentResolverUri(Uri contentUri) {
        Uri apiRelatedContactUri = ContactApiHelper.getApiRelatedInstance().getContentUri();
        // Substring match, so any URI under the contact base URI counts as a contact.
        return contentUri.toString().contains(apiRelatedContactUri.toString());
    }
    
    public static boolean isBookmarkContentResolverUri(Uri contentUri) {
        return contentUri.toString().contains(Browser.BOOKMARKS_URI.toString());
    }
    
    /**
     * Gets the matching file scheme uri for passed uri, an OI File Manager content:// uri is expected.
     * For other uri's nothing happens.
     * 
     * @param pContext
     * @param pContentUri
     * @return
     */
    public static Uri getFileSchemeUriFromOiFileManagerContentUri(Context pContext, Uri pContentUri) {
        Uri fileUri = pContentUri;
        
    	// Only content URIs are resolved; others are logged and returned unchanged.
    	if("content".equals(pContentUri.getScheme())) {
    		Cursor cursor = pContext.getContentResolver().query(pContentUri, null, null, null, null); 
    		if(cursor != null && cursor.moveToFirst()) {
	            String path = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
	            String fileUriStr = StringHelper.pathToFileUri(path); 
	            Logger.v(LOG_TAG, "file scheme URI for " + pContentUri + " is " + fileUriStr);
	            fileUri = Uri.parse(fileUriStr);
    		} else {
                // A content URI without a row throws instead of returning a URI.
                throw new NoSuchElementException("Couldn't find row for content URI " + pContentUri);
    		}
    	} else {
    		Logger.e(LOG_TAG, "expected a content URI, but got " + pContentUri);
    	}
    	return fileUri;
    }

    /**
     * Sets the intent's type derived from its EXTRA_STREAM uri.
     * @param pIntent
     */
    public static Intent createMimeType(Intent pIntent) {	
        Uri uri = pIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        String mimetype = MimeTypeHelper.getMimeTypeFromURI(uri);
        pIntent.setType(mimetype);
        pIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return pIntent;
    }


    /**
     * Derives a mime type from the extension of the given uri, "raw/binary" if unknown.
     * @param pUri
     * @return
     */
    public static String getMimeTypeFromURI(Uri pUri) {
        String mime = null;      
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String ext = null;
    	
        if(pUri != null) {
            // Uses the text after the last dot of the whole URI; with no dot, lastIndexOf is -1
            // and the whole string is taken.
            int dotPos = pUri.toString().lastIndexOf(".");
            ext = pUri.toString().substring(dotPos + 1);
        	Logger.v(LOG_TAG, "getMimeTypeFromURI() :  extension : ", ext);   
            mime = map.getMimeTypeFromExtension(ext);
        }
        
        if(mime == null && ext != null) {
        	// These fallbacks ignore case.
        	if(ext.compareToIgnoreCase("txt") == 0) {
        		mime = "text/plain";
        	} else if(ext.compareToIgnoreCase("vcf") == 0) {
        		mime = "text/x-vcard";
        	} else if(ext.compareToIgnoreCase("html") == 0) {
        		mime = "text/html";
        	} else if(ext.compareToIgnoreCase("json") == 0) {
        		mime = "application/json";
        	} else if(ext.compareToIgnoreCase("hlet") == 0) {
        		mime = "text/x-hoclet";
        	}
        }
        	
        if(mime == null) {
        	mime = "raw/binary";
        }
        
        return mime;
    }
    
    /**
     * Returns the final mime type detected for the passed data. 
     * Most of the time we trust the mime type that was delivered with the intent but for media types (video, picture..) we could get false information from intent. 
     * 
     * @param pContext
     * @param pMimeType
     * @param pUri Uri of the content.
     * @return The final mime type.
     */
	public static String concreteMimeType(Context pContext, String pMimeType, Uri pUri) {
    	Logger.v(LOG_TAG, "concreteMimeType() : pMimeType: ", pMimeType, "; pUri : ", pUri);
    	
    	// A null URI returns pMimeType unchanged.
    	if(pUri != null) {
            Uri uri = getContentResolverUriFromFileSchemeUri(pContext, pUri);
                    
            Cursor cursor = pContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) { 
            	Logger.v(LOG_TAG, uri, " query returned no results");
            } else {
            	Logger.v(LOG_TAG, "content uri: ", uri);
            	// media providers know the real mime type
            	if(uri.toString().contains(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) || 
            			uri.toString().contains(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString())) {
            		
            	   	pMimeType = cursor.getString(cursor.getColumnIndex(COLUMN_MIME));
            	   	
            	} else if(uri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) || 
            			uri.toString().contains(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString())) {
            		
            		pMimeType = cursor.getString(cursor.getColumnIndex(COLUMN_MIME));
            	   	
            	} else if(uri.toString().contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) || 
            			uri.toString().contains(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString())) {
            		
            		pMimeType = cursor.getString(cursor.getColumnIndex(COLUMN_MIME));      	   	
            	}     	
            }
        }
    	return pMimeType;
    }
    

    public static Uri getContentResolverUriFromFileSchemeUri(Context context, Uri fileSchemeUri) {
        // only handle file URIs
        if (!fileSchemeUri.toString().startsWith("file://")) {
            Logger.e(LOG_TAG, "i suspected this uri to be a file:// uri, instead I got: ", fileSchemeUri);
            return fileSchemeUri;
        }

        String filePath = fileSchemeUri.toString().replaceFirst("file:", "");   // remove "file:" from uri
        filePath = StringHelper.trimLeadingSlashes("/" + filePath, 1); // make sure we have exactly one leading slash

        // replace "/sdcard/" in filepath with the physical external storage path
        if (filePath.startsWith("/sdcard/")) {
            // E.g. "/sdcard/DCIM/a.jpg" becomes the external storage directory plus "/DCIM/a.jpg",
            // the form the providers store in _data.
            String externalStoragePath = Environment.getExternalStorageDirectory().toString() + "/";
            filePath = filePath.replaceFirst("/sdcard/", externalStoragePath);
        }
        
        Logger.v(LOG_TAG, "file path before querying media providers: ", filePath);
        // Audio, then video, then images; the first hit wins, and if none matches the file URI is
        // returned.
        Uri contentResolverUri = queryMediaContentProviderForFileUri(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, filePath);
        if (contentResolverUri != null) {
            Logger.v(LOG_TAG, "got audio content uri - done");
        } else {
            contentResolverUri = queryMediaContentProviderForFileUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePath);
            if (contentResolverUri != null) {
                Logger.v(LOG_TAG, "got video content uri - done");
            } else {
                contentResolverUri = queryMediaContentProviderForFileUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePath);
                if (contentResolverUri != null) {
                    Logger.v(LOG_TAG, "got image content uri - done");
                } else {
                    Logger.e(LOG_TAG, "couldnt convert file manager uri: '", fileSchemeUri, "' to content resolver uri");
                    contentResolverUri = fileSchemeUri;
                }
            }
        }

        return contentResolverUri;
    }
    
    /**
     * Private method to query Android image, audio, video content provider for file name in a content resolver query.
     * 
     * @param pContext Android application context - App activity can be used here.
     * @param pContentProviderUri Content Provider Uri to search in (Image, Video, Audio).
     * @param pFilePath File Path - content of _data column in the file select query.
     * @return Uri found in provider query, or null if the file is not known to the provider.
     */
    private static Uri queryMediaContentProviderForFileUri(Context pContext, Uri pContentProviderUri, String pFilePath) {
    	Uri uri = null;
        // Exact match on _data, so the path must match the stored form.
        Cursor cursor = pContext.getContentResolver().query(pContentProviderUri, null, COLUMN_DATA + "=?", new String[]{pFilePath}, null);
        if (cursor == null || !cursor.moveToFirst()) {
            Logger.e(LOG_TAG, "couldnt find file: ", pFilePath, " in ", pContentProviderUri);
        } else {
        	//get content://
        	uri = Uri.parse(pContentProviderUri + "/" + cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
        }
        return uri;
    }
}
