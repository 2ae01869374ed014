/*
 * Wraps one image in the Android media store so it can be shared, previewed, renamed and recorded
 * in history. Every operation goes through the data URI of a media store row, either one handed in
 * or one inserted when content is received. The file name, size and rotation are read back from
 * that row on each call; nothing is cached. The preview decodes the image twice: first for its
 * bounds, then at a reduced scale, and finally rotates it by the stored orientation. The nested
 * factory lets the content registry create these objects for any MIME type starting with "image/".
 */
package com.dravitra.android.logic.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravitra.android.ErrorReporter;
import com.dravitra.android.R;
import com.dravitra.android.ui.controller.HistoryObject;
import com.dravitra.android.util.Logger;
import com.dravitra.api.android.BadContentResolverUriException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

public class ImageExchangeObject extends BigDataExchangeObject {

    private static final String LOG_TAG = ImageExchangeObject.class.getSimpleName();

    /**
     * Wraps an image that already exists; the given URI becomes the data URI and the MIME type is
     * taken as given.
     */
    public ImageExchangeObject(Uri dataUri, String mimeType, Uri pPreviewUri, Context context) throws FileNotFoundException, IOException, BadContentResolverUriException {
        super(pPreviewUri, context);
        setContentType(mimeType);
        setDataUri(dataUri);
        Logger.v(LOG_TAG, "Set content resolver uri to ", getDataUri());
    }

    /**
     * Used for received images: it inserts a new, empty row into the external image store with
     * MIME type, description and display name, and that row's URI becomes the data URI.
     */
    public ImageExchangeObject(Context pContext, String pContentType, String pFilename, Uri pPreviewUri) throws IllegalStateException, IOException, BadContentResolverUriException, Exception {
        super(pPreviewUri, pContext);
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Images.Media.MIME_TYPE, pContentType);
        values.put(MediaStore.Images.Media.DESCRIPTION, "This content was hocced");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, pFilename);
        setContentType(pContentType);
        // insert a new, empty image entry into the media store
        setDataUri(getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
    }

    @Override
    public View attachViewToParent(ViewGroup parentView) throws IOException {

        // build new internal view
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflating with a non-null parent attaches the layout and returns the parent, so the
        // image view is looked up inside the parent.
        View view = layoutInflater.inflate(R.layout.transaction_image_layout, parentView);
        ImageView imageView = (ImageView) view.findViewById(R.id.transaction_image);
        Bitmap thumbnail = getCurrentThumbnail();
        if (thumbnail != null) {
            imageView.setImageBitmap(thumbnail);
        } else {
            // A missing preview is reported to the ErrorReporter rather than thrown, and the view
            // is still returned without an image.
            ErrorReporter.getInstance().notify(LOG_TAG, "could not create an image preview for " + getDataUri());
        }
        return view;
    }

    @Override
    public String getFilename() {
        // The display name from the media store with spaces turned into underscores, for example
        // "My photo.jpg" becomes "My_photo.jpg".
        return getDisplayName().replace(" ", "_");
    }

    @Override
    public void setFilename(String filename) {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        // Renames only the DISPLAY_NAME column of the store row; getFilename and getDisplayName
        // read it back from there.
        getContext().getContentResolver().update(getDataUri(), values, null, null);
    }

    @Override
    public long getRawStreamLength() throws IOException {
        long length = 0;
        Cursor cursor = getContext().getContentResolver().query(getDataUri(), null, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            // The size comes from the file at the "_data" path, not from the stream; with no row
            // the result stays 0.
            String filepath = cursor.getString(cursor.getColumnIndex("_data"));
            File file = new File(filepath);
            length = file.length();
            cursor.close();
            Logger.v(LOG_TAG, "getRawStreamLength returns ", length);
        }
        return length;
    }

    @Override
    public Intent getViewIntent() throws IOException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(getDataUri());
        return intent;
    }

    @Override
    public HistoryObject createHistoryObject() throws IOException, BadContentResolverUriException {
        return new HistoryObject(getContentType(), getFilename(), getDataUri().toString());
    }

    /**
     * Returns the orientation in degrees this image is rotated.
     */
    private int getImageOrientationInDegrees() {
        Uri imageUri = getDataUri();
        String[] orientationColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = getContext().getContentResolver().query(imageUri, orientationColumn, null, null, null);
        int orientation = 0;

        if(cursor != null) {
            cursor.moveToFirst();
            int orientationColumnIndex = cursor.getColumnIndex(orientationColumn[1]);
            orientation = cursor.getInt(orientationColumnIndex);
        }
        return orientation;
    }

    private Bitmap getCurrentThumbnail() {
        try {
            // getRawStreamLength is called here only for the log line; it queries the store once
            // more.
            Logger.v(LOG_TAG, "getCurrentThumbnail, data uri is ", getDataUri(), ", raw stream length is ", getRawStreamLength());
        } catch (IOException e) {
            Logger.v(LOG_TAG, "getCurrentThumbnail, data uri is ", getDataUri());
            Logger.e(LOG_TAG, e, "I/O exception while trying to determine stream length");
        }

        // create the thumbnail
        Bitmap thumbnail = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass: with inJustDecodeBounds no pixels are allocated, only outWidth and
            // outHeight are filled. Each pass asks openRawInputStream for its own stream.
            BitmapFactory.decodeStream(openRawInputStream(), null, options);
            options.inJustDecodeBounds = false;
            // Scales the longer side to about 400 px: for 3000x4000, 4000 / 400 gives 10. The
            // decoder uses a power of two at or below that, so 8, and the result is 375x500.
            // Images under 400 px give 0, which the decoder treats as 1.
            options.inSampleSize = Math.max(options.outHeight, options.outWidth) / 400;
            thumbnail = BitmapFactory.decodeStream(openRawInputStream(), null, options);
        } catch (Exception e) {
            Logger.e(LOG_TAG, e, "could not create thumbnail");
            // On any decode error the preview is null, and the caller reports it.
            return thumbnail;
        }

        if (thumbnail == null) {
            Logger.e(LOG_TAG, "thumbnail is null");
        } else {

            // The ORIENTATION column holds degrees; 0 means no rotation, so the extra bitmap is
            // skipped.
            int rotation = getImageOrientationInDegrees();

            if (rotation != 0) {
                int width = thumbnail.getWidth();
                int height = thumbnail.getHeight();

                // rotate by the stored orientation
                Matrix mtx = new Matrix();
                // A 90 or 270 degree rotation swaps the sides, for example 375x500 becomes
                // 500x375.
                mtx.postRotate(rotation);

                // Rotating Bitmap
                Bitmap rotatedBitmap =
                        Bitmap.createBitmap(thumbnail, 0, 0, width, height, mtx, true);

                // The unrotated bitmap is no longer needed once the rotated copy exists, so its
                // pixel memory is freed at once.
                thumbnail.recycle();
                thumbnail = rotatedBitmap;
            }
        }

        return thumbnail;
    }

    @Override
    public boolean isMediaScanCompleted() {
        // Images are treated as ready as soon as this object exists.
        return true;
    }

    @Override
    public String getDisplayName() {
        Logger.v(LOG_TAG, "uri: ", getDataUri());
        Cursor cursor = getContext().getContentResolver().query(getDataUri(), null, null, null, null);
        cursor.moveToFirst();
        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

        // simplify if there is a folder path in the name
        // strip all but the last component
        int index = name.lastIndexOf("/");
        if (index != -1) {
            // Keeps only the part after the last slash, for example "DCIM/a b.jpg" gives "a
            // b.jpg".
            name = name.substring(index + 1);
        }

        return name;
    }

    /**
     * One factory serves both roles: it wraps selected images and creates store rows for received
     * ones.
     */
    public static class Factory implements ContentRegistry.SelectedContentFactory, ContentRegistry.ReceivedContentFactory {

        @Override
        public boolean canCreate(String pMimeType, Uri pUri, Intent pIntent) {
            // Ignores the URI and intent; only the MIME type pattern decides.
            return canCreate(pMimeType, null, "");
        }

        @Override
        public ExchangeObject createExchangeObject(Uri pCreationUri, String pType, Intent pIntent, Context pContext) throws Exception {
            return new ImageExchangeObject(pCreationUri, pType, null, pContext);
        }

        @Override
        public boolean canCreate(String pMimeType, String pEmbeddedContent, String pFilename) {
            return Pattern.matches("image/.*", pMimeType);
        }

        @Override
        public ExchangeObject createExchangeObject(String pType, String pContent, String pFilename, Uri pPreviewUri, Context pContext) throws Exception {
            return new ImageExchangeObject(pContext, pType, pFilename, pPreviewUri);
        }

    }
}
