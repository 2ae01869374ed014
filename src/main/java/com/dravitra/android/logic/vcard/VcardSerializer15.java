/*
 * Builds vCard 3.0 text for one contact from the legacy android.provider.Contacts columns: name,
 * number, kind, type and data. toVcardString reads the name from the contact URI, then reads its
 * phones and contact_methods sub-URIs, and passes each row to a VcardWriter. Phone and email type
 * codes become vCard TYPE values through the maps that the static blocks fill. Every address gets
 * the POSTAL type.
 */
package com.dravitra.android.logic.vcard;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.dravitra.android.util.Logger;

@Deprecated
public class VcardSerializer15 extends VcardSerializer {

    /**
     * Mapping for phone types
     */
    static {
        // These entries go into the phoneTypeMap inherited from VcardSerializer when the class is
        // first initialized, so that typeForPhone can look up the legacy type codes.
        phoneTypeMap.put(Contacts.Phones.TYPE_HOME, "HOME");
        phoneTypeMap.put(Contacts.Phones.TYPE_MOBILE, "CELL");
        phoneTypeMap.put(Contacts.Phones.TYPE_WORK, "WORK");
        phoneTypeMap.put(Contacts.Phones.TYPE_FAX_WORK, "WORK;FAX");
        phoneTypeMap.put(Contacts.Phones.TYPE_FAX_HOME, "HOME;FAX");
        phoneTypeMap.put(Contacts.Phones.TYPE_PAGER, "PAGER");
        phoneTypeMap.put(Contacts.Phones.TYPE_OTHER, "X-OTHER");
    }
    
    /**
     * Mapping for email types
     */
    static {
        emailTypeMap.put(Contacts.ContactMethods.TYPE_HOME, "HOME");
        emailTypeMap.put(Contacts.ContactMethods.TYPE_WORK, "WORK");
    }
    
    /**
     * Log tag
     */
    private static final String LOG_TAG = "CursorToVcard";

    public VcardSerializer15(ContentResolver pContentResolver, Uri pUri) {
        super(pContentResolver, pUri);
    }

    @Override
    public String toVcardString() {
        VcardWriter  cardWriter = new VcardWriter();

        Logger.v(LOG_TAG, "uri: ", mUri);
        // The contact URI is expected to return a row with a name column, and only the first row
        // is read.
        Cursor nameCursor = mContentResolver.query(mUri, null, null, null, null);
        nameCursor.moveToFirst();

        String name = nameCursor.getString(nameCursor.getColumnIndex("name"));
        nameCursor.close();
        cardWriter.appendName(name);

        // phones
        Uri phones = Uri.withAppendedPath(mUri, "phones");
        // The phones sub-URI gives one row for each number of this contact, and an empty cursor
        // adds no TEL line. Each cursor is closed right after its rows are copied into the writer.
        Cursor phoneCursor = mContentResolver.query(phones, null, null, null, null);
        putPhonesToStruct(phoneCursor, cardWriter);
        phoneCursor.close();

        // email
        Uri methods = Uri.withAppendedPath(mUri, "contact_methods");
        Cursor emailCursor = mContentResolver.query(methods, null, null, null, null);
        // The contact_methods rows hold both email addresses and postal addresses, and the kind
        // column tells them apart.
        putContactsToStruct(emailCursor, cardWriter);
        emailCursor.close();

        return cardWriter.toString();
    }

    private void putContactsToStruct(Cursor methodCursor, VcardWriter cardWriter) {

        // moveToFirst returns false on an empty cursor, so the loop body never runs and nothing is
        // appended.
        boolean next = methodCursor.moveToFirst();
        while (next) {

            String data = methodCursor.getString(methodCursor.getColumnIndex("data"));
            // Email rows become EMAIL lines and postal rows become ADR lines. Rows of any other
            // kind are skipped.
            int kind =  methodCursor.getInt(methodCursor.getColumnIndex("kind"));
            switch (kind) {
              case Contacts.KIND_EMAIL :
                  int emailType = methodCursor.getInt(methodCursor.getColumnIndex("type"));
                  cardWriter.appendEmail(data, typeForEmail(emailType));
                  break;
              case Contacts.KIND_POSTAL :
                  int addressType = methodCursor.getInt(methodCursor.getColumnIndex("type"));
                  // For postal rows the data column is written as the whole ADR value, and
                  // typeForAddress returns POSTAL whatever the type code is.
                  cardWriter.appendAddress(data, typeForAddress(addressType));
                default: // don't know what to do with this
            }
            next = methodCursor.moveToNext();
        }
    }

    private void putPhonesToStruct(Cursor phoneCursor, VcardWriter cardWriter) {

        boolean next = phoneCursor.moveToFirst();
        while (next) {
            String number = phoneCursor.getString(phoneCursor.getColumnIndex("number"));
            int type = phoneCursor.getInt(phoneCursor.getColumnIndex("type"));

            cardWriter.appendPhone(number, typeForPhone(type));
            next = phoneCursor.moveToNext();
        }
    }

    /**
     * Overrides the base lookup, so every address, for example one stored with TYPE_HOME, is
     * written as ADR;TYPE=POSTAL.
     */
    @Override
    protected String typeForAddress(int pType) {
        return "POSTAL";
    }
}
