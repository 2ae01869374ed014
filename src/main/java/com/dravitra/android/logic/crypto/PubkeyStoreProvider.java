package com.dravitra.android.logic.crypto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dravitra.android.AppVariant;
import com.dravitra.android.util.Logger;

/**
 * Accesses the Pubkey Database in PubkeyStore by content URLs
 */
public class PubkeyStoreProvider extends ContentProvider {

    private static final String LOG_TAG = PubkeyStoreProvider.class.getSimpleName();

    public static final String PROVIDER_NAME;
    public static final Uri CONTENT_URI;
  
    private static final int
        BY_CLIENT_STATUS = 1,
        BY_CLIENT_PUB_KEY_HASH = 2,
        BY_CLIENT_ID = 3,
        BY_RECORD_ID = 4,
        ALL_RECORDS = 5;
    
    static{
        // If AppVariant cannot supply the name, loading this class fails with
        // ExceptionInInitializerError, since both static finals must be assigned here or the block
        // must throw.
        try {
            PROVIDER_NAME = AppVariant.getInstance().getPubkeyStoreProviderName();
            CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/keys");
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
    }

    private static final UriMatcher uriMatcher;
    static{
        // This block must come after the one that sets PROVIDER_NAME, because static initializers
        // run in source order and the authority would otherwise still be null.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "keys/clientStatus/*", BY_CLIENT_STATUS);
        uriMatcher.addURI(PROVIDER_NAME, "keys/pubkeyHash/*", BY_CLIENT_PUB_KEY_HASH);
        uriMatcher.addURI(PROVIDER_NAME, "keys/clientID/*", BY_CLIENT_ID);
        // "#" matches digits only, so a non-numeric _ID segment gets NO_MATCH and is rejected with
        // IllegalArgumentException.
        uriMatcher.addURI(PROVIDER_NAME, "keys/_ID/#",    BY_RECORD_ID);
        uriMatcher.addURI(PROVIDER_NAME, "keys/all", ALL_RECORDS);
    }

    private PubkeyStore mDBHelper = null;
    
    @Override
    public boolean onCreate() {
        Logger.v(LOG_TAG, "onCreate()");
        Context context = getContext();
        mDBHelper = new PubkeyStore(context);
        // Opening the database here creates or upgrades the table when the provider starts, and a
        // null result reports startup failure.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return (db == null)? false:true;
    }
 
    /**
     *  Returns
     *  
     *       vnd.android.cursor.dir/PROVIDER_NAME for multiple records
     *  or 
     *       vnd.android.cursor.item/PROVIDER_NAME for single record
     *  
     * The type depends on the Uri.
     */
    @Override
    public String getType(Uri uri) {

      switch (uriMatcher.match(uri)) {
    
      // Get multiple keys.
      case BY_CLIENT_STATUS:
      case ALL_RECORDS:
        return "vnd.android.cursor.dir/" + PROVIDER_NAME;
    
      // Get a single key.
      case BY_CLIENT_PUB_KEY_HASH:
      case BY_CLIENT_ID:
      case BY_RECORD_ID:
          return "vnd.android.cursor.item/" + PROVIDER_NAME;
    
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
      }
    }
  
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] sel_args, String sortOrder) {
      SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
      sqlBuilder.setTables(PubkeyStore.DBTABLE);
   
      
      // Every pattern except "all" takes segment 2 of keys/<column>/<value>, quotes it with
      // sqlEscapeString and joins it by AND with any caller selection. For example,
      // keys/clientID/42 becomes clientID = '42'.
      switch (uriMatcher.match(uri)) {
      case BY_RECORD_ID: 
          // Append the given record id to the query
          Logger.v(LOG_TAG, "query BY_RECORD_ID, URI="+uri+", query = "+ PubkeyStore.ID+" = "+
                  uri.getPathSegments().get(2));
          sqlBuilder.appendWhere(PubkeyStore.ID +
                      " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
          break;
      case ALL_RECORDS:
          Logger.v(LOG_TAG, "query allrecords");
          break;
      case BY_CLIENT_STATUS: 
          // Append the given status to the query
          sqlBuilder.appendWhere(PubkeyStore.CLIENT_STATUS +
                  " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
          break;
      case BY_CLIENT_PUB_KEY_HASH: 
          
          Logger.v(LOG_TAG, "query BY_CLIENT_PUB_KEY_HASH, URI="+uri+", query = "+PubkeyStore.PUB_KEY_HASH+" = '"+
                  uri.getPathSegments().get(2) + "'");
          
          // Append the given keyhash to the query
          sqlBuilder.appendWhere(PubkeyStore.PUB_KEY_HASH+
                      " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
          break;
      case BY_CLIENT_ID: 
      
          Logger.v(LOG_TAG, "query BY_CLIENT_ID, URI="+uri+", query = "+PubkeyStore.CLIENT_ID+" = "+
              uri.getPathSegments().get(2));
          
          // Append the given clientid to the query
          sqlBuilder.appendWhere(PubkeyStore.CLIENT_ID+ " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
          break;
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
      }
    
      // If no sort order is specified, sort by ID
    
      String orderBy;
      // Rows come back in _ID order unless the caller passes its own sort.
      if (sortOrder == null || sortOrder.length() == 0) {
          orderBy = PubkeyStore.ID;
      } else {
        orderBy = sortOrder;
      }
    
      SQLiteDatabase db = mDBHelper.getWritableDatabase();
    
      // Apply the query to the underlying database.
      
      Logger.v(LOG_TAG, "query URI="+uri+", query = "+sqlBuilder.toString());
    
      Cursor c = sqlBuilder.query(db, projection, selection, sel_args, 
                       null, null, orderBy);

      Logger.v(LOG_TAG, "query URI="+uri+", result size = "+c.getCount()+", from row = "+c.getPosition());
          
      return c;
    }
    
    
    /**
     * A convenience overload: every column, no extra selection, default _ID order.
     */
    public Cursor query(Uri uri) {
        return query(uri, null, null, null, null);
        }
    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested Uri
        if (uriMatcher.match(uri) != BY_CLIENT_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        ContentValues values;
        // The caller's values are copied before the insert. Null values give an empty set, which
        // the NOT NULL client ID column rejects, ending in the SQLException below.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // PubkeyStore.ID is passed as the null-column hack, so SQLite accepts the statement even
        // when the values set is empty.
        long rowID = db.insert(PubkeyStore.DBTABLE, PubkeyStore.ID, values);

        // Fail if the row could not be inserted
        if (rowID < 0) {
          throw new SQLException("Failed to insert row into " + uri);
        }
        
        // The returned URI has the form keys/_ID/<rowID>, which matches the BY_RECORD_ID pattern
        // for later queries and updates.
        return ContentUris.withAppendedId(Uri.withAppendedPath(CONTENT_URI, PubkeyStore.ID), rowID);
    }
    
    @Override
      public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        // The three column patterns delete by equality with the quoted path value, and only the
        // "all" pattern uses the caller's where.
        switch (uriMatcher.match(uri)) {
        case BY_CLIENT_STATUS: 
            // Get the status to delete 
            String status = uri.getPathSegments().get(2);
            count = db.delete(PubkeyStore.DBTABLE,
                 PubkeyStore.CLIENT_STATUS +
                 " = " + DatabaseUtils.sqlEscapeString(status), whereArgs);
            break;
        case BY_CLIENT_PUB_KEY_HASH:
            // Get the pubkeyhash to delete 
            String hash = uri.getPathSegments().get(2);
            count = db.delete(PubkeyStore.DBTABLE,
                    PubkeyStore.PUB_KEY_HASH+
                    " = " + DatabaseUtils.sqlEscapeString(hash), whereArgs);
            break;   
        case BY_CLIENT_ID: 
            // get the clientID to delete
            String id = uri.getPathSegments().get(2);
            count = db.delete(PubkeyStore.DBTABLE,
                    PubkeyStore.CLIENT_ID+
                    " = " + DatabaseUtils.sqlEscapeString(id), whereArgs);
            break;  
        case ALL_RECORDS:
            // With "all", the caller's where decides which rows go, and a null where deletes every
            // row.
            count = db.delete(PubkeyStore.DBTABLE, where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Observers of this URI are notified after every delete, even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    
    @Override
      public int update(Uri uri, ContentValues values, String where,
                       String[] whereArgs) {
        Logger.v(LOG_TAG, "# Before getWritableDatabase()");
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count ;
        
        Logger.v(LOG_TAG, "# After getWritableDatabase()");
        // Only the clientID and _ID patterns can be updated, and the caller's where is ignored for
        // both.
        switch (uriMatcher.match(uri)) {
        case BY_CLIENT_ID: 
            // Get the client ID to update 
            String cid = uri.getPathSegments().get(2);
            count = db.update(PubkeyStore.DBTABLE, values,
                 PubkeyStore.CLIENT_ID +
                 " = " + DatabaseUtils.sqlEscapeString(cid), whereArgs);
            break;
        case BY_RECORD_ID:
            String id = uri.getPathSegments().get(2);
            // The id goes into the clause unquoted; the "#" pattern has already limited it to
            // digits.
            count = db.update(PubkeyStore.DBTABLE,
                    values,
                    PubkeyStore.ID +
                    " = " + id, whereArgs);
            break; 
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Observers of this URI are notified even when the update changed no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    
    }
