/*
 * Stand-in for the browser's bookmarks provider (Browser.BOOKMARKS_URI, authority "browser"),
 * which Robolectric lacks: rows with _id, title, url, bookmark (1 for a bookmark) and favicon
 * (PNG bytes or null), inserted and queried as a whole or by id, as BookmarkSelectActivity and
 * UrlExchangeObject read them.
 * Register: Robolectric.setupContentProvider(BookmarksProvider.class, "browser")
 */
package com.dravitra.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class BookmarksProvider extends SqliteStubProvider {

    @Override
    protected String[] schema() {
        // Only these five columns exist here, while the platform browser provider also has visits,
        // date and created, which no projection here can name.
        return new String[] {"CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title, url, bookmark, favicon)"};
    }

    /**
     * bookmarks[/id]
     */
    @Override
    public Cursor query(Uri pUri, String[] pProjection, String pSelection, String[] pArgs, String pSort) {
        String[] filter = pUri.getPathSegments().size() < 2 ? new String[0] : new String[] {"_id", pUri.getLastPathSegment()};
        return mDb.query("bookmarks", pProjection, where(pSelection, filter), args(pArgs, filter), null, null, pSort);
    }

    @Override
    public Uri insert(Uri pUri, ContentValues pValues) {
        return ContentUris.withAppendedId(pUri, mDb.insert("bookmarks", "_id", pValues));
    }
}
