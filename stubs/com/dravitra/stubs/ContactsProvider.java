/*
 * Stand-in for the phone's address book, the ContactsContract provider (authority
 * "com.android.contacts"), which Robolectric lacks: raw contacts and data rows are inserted;
 * contacts (id, display name) and their phones, emails and postal addresses are queried by
 * contact id, as VcardSerializer2 does; a contact is deleted with its rows. Each raw contact is
 * its own contact, so a contact id is its raw contact id.
 * Register: Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
 */
package com.dravitra.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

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
