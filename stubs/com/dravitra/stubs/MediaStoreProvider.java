/*
 * Stand-in for the phone's media store (MediaStore, authority "media"), which Robolectric lacks.
 * One table serves images, audio, video and files (content://media/external/images/media[/id],
 * .../audio/media[/id], ...): rows with _id, _data, _display_name, mime_type, title, artist, album
 * and orientation, inserted, queried and updated as the app's exchange objects do. openFile gives
 * the file at the row's _data, creating it. The media scanner is the call "scan_file" (what
 * MediaScannerConnection asks of the media provider on SDK 35): it adds or finds the row of the
 * file and answers its URI under Intent.EXTRA_STREAM; a new row gets the type guessed from the
 * file name and, as a scan of an untagged file, title from the name and "<unknown>" artist/album.
 * Register: Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY)
 */
package com.dravitra.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class MediaStoreProvider extends SqliteStubProvider {

    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE media (_id INTEGER PRIMARY KEY, kind, _data, _display_name, mime_type, title, artist, album, orientation, description)"};
    }

    /**
     * Rows of the URI's kind (images, audio, ...) and, if it ends in one, of its id
     */
    private static String[] filter(Uri pUri) {
        String kind = pUri.getPathSegments().get(1);
        String last = pUri.getLastPathSegment();
        return TextUtils.isDigitsOnly(last) ? new String[] {"kind", kind, "_id", last} : new String[] {"kind", kind};
    }

    @Override
    public Cursor query(Uri pUri, String[] pProjection, String pSelection, String[] pArgs, String pSort) {
        String[] filter = filter(pUri);
        return mDb.query("media", pProjection, where(pSelection, filter), args(pArgs, filter), null, null, pSort);
    }

    /**
     * A row without _data gets a file of its own on external storage.
     */
    @Override
    public Uri insert(Uri pUri, ContentValues pValues) {
        String kind = pUri.getPathSegments().get(1);
        ContentValues values = new ContentValues(pValues);
        values.put("kind", kind);
        Uri uri = ContentUris.withAppendedId(pUri, mDb.insert("media", "_id", values));
        if (!values.containsKey(MediaStore.MediaColumns.DATA)) {
            ContentValues data = new ContentValues();
            data.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStorageDirectory(), kind + "/" + uri.getLastPathSegment()).getPath());
            update(uri, data, null, null);
        }
        return uri;
    }

    @Override
    public int update(Uri pUri, ContentValues pValues, String pSelection, String[] pArgs) {
        String[] filter = filter(pUri);
        return mDb.update("media", pValues, where(pSelection, filter), args(pArgs, filter));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri pUri, String pMode) throws FileNotFoundException {
        Cursor cursor = query(pUri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        if (!cursor.moveToFirst()) {
            throw new FileNotFoundException(pUri.toString());
        }
        File file = new File(cursor.getString(0));
        cursor.close();
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(pMode));
    }

    @Override
    public Bundle call(String pMethod, String pPath, Bundle pExtras) {
        if (!"scan_file".equals(pMethod)) {
            return null;
        }
        File file = new File(pPath);
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        String type = mimeType == null ? "" : mimeType.substring(0, mimeType.indexOf('/'));
        Uri base = type.equals("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type.equals("audio") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : type.equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        Cursor cursor = query(base, new String[] {"_id"}, "_data = ?", new String[] {pPath}, null);
        Uri uri;
        if (cursor.moveToFirst()) {
            uri = ContentUris.withAppendedId(base, cursor.getLong(0));
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, pPath);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, MediaStore.UNKNOWN_STRING);
            values.put(MediaStore.Audio.AudioColumns.ALBUM, MediaStore.UNKNOWN_STRING);
            uri = insert(base, values);
        }
        cursor.close();
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, uri);
        return result;
    }
}
