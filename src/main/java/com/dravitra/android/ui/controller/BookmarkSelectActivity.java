/*
 * Lists browser bookmarks from the Browser content provider and returns the one picked. The result
 * carries its title in EXTRA_TEXT and its content URI as the intent data. The managed cursor
 * opened in onCreate is shared by the adapter and onListItemClick. A click's list position moves
 * that cursor to the matching row before the id and title are read.
 */
package com.dravitra.android.ui.controller;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dravitra.android.R;
import com.dravitra.android.util.Logger;

public class BookmarkSelectActivity extends ListActivity {

    private static final String LOG_TAG = BookmarkSelectActivity.class.getSimpleName();

    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.v(LOG_TAG, "in on create");
        super.onCreate(savedInstanceState);

        // Both branches select only rows flagged as bookmarks, leaving out history entries. From
        // Honeycomb on the value is written into the selection; older versions bind it as a
        // selection argument.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // managedQuery ties the cursor to the activity lifecycle, so it is not closed here.
            mCursor = managedQuery( Browser.BOOKMARKS_URI, null, Browser.BookmarkColumns.BOOKMARK + "=1", null, null);
        } else {
            mCursor = managedQuery( Browser.BOOKMARKS_URI, null, Browser.BookmarkColumns.BOOKMARK + "=?", new String[] {"1"}, null);
        }

        Logger.v(LOG_TAG, "found " + mCursor.getCount() + " bookmarks");

        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(
                this, R.layout.bookmark_list_item, mCursor,
                new String[] { Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL },
                new int[] {R.id.bookmark_title, R.id.bookmark_url });
        // For an ImageView, decodes the favicon blob, or falls back to the app icon when it is
        // null, and returns true so the adapter skips its own binding. Any other view returns
        // false and gets default text binding. The check compares the exact class name, so a
        // subclass of ImageView is not matched.
        cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View pView, Cursor pCursor, int index) {

                if (pView.getClass().getName().equals("android.widget.ImageView")) {
                    ImageView icon = (ImageView) pView;
                    byte[] b = pCursor.getBlob(pCursor.getColumnIndex(Browser.BookmarkColumns.FAVICON));

                    if (b != null) {
                        Bitmap favicon = BitmapFactory.decodeByteArray(b, 0, b.length);
                        icon.setImageBitmap(favicon);
                    } else {
                        icon.setImageResource(R.drawable.icon);
                    }

                    return true;
                }

                return false;
            }
        });

        for (int i = 0; i < cursorAdapter.getCount(); ++i) {
        }

        setListAdapter(cursorAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Logger.v(LOG_TAG, "in onListItemClick");
        // When the cursor cannot reach the position, the result is RESULT_CANCELED and the
        // activity stays open.
        if( !mCursor.moveToPosition(position) ) {
            setResult( RESULT_CANCELED );
        } else {
            int idColumn = mCursor.getColumnIndex( Browser.BookmarkColumns._ID );
            int bookmarkId = mCursor.getInt(idColumn);
            // For bookmark id 42, this appends "/42" to BOOKMARKS_URI.
            Uri contentUri = ContentUris.withAppendedId( Browser.BOOKMARKS_URI, bookmarkId );
            Logger.v(LOG_TAG, contentUri);

            Intent returnIntent = new Intent();

            int titleColumn = mCursor.getColumnIndex(Browser.BookmarkColumns.TITLE);
            String title = mCursor.getString(titleColumn);
            returnIntent.putExtra(Intent.EXTRA_TEXT, title);
            returnIntent.setData(contentUri);

            setResult( RESULT_OK, returnIntent );
            finish();
        }
    }

}
