/*
 * Keeps a local SQLite table of peers, one row per client ID, holding each peer's name, public key
 * hash and key bytes, plus shared key fields. The class is the SQLiteOpenHelper that creates and
 * resets the table, and it also holds static helpers that never open the database themselves.
 * Those helpers build content URIs of the form CONTENT_URI/column/value and call the
 * ContentResolver, which reaches PubkeyStoreProvider, and that provider opens this helper. Record
 * is the row object passed between the two: it is built from a Cursor on reads and flattened with
 * toContentValues on writes. updateRecords brings the stored rows in line with an incoming peer
 * list, and getReceiverPubKeys with makeEncryptedKeys wraps one key per peer with RSA.
 */
package com.dravitra.android.logic.crypto;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dravitra.android.Peer;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.util.Logger;
import com.dravitra.api.ClientActionException;
import com.dravitra.api.android.AsyncLinccer;
import com.dravitra.data.Base64;
import com.dravitra.data.CryptoHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PubkeyStore extends SQLiteOpenHelper {
    
    private static final String LOG_TAG = PubkeyStore.class.getSimpleName();
    
    //Schema
    
    public static final String 
        DBNAME = "ClientKeyDB",
        DBTABLE = "ClientKeys",
        
        // column names for identification and header information
        ID = "_ID",
        CLIENT_ID = "clientID",
        CLIENT_NAME = "clientName",
        CLIENT_STATUS = "clientStatus",
 
        // column names for identification of public key
        PUB_KEY_HASH = "pubkeyHash",
        PUB_KEY_TYPE = "pubkeyType",
        PUB_KEY_LEN  = "pubkeyLen",
        PUB_KEY = "pubKey",
        
        // column names for identification and header information of shared key
        SHARED_KEY_TYPE = "sharedKeyType",
        SHARED_KEY_LEN = "sharedKeyLen",
        SHARED_KEY = "sharedKey",
        
        KEY_STATUS = "keyStatus";
    
    /**
     * Any change to this number makes onUpgrade drop and rebuild the table, so all stored peers
     * and keys are lost on that upgrade.
     */
    public static final int DBVERSION = 7;

    private final String CREATE_TABLE = "CREATE TABLE " + DBTABLE +" (" +
        ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

        // database entries for record header information
        CLIENT_ID + " TEXT UNIQUE NOT NULL," +
        CLIENT_NAME + " TEXT," +
        CLIENT_STATUS + " TEXT," +

        // database entries for identification of public key
        PUB_KEY_HASH + " TEXT," +
        PUB_KEY_TYPE + " TEXT," +
        PUB_KEY_LEN + " INTEGER," +
        PUB_KEY + " BLOB," +

        // database entries for identification and header information of shared key
        SHARED_KEY_TYPE + " TEXT," +
        SHARED_KEY_LEN + " INTEGER," +
        SHARED_KEY + " TEXT," +

        KEY_STATUS + " VARCHAR" +
        
        ");"; 
    
    /**
     * Package-private, so only code in this package, such as PubkeyStoreProvider.onCreate, opens
     * the database; the rest of the app goes through the static helpers.
     */
    PubkeyStore(Context context){
        super(context, DBNAME, null, DBVERSION);
    }

    /**
     * Creates Key table
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.v(LOG_TAG, "onCreate()");
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Updates DB version
     * Simplest way: delete and re-create database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.v(LOG_TAG," Upgrade DB");
        Logger.v(LOG_TAG," Old Version: ", oldVersion, " - New Version: ", newVersion);
        
        // Dropping instead of migrating means every version change empties the table, and peers
        // come back only when updateRecords next sees them.
        db.execSQL("DROP TABLE IF EXISTS " + DBTABLE);
        onCreate(db);
    }
    
    /**
     * Adds a client record to the database
     * @param context
     * @param r the record to add
     */
    public static void addRecord(Context context, Record r){
        Logger.v(LOG_TAG, "addRecord ", r.clientID);
        ContentResolver cr = context.getContentResolver();
        // The URI must end in clientID/<id> because the provider's insert accepts only that
        // pattern, but the id in the path is not used; the row comes solely from
        // r.toContentValues(). A new Record has a null id, so SQLite assigns the _ID. An existing
        // client ID makes the provider throw SQLException.
        cr.insert(
                Uri.parse(PubkeyStoreProvider.CONTENT_URI+ "/"+CLIENT_ID +"/"+r.clientID),
                r.toContentValues());
    }
    
    /**
     * Updates a client record to the database
     * @param context
     * @param r the record to update
     */
    public static void updateRecord(Context context, Record r){
        Logger.v(LOG_TAG, "updateRecord ", r.clientID);
        ContentResolver cr = context.getContentResolver();
        // Rows are matched by the client ID in the path, not by r.id. Every column, including _ID,
        // is overwritten with the values r currently holds.
        cr.update(
                Uri.parse(PubkeyStoreProvider.CONTENT_URI+ "/"+CLIENT_ID +"/"+r.clientID),
                r.toContentValues(), 
                null,
                null);
    }
    
    /**
     * Removes a client record by its key hash
     * @param context
     * @param theHashId the keyhash (ID) of the client to delete
     */
    public static void deleteRecordByKeyHash(Context context, String theHashId){
        Logger.v(LOG_TAG, "deleteRecord");
        ContentResolver cr = context.getContentResolver();
        // Removes every row whose pubkeyHash equals theHashId, which may be more than one because
        // that column is not unique.
        cr.delete(
                Uri.parse(PubkeyStoreProvider.CONTENT_URI+ "/"+PUB_KEY_HASH +"/"+theHashId),
                null,
                null);
    }
    
    /**
     * Returns a single record from the database for the
     * given client ID.
     * (Raises exceptions if Cursor on DB does not contain a record or multiple records.)
     */
    public static Record getRecordByClientID(Context pContext, String pClientId) throws Exception {
        Logger.v(LOG_TAG, "getRecordByClientId");
        Logger.v(LOG_TAG, "client ID...........", pClientId);
        Record rec = null;
        
        // Because CLIENT_ID is unique, this cursor normally holds 0 or 1 rows.
        Cursor cursor = getCursorByClientId(pContext, pClientId);
        
        int count = cursor.getCount();
        // An unknown client (0 rows) throws just like a duplicate, so callers such as getRecords
        // see a missing peer as an exception.
        if (count != 1) {
            cursor.close();
            throw new Exception("Cursor does not point to 1 object, but to " + count + "!");
        }
        
        // If the cursor cannot reach its single row, null is returned instead of an exception, so
        // callers must allow for a null Record.
        if (!cursor.moveToFirst()) {
            Logger.e(LOG_TAG, "couldn't move cursor to first row");
            cursor.close();     
        } else {
            rec = new Record(cursor);
            cursor.close();
        }

        return rec;
    }
    
    // true if exactly one record exists for the given client ID
    public static boolean hasOneRecord(Context pContext, String pClientId) {
        Cursor cursor = getCursorByClientId(pContext, pClientId);
        // A null cursor from the resolver counts as no record instead of failing.
        boolean hasOne = (cursor != null && cursor.getCount() == 1);
        if (cursor != null) {
            cursor.close();
        }
        return hasOne;
    }

    private static Cursor getCursorByClientId(Context pContext, String pClientId) {
        Logger.v(LOG_TAG, "getCursorByClientId");
        final Uri dataUri = Uri.parse(PubkeyStoreProvider.CONTENT_URI
                + "/" + CLIENT_ID + "/" + pClientId);
        
        Logger.v(LOG_TAG, "client data URI.....", dataUri);
        
        final ContentResolver resolver = pContext.getContentResolver();
        // Null projection, selection and sort mean all columns, filtered only by the client ID in
        // the path and ordered by _ID in the provider. Record(Cursor) needs every column, so this
        // full projection is required.
        return resolver.query(dataUri, null, null, null, null);
    }
    
    /**
     * Returns Map of all entries in database
     * @param context
     * @return Map of ClientIDs / Records
     */
    public static Map<String, Record> getAllRecords(Context context){
        ContentResolver cr = context.getContentResolver();
        // The keys/all URI makes the provider run an unfiltered query.
        Cursor allrec = cr.query(Uri.parse(PubkeyStoreProvider.CONTENT_URI+"/all"),null, null, null, null);
    
        Map<String, Record> result = new HashMap<String, Record>();
    
        // An empty table returns an empty map. Otherwise each row becomes a Record keyed by client
        // ID, and no entry is overwritten because that column is unique.
        if (!allrec.moveToFirst()){
            allrec.close();
        } else {
            do{
                PubkeyStore.Record rec = new PubkeyStore.Record(allrec);
                result.put(rec.clientID, rec);
            } while(allrec.moveToNext());
            allrec.close();
        }
        return result;
    }
    
    /**
     * Returns Map of the records of the given peers
     * @param context
     * @return Map of ClientIDs / Records (null for peers without a record)
     */
    public static Map<String, Record> getRecords(
                Context context,
                List<Peer> pPeers
            )
    {
        Map<String, Record> result = new HashMap<String, Record>();

        // Every listed peer gets an entry, with null where the lookup threw, so callers can tell
        // an unknown peer from one not asked about. A peer listed twice simply overwrites its own
        // entry.
        for (Peer peer : pPeers) 
        {
            try {   // non-existing records are mapped to null
                Record myRecord = getRecordByClientID(context, peer.getClientId());
                Logger.v(LOG_TAG, "getRecords, got record for #peerID=" + peer.getClientId() + ", name is " + myRecord.clientName);
                result.put(peer.getClientId(), myRecord);
        
            } catch (Exception e) {
                Logger.v(LOG_TAG, "getRecords, got no record for #peerID=" + peer.getClientId() + ", reason:" + e);
                result.put(peer.getClientId(), null);
            }
        }
        
        return result;
    }

    /**
     * Returns the public keys for all selected peers.
     * 
     * (Selection implies returning the receiver keys for all peers
     * if they exist.)
     */
    public static Map<String, PublicKey> getReceiverPubKeys(
            Context context,
            List<Peer> pPeers,
            String[]  selectedPeers
            ) 
    {
        String[] peers;
        // if nothing explicitly selected, select all
        if (selectedPeers.length == 0) {
            peers = new String[pPeers.size()];
            for (int i = 0; i < pPeers.size(); i++) {
                peers[i] = pPeers.get(i).getClientId();
            }
        } else {
            peers = selectedPeers;
        }

        Map<String, PublicKey> result = new HashMap<String, PublicKey>();
        
        for(int i = 0; i < peers.length; i++){
            String peerID = peers[i];
            try {
                // Checking hasOneRecord first lets a missing peer be logged and skipped without
                // reaching the exception in getRecordByClientID; as a result, a found peer is
                // queried twice.
                if (hasOneRecord(context, peerID) ) {
                    Record myRecord = getRecordByClientID(context, peerID);
                    Logger.v(LOG_TAG,"getReceiverPubKeys, got record for #peerID=" + peerID);
                    
                    // we're ignoring peers that don't have a key set.
                    if (myRecord.pubKey != null && myRecord.pubKey.length > 0) {
                        Logger.v(LOG_TAG, "getReceiverPubKeys, got key for #peerID=" + peerID + "dbkey="+ Base64.encodeBytes(myRecord.pubKey));
                        // Any failure while building the key falls into the catch below and leaves
                        // this peer out without stopping the loop.
                        PublicKey myPubKey = CryptoHelper.makePublicRSA1024Key(myRecord.pubKey);
                        Logger.v(LOG_TAG, "getReceiverPubKeys, got key for #peerID=" + peerID + "key="+ Base64.encodeBytes(myPubKey.getEncoded()));
                        result.put(peerID, myPubKey);
                    }
                } else {
                    Logger.v(LOG_TAG, "peer " + peerID + " doesn't have a pubkey (or multiple conflicting entries)");
                } 
            } catch (Exception e) {
                Logger.e(LOG_TAG, "couldn't get pub key for peer ", peerID, ": ", e);
                // not adding the user if there has been any error
            }
        }
        return result;
    }
    
    /**
     * Encrypts the same key once per peer with that peer's public key and maps each client ID to
     * the Base64 ciphertext. An empty map gives an empty JSON object, and the first encryption
     * failure aborts the whole call with no partial result.
     */
    public static JSONObject makeEncryptedKeys(
            Map<String, PublicKey> keysPerClient,
            byte[] theKeyToEncrypt) 
            throws
                InvalidKeyException,
                NoSuchPaddingException,
                NoSuchAlgorithmException,
                BadPaddingException, IllegalBlockSizeException,
                JSONException 
    {
        JSONObject result = new JSONObject();

        for (Map.Entry<String, PublicKey> entry : keysPerClient.entrySet()) {
            PublicKey k = entry.getValue();
            byte[] encryptedKey = CryptoHelper.encryptRSA(k, theKeyToEncrypt);
            result.put(entry.getKey(), Base64.encodeBytes(encryptedKey));
        }
        return result;
    }

    /**
     * Updates records from incoming peer list
     * 
     * @param activity
     * @param peers
     * @param linccer
     */
    public static void updateRecords(DravitraActivity activity, List<Peer> peers, AsyncLinccer linccer)
    {
        Logger.v(LOG_TAG, "updateRecords");
        // All rows are loaded once up front, and each peer is looked up in this map instead of
        // issuing a query per peer.
        Map<String, Record> records = getAllRecords(activity);
        for (Peer peer : peers) {
            // Peers without a pubkey hash are skipped completely, so neither their key nor their
            // name is stored or updated.
            if (peer.getPubkeyHash() != null) {
                PubkeyStore.Record r = records.get(peer.getClientId());
                if (r != null) {
                    boolean update = false;
                    // A missing stored hash, or one that differs ignoring case, triggers a warning
                    // and a fresh key fetch by the new hash. If the fetch fails, continue skips
                    // this peer for the round, and the name check below is skipped with it; the
                    // row stays unchanged in the database.
                    if ((r.pubKeyHash == null) || (!r.pubKeyHash.equalsIgnoreCase(peer.getPubkeyHash()))) {
                        activity.displayMessage("WARNING: Public Key for peer '" + peer.getName() + "' has changed");
                        r.pubKeyHash = peer.getPubkeyHash();
                        try {
                            r.pubKey = linccer.getPublicKey(peer.getPubkeyHash());
                            update = true;
                        } catch (ClientActionException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    // A name counts as changed when the stored one is null and the new one is not,
                    // or when the stored one is set and differs ignoring case. For example, "Bob"
                    // to "bob" is no change, while "Bob" to null is a change because
                    // equalsIgnoreCase(null) is false.
                    if ((r.clientName == null) && (peer.getName() != null) || (r.clientName != null && !r.clientName.equalsIgnoreCase(peer.getName()))) {
                        activity.displayMessage("WARNING: Name of peer '" + r.clientName + "' has changed to '" + peer.getName() + "'");
                        r.clientName = peer.getName();
                        update = true;
                    }
                    // The row is written only when the key or the name actually changed.
                    if (update) {
                        PubkeyStore.updateRecord(activity, r);
                    }
                } else {
                    // A new peer gets a row only once its key has been fetched. If the fetch
                    // fails, no row exists, so the peer is tried again on the next call.
                    PubkeyStore.Record newRecord = new PubkeyStore.Record(peer.getClientId(), peer.getName());
                    newRecord.clientID = peer.getClientId();
                    newRecord.clientName = peer.getName();
                    newRecord.pubKeyHash = peer.getPubkeyHash();
                    try {
                        newRecord.pubKey = linccer.getPublicKey(peer.getPubkeyHash());
                    } catch (ClientActionException e) {
                        e.printStackTrace();
                        continue;
                    }
                    // New keys are always recorded as RSA of length 1024, matching
                    // makePublicRSA1024Key used to read them back. The shared key fields stay null
                    // and 0.
                    newRecord.pubkeyLen = 1024;
                    newRecord.pubkeyType = "RSA";
                    newRecord.keyStatus = "ok";
                    PubkeyStore.addRecord(activity, newRecord);
                }
            }
        }        
    }

    // 
    // Inner record definition
    //
    public static class Record {

        /**
         * This is null until the record has been read from the database; toContentValues then
         * writes a null _ID, and SQLite fills it in on insert.
         */
        public Long id;
        
        // database entries for record header information
        public String clientID, clientName, clientStatus;
     
        // database entries for identification of public key and shared key details
        public String pubKeyHash, pubkeyType;
        public int pubkeyLen;
        public byte[] pubKey;
        String sharedKeyType;
        int sharedKeyLen;
        String sharedKey;
        
        String keyStatus;
        
        Record(String theClientID, String theClientName){
            clientID = theClientID; clientName = theClientName;
        }

        /**
         * Reads each column under the same key that toContentValues writes, so the two round-trip.
         */
        Record(ContentValues v){
            
            id = new Long(v.getAsInteger(ID));

            // database entries for record header information
            clientID = v.getAsString(CLIENT_ID);
            clientName = v.getAsString(CLIENT_NAME);
            clientStatus = v.getAsString(CLIENT_STATUS);
         
            // database entries for identification of public key
            pubKeyHash = v.getAsString(PUB_KEY_HASH);
            pubkeyType = v.getAsString(PUB_KEY_TYPE);
            pubkeyLen = v.getAsInteger(PUB_KEY_LEN);
            pubKey = v.getAsByteArray(PUB_KEY);

            // database entries for identification and header information of shared key
            sharedKeyType = v.getAsString(SHARED_KEY_TYPE);
            sharedKeyLen = v.getAsInteger(SHARED_KEY_LEN);
            sharedKey = v.getAsString(SHARED_KEY);

            keyStatus = v.getAsString(KEY_STATUS);
        }
 
        /**
         * Reads whichever row the cursor currently points at; the caller positions and closes the
         * cursor. Every column is looked up by name, so the cursor must carry all of them.
         */
        Record(Cursor cursor){
            
            id = new Long(cursor.getInt(cursor.getColumnIndex(ID)));

            // database entries for record header information
            clientID = cursor.getString(cursor.getColumnIndex(CLIENT_ID));
            clientName = cursor.getString(cursor.getColumnIndex(CLIENT_NAME));
            clientStatus = cursor.getString(cursor.getColumnIndex(CLIENT_STATUS));
         
            // database entries for identification of public key
            pubKeyHash = cursor.getString(cursor.getColumnIndex(PUB_KEY_HASH));
            pubkeyType = cursor.getString(cursor.getColumnIndex(PUB_KEY_TYPE));
            pubkeyLen = cursor.getInt(cursor.getColumnIndex(PUB_KEY_LEN));
            pubKey = cursor.getBlob(cursor.getColumnIndex(PUB_KEY));

            // database entries for identification and header information of shared key
            sharedKeyType = cursor.getString(cursor.getColumnIndex(SHARED_KEY_TYPE));
            sharedKeyLen = cursor.getInt(cursor.getColumnIndex(SHARED_KEY_LEN));
            sharedKey = cursor.getString(cursor.getColumnIndex(SHARED_KEY));

            keyStatus = cursor.getString(cursor.getColumnIndex(KEY_STATUS));
        }

        /**
         * Every field is written, nulls included, so an update through this set overwrites every
         * column with the record's current values.
         */
        public ContentValues toContentValues(){
            ContentValues result = new ContentValues();
            
            result.put(ID, id);

            // database entries for record header information
            result.put(CLIENT_ID,     clientID );
            result.put(CLIENT_NAME,   clientName);
            result.put(CLIENT_STATUS, clientStatus );
         
            // database entries for identification of public key
            result.put(PUB_KEY_HASH, pubKeyHash);
            result.put(PUB_KEY_TYPE, pubkeyType);
            result.put(PUB_KEY_LEN,  pubkeyLen);
            result.put(PUB_KEY, pubKey);

            // database entries for identification and header information of shared key
            result.put(SHARED_KEY_TYPE, sharedKeyType);
            result.put(SHARED_KEY_LEN, sharedKeyLen);
            result.put(SHARED_KEY, sharedKey);

            result.put(KEY_STATUS, keyStatus);
            return result;
        }
    }

}
