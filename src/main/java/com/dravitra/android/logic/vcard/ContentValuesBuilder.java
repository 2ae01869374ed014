/*
 * Writes a parsed Vcard into the address book, all inside the constructor. It first inserts an
 * empty raw contact, then adds one data row for the display name and one for each TEL, EMAIL and
 * ADR line, each pointing at that raw contact's id. Finally it reads the aggregated contact id the
 * provider gave the raw contact. Type codes come from reading VcardSerializer's shared maps
 * backwards with typeOf. After construction, the only thing left to do is getUri.
 */
package com.dravitra.android.logic.vcard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Adds a vCard to the address book through ContactsContract: a raw contact, then its name,
 * phones, emails and addresses as data rows.
 */
public class ContentValuesBuilder {

    static {
        // the ContactsContract type maps are filled when VcardSerializer2 is loaded
        new VcardSerializer2(null, null);
    }

    private final ContentResolver mContentResolver;
    private final long mRawContactId;
    private final Uri mUri;

    public static ContentValuesBuilder getContentValuesBuilder(Context pContext, String pVcard) throws VcardException {
        return new ContentValuesBuilder(pContext, new Vcard(pVcard, pContext));
    }

    ContentValuesBuilder(Context pContext, Vcard pVcard) throws VcardException {
        mContentResolver = pContext.getContentResolver();
        // The empty row only reserves an id; every data row below refers to it through
        // Data.RAW_CONTACT_ID.
        Uri rawContactUri = mContentResolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        if (rawContactUri == null) {
            throw new VcardException("could not add a contact");
        }
        // parseId reads the numeric last path segment of the returned row URI.
        mRawContactId = ContentUris.parseId(rawContactUri);

        ContentValues name = values(StructuredName.CONTENT_ITEM_TYPE);
        // getDisplayName may return null; the name row is inserted either way.
        name.put(StructuredName.DISPLAY_NAME, pVcard.getDisplayName());
        insert(name);
        for (Vcard.Field field : pVcard.getFields("TEL")) {
            ContentValues phone = values(Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, field.mValue);
            // For "TEL;TYPE=CELL,VOICE", mTypes is [CELL, VOICE]; TYPE_OTHER is used when no map
            // entry has all its words present.
            phone.put(Phone.TYPE, typeOf(VcardSerializer.phoneTypeMap, field.mTypes, Phone.TYPE_OTHER));
            insert(phone);
        }
        for (Vcard.Field field : pVcard.getFields("EMAIL")) {
            ContentValues email = values(Email.CONTENT_ITEM_TYPE);
            email.put(Email.DATA, field.mValue);
            email.put(Email.TYPE, typeOf(VcardSerializer.emailTypeMap, field.mTypes, Email.TYPE_OTHER));
            insert(email);
        }
        for (Vcard.Field field : pVcard.getFields("ADR")) {
            // post office box;extended address;street;city;region;postal code;country
            String[] parts = Arrays.copyOf(field.mValue.split(";", -1), 7);
            ContentValues address = values(StructuredPostal.CONTENT_ITEM_TYPE);
            address.put(StructuredPostal.POBOX, parts[0]);
            address.put(StructuredPostal.STREET, parts[2]);
            address.put(StructuredPostal.CITY, parts[3]);
            address.put(StructuredPostal.REGION, parts[4]);
            address.put(StructuredPostal.POSTCODE, parts[5]);
            address.put(StructuredPostal.COUNTRY, parts[6]);
            address.put(StructuredPostal.TYPE, typeOf(VcardSerializer.addressTypeMap, field.mTypes, StructuredPostal.TYPE_OTHER));
            insert(address);
        }

        // The provider joins each raw contact to an aggregated contact; its CONTACT_ID builds the
        // Contacts URI that getUri returns.
        Cursor cursor = mContentResolver.query(rawContactUri, new String[] {RawContacts.CONTACT_ID}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new VcardException("added contact not found: " + rawContactUri);
            }
            mUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, cursor.getLong(0));
        } finally {
            // Closed in finally, so the cursor is also released when the contact is not found.
            cursor.close();
        }
    }

    /**
     * Every data row needs both the owning raw contact id and its mimetype, so all rows start from
     * this method.
     */
    private ContentValues values(String pMimeType) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, mRawContactId);
        values.put(Data.MIMETYPE, pMimeType);
        return values;
    }

    private void insert(ContentValues pValues) {
        mContentResolver.insert(Data.CONTENT_URI, pValues);
    }

    /**
     * The type whose TYPE text has the most words, all found in pWords ("WORK;FAX" for WORK,FAX;
     * "CELL" for CELL,VOICE), else pDefault.
     */
    static int typeOf(Map<Integer, String> pMap, List<String> pWords, int pDefault) {
        // The longest fully matched word list wins. For pWords [WORK, FAX] with entries "WORK" and
        // "WORK;FAX", both match, but the two-word entry wins in either iteration order. Empty
        // pWords never contains an entry's words, so it gives pDefault.
        int type = pDefault;
        int matched = 0;
        for (Map.Entry<Integer, String> entry : pMap.entrySet()) {
            List<String> words = Arrays.asList(entry.getValue().split(";"));
            // Strictly greater, so of two equally long matches the one met first in HashMap order
            // stays.
            if (words.size() > matched && pWords.containsAll(words)) {
                type = entry.getKey();
                matched = words.size();
            }
        }
        return type;
    }

    /**
     * URI of the new contact
     */
    public Uri getUri() {
        return mUri;
    }
}
