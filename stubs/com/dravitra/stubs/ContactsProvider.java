/*
 * Stand-in for the phone's address book, the ContactsContract provider (authority
 * "com.android.contacts"), which Robolectric lacks: raw contacts and data rows are inserted;
 * contacts (id, display name) and their phones, emails and postal addresses are queried by
 * contact id, as VcardSerializer2 does; a contact is deleted with its rows. Each raw contact is
 * its own contact, so a contact id is its raw contact id, and also its lookup key:
 * contacts/as_vcard/<lookup key> opens as the contact's vCard text (FN, TEL, EMAIL and ADR lines
 * from its rows), as the Contacts app shares a contact.
 * Register: Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
 */
package com.dravitra.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ContactsProvider extends SqliteStubProvider {

    /**
     * Mime types of the rows under data/phones, data/emails, data/postals
     */
    private static final Map<String, String> KINDS = Map.of("phones", Phone.CONTENT_ITEM_TYPE,
            "emails", Email.CONTENT_ITEM_TYPE, "postals", StructuredPostal.CONTENT_ITEM_TYPE);

    @Override
    protected String[] schema() {
        // Here display_name comes only from a StructuredName row and is null without one, whereas
        // the platform provider falls back to other data such as an email or phone number.
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id, mimetype, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10)",
            "CREATE VIEW raw AS SELECT _id, _id AS contact_id FROM raw_contacts",
            "CREATE VIEW contacts AS SELECT _id, (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id AND mimetype = '"
                    + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM raw_contacts",
            "CREATE VIEW data_view AS SELECT *, raw_contact_id AS contact_id FROM data"};
    }

    /**
     * contacts[/id], raw_contacts/id, data/phones, data/emails, data/postals
     */
    @Override
    public Cursor query(Uri pUri, String[] pProjection, String pSelection, String[] pArgs, String pSort) {
        List<String> path = pUri.getPathSegments();
        String table = path.get(0).equals("contacts") ? "contacts" : "raw";
        String[] filter = path.size() < 2 ? new String[0] : new String[] {"_id", path.get(1)};
        if (path.get(0).equals("data")) {
            table = "data_view";
            filter = new String[] {"mimetype", KINDS.get(path.get(1))};
        }
        return mDb.query(table, pProjection, where(pSelection, filter), args(pArgs, filter), null, null, pSort);
    }

    /**
     * contacts/as_vcard/lookup key: the vCard text, written to a file in the cache
     */
    @Override
    public ParcelFileDescriptor openFile(Uri pUri, String pMode) throws FileNotFoundException {
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        // The vCard built here has no N line and writes TEL, EMAIL and ADR without TYPE
        // parameters, unlike the platform's as_vcard export, which writes both.
        Cursor rows = mDb.rawQuery("SELECT CASE mimetype WHEN ? THEN 'FN:' || data1 WHEN ? THEN 'TEL:' || data1"
                + " WHEN ? THEN 'EMAIL:' || data1 WHEN ? THEN 'ADR:' || ifnull(data5, '') || ';;' || ifnull(data4, '')"
                + " || ';' || ifnull(data7, '') || ';' || ifnull(data8, '') || ';' || ifnull(data9, '') || ';'"
                + " || ifnull(data10, '') END FROM data WHERE raw_contact_id = CAST(? AS INTEGER)", new String[] {StructuredName.CONTENT_ITEM_TYPE,
                    Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE, pUri.getLastPathSegment()});
        while (rows.moveToNext()) {
            card.append(rows.isNull(0) ? "" : rows.getString(0) + "\r\n");
        }
        rows.close();
        File file = new File(getContext().getCacheDir(), pUri.getLastPathSegment() + ".vcf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(card.append("END:VCARD\r\n").toString().getBytes());
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * raw_contacts or data
     */
    @Override
    public Uri insert(Uri pUri, ContentValues pValues) {
        return ContentUris.withAppendedId(pUri, mDb.insert(pUri.getLastPathSegment(), "_id", pValues));
    }

    /**
     * contacts/id
     */
    @Override
    public int delete(Uri pUri, String pSelection, String[] pArgs) {
        String[] id = {pUri.getLastPathSegment()};
        mDb.delete("data", "raw_contact_id = ?", id);
        return mDb.delete("raw_contacts", "_id = ?", id);
    }
}
