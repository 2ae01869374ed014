package com.dravitra.android.logic.history;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dravitra.android.AppVariant;
import com.dravitra.android.util.Logger;

/**
 * Content provider for the single history table. Item URIs are CONTENT_URI plus a numeric row id.
 */
public class HistoryProvider extends ContentProvider {

    private static final String LOG_TAG = HistoryProvider.class.getSimpleName();

    public static final String DBNAME = "DravitraHistoryDB";
    /**
     * Raising this version runs onUpgrade, which drops the table, so all stored history is lost.
     */
    public static final int DBVERSION = 3;
    public static final String DBTABLE = "HistoryTable";

    /**
     * Item ID -> Type = INTEGER
     */
    public static final String ID = "itemID";

    /**
     * Item MIME Type -> Type = VARCHAR
     */
    public static final String MIME_TYPE = "itemMimeType";

    /**
     * Title -> Type = VARCHAR, NOT NULL
     */
    public static final String TITLE = "itemTitle";

    /**
     * Date of upload or download -> Type = VARCHAR
     */
    public static final String DATE = "itemDate";

    /**
     * Uri to the local file -> Type = VARCHAR
     */
    public static final String URI = "itemURI";

    /**
     * The loadtype (download or upload) -> Type = INTEGER
     */
    public static final String LOADTYPE = "itemLoadType";

    /**
     * UUID from the content item. -> VARCHAR type.
     */
    public static final String UUID = "itemUUID";

    /**
     * Shows if the content item has seen by the user. -> INTEGER type.
     */
    public static final String SEEN = "itemHasSeen";

    /**
     * The authority is taken from the app variant. The matcher and CONTENT_URI both use it, so it
     * must equal the authority the provider is registered under.
     */
    public static final String PROVIDER_NAME = AppVariant.getInstance().getHistoryProviderName();
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/downloads");

    private static final String ITEM_TYPE = "vnd.android.cursor.item/"
            + PROVIDER_NAME;
    private static final String DIR_TYPE = "vnd.android.cursor.dir/"
            + PROVIDER_NAME;

    /**
     * Every column except the id and MIME type is NOT NULL. An insert that leaves out title, date,
     * uri, load type, uuid or seen fails, and insert() then throws.
     */
    final private String CREATE_TABLE = "CREATE TABLE "
            + DBTABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + MIME_TYPE
            + " VARCHAR," + TITLE + " VARCHAR NOT NULL," + DATE + " VARCHAR NOT NULL," + URI
            + " VARCHAR NOT NULL," + LOADTYPE + " INTEGER NOT NULL," + UUID + " VARCHAR NOT NULL,"
            + SEEN + " INTEGER NOT NULL);";

    // uri matcher codes
    private static final int DOWNLOADS = 1;
    private static final int DOWNLOAD_ID = 2;

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "downloads", DOWNLOADS);
        // "#" only matches a numeric segment, so for DOWNLOAD_ID, path segment 1 is always a
        // number.
        uriMatcher.addURI(PROVIDER_NAME, "downloads/#", DOWNLOAD_ID);
    }

    private SQLHelper mDBHelper = null;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        mDBHelper = new SQLHelper(context);
        // Opening the database here creates or upgrades the table when the provider starts, not on
        // first use.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db != null;
    }

    /**
     * Handles all the DB Transaction.
     */
    public class SQLHelper extends SQLiteOpenHelper {

        SQLHelper(Context context) {
            super(context, DBNAME, null, DBVERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(CREATE_TABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.v(LOG_TAG, " Upgrade DB");
            Logger.v(LOG_TAG, " Old Version: ", oldVersion, " - New Version: ", newVersion);
            // The upgrade drops the table and rebuilds it empty. Old rows are not migrated.
            db.execSQL("DROP TABLE IF EXISTS " + DBTABLE);
            onCreate(db);
        }
    }

    /**
     * Returns the MIME type for the uri. ITEM_TYPE for a single item and
     * DIR_TYPE for a list of items.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
            // Get PojoList
            case DOWNLOADS:
                type = DIR_TYPE;
                break;

            // Get Single Pojo
            case DOWNLOAD_ID:
                type = ITEM_TYPE;
                break;
            default:
                // Any URI outside downloads or downloads/<number> is rejected.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    /**
     * Queries the history table; restricted to a single item if the uri
     * contains an id. Ordered by ID unless a sort order is given.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // the TableName to be queried
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables(DBTABLE);

        // SQLiteQueryBuilder ANDs this id condition with any selection passed in, so the caller's
        // filter still applies within the single item.
        if (uriMatcher.match(uri) == DOWNLOAD_ID) {
            // Search for the particular item
            sqlBuilder.appendWhere(ID + " = " + uri.getPathSegments().get(1));
        }

        // Without a sort order, rows come back in ascending id order, which is insertion order.
        String order = 
                (sortOrder == null || sortOrder.length() == 0) 
                ? ID 
                  : sortOrder;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor c = sqlBuilder.query(db, projection, selection, selectionArgs, null, null, order);
        // register to watch a content URI for changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * 
     * Insert the values set from the pojo object into the Content Provider.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Rows can only be inserted through the collection URI. Item URIs are rejected because the
        // id is assigned by AUTOINCREMENT.
        if (uriMatcher.match(uri) != DOWNLOADS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // DB Insert handling
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // ID is passed as the null-column hack so that an empty ContentValues still produces valid
        // SQL. The NOT NULL columns will still make such a row fail.
        long rowID = db.insert(DBTABLE, ID, values);

        // If record is added successfully
        if (rowID > 0) {
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletes rows from DBTABLE, a single one if the uri contains an ItemID
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case DOWNLOADS:
                // A null selection deletes every row in the table.
                count = db.delete(DBTABLE, selection, selectionArgs);
                break;
                
            case DOWNLOAD_ID:
                String id = uri.getPathSegments().get(1);
                count = db.delete(DBTABLE, ID + " = " + id, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        
        return count;
    }

    /**
     * Update a DBTABLE depending on the ItemID.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.v(LOG_TAG, "# Before getWritableDatabase()");
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Logger.v(LOG_TAG, "# After getWritableDatabase()");
        
        int count = 0;
        switch (uriMatcher.match(uri)) {
        case DOWNLOADS:
            // A null selection updates every row.
            count = db.update(DBTABLE, values, selection, selectionArgs);
            break;
            
        case DOWNLOAD_ID:
            String id = uri.getPathSegments().get(1);
            count = db.update(DBTABLE, values, ID + " = " + id, selectionArgs);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        
        return count;
    }

}
