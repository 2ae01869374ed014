/*
 * Base of the content-provider stand-ins ContactsProvider, MediaStoreProvider and
 * BookmarksProvider (not a stand-in itself): each keeps its rows in an in-memory SQLite database.
 */
package com.dravitra.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class SqliteStubProvider extends ContentProvider {

    protected SQLiteDatabase mDb;

    /**
     * CREATE statements of the tables and views
     */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            mDb.execSQL(sql);
        }
        return true;
    }

    /**
     * pSelection narrowed to the rows where each column of pFilter (column, value, column,
     * value...) has its value
     */
    protected static String where(String pSelection, String... pFilter) {
        StringBuilder where = new StringBuilder("1");
        for (int i = 0; i < pFilter.length; i += 2) {
            where.append(" AND ").append(pFilter[i]).append(" = ?");
        }
        return pSelection == null ? where.toString() : where + " AND (" + pSelection + ")";
    }

    /**
     * The arguments of where(pSelection, pFilter)
     */
    protected static String[] args(String[] pArgs, String... pFilter) {
        List<String> args = new ArrayList<String>();
        for (int i = 1; i < pFilter.length; i += 2) {
            args.add(pFilter[i]);
        }
        if (pArgs != null) {
            args.addAll(Arrays.asList(pArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public String getType(Uri pUri) {
        return null;
    }

    @Override
    public int update(Uri pUri, ContentValues pValues, String pSelection, String[] pArgs) {
        throw new UnsupportedOperationException(pUri.toString());
    }

    @Override
    public int delete(Uri pUri, String pSelection, String[] pArgs) {
        throw new UnsupportedOperationException(pUri.toString());
    }
}
