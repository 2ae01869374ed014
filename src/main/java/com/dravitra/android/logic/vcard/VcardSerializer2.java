package com.dravitra.android.logic.vcard;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;

import com.dravitra.android.util.Logger;

/**
 * Reads one contact through ContactsContract. The row at mUri gives the contact id and display
 * name. Phones, postal addresses and emails are then queried from their data tables by that id.
 */
public class VcardSerializer2 extends VcardSerializer {

    /**
     * Log tag
     */
    private final static String LOG_TAG = VcardSerializer2.class.getSimpleName();
    
    /**
     * Mapping for phone types
     */
    static {
        phoneTypeMap.put(Phone.TYPE_HOME, "HOME");
        phoneTypeMap.put(Phone.TYPE_MOBILE, "CELL");
        phoneTypeMap.put(Phone.TYPE_WORK, "WORK");
        phoneTypeMap.put(Phone.TYPE_FAX_WORK, "WORK;FAX");
        phoneTypeMap.put(Phone.TYPE_FAX_HOME, "HOME;FAX");
        phoneTypeMap.put(Phone.TYPE_PAGER, "PAGER");
        phoneTypeMap.put(Phone.TYPE_OTHER, "X-OTHER");
    }
    
    /**
     * Mapping for email types
     */
    static {
        emailTypeMap.put(Email.TYPE_HOME, "HOME");
        emailTypeMap.put(Email.TYPE_WORK, "WORK");
    }
   
    /**
     * Mapping for address types
     */
    static {
        addressTypeMap.put(StructuredPostal.TYPE_HOME, "HOME");
        addressTypeMap.put(StructuredPostal.TYPE_WORK, "WORK");
        addressTypeMap.put(StructuredPostal.TYPE_OTHER, "X-OTHER");
        // where should the TYPE_CUSTOM go?
        addressTypeMap.put(StructuredPostal.TYPE_CUSTOM, "CUSTOM");
    }
    
    public VcardSerializer2(ContentResolver pContentResolver, Uri pUri) {
        super(pContentResolver, pUri);
    }
    
    /**
     * Add the name of the contact to the writer
     * @param pWriter Writer for the vCard
     */
    private void addNameToWriter(VcardWriter pWriter) {
        Cursor nameCursor = mContentResolver.query(mUri, null, null, null, null);
        nameCursor.moveToFirst();
        String name = nameCursor.getString(nameCursor.getColumnIndex(Contacts.DISPLAY_NAME));
        pWriter.appendName(name);  
        nameCursor.close();
    }
    
    /**
     * Add all phones from the contact to the writer
     * @param pWriter Writer for the vCard
     * @param pId ID of the contact
     */
    private void addPhoneToWriter(VcardWriter pWriter, long pId) {
        
        Uri phoneUri = Phone.CONTENT_URI;
        // The id is a long put straight into the selection, so it needs no quoting. No matching
        // rows means no TEL lines.
        Cursor phoneCursor = mContentResolver.query(phoneUri, null, Phone.CONTACT_ID + " = " + pId, null, null);
        boolean next = phoneCursor.moveToFirst();
        while (next) {
            String number = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
            int type = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));

            pWriter.appendPhone(number, typeForPhone(type));
            next = phoneCursor.moveToNext();
        }
        phoneCursor.close();
    }
    
    /**
     * Checks for null values, returns empty string if one is found.
     * @param pString String to check for null
     * @return Original string, empty string if original was null
     */
    private String checkForNull(String pString) {
        String res = "";
        if (pString != null) {
            res = pString;
        }
        return res;
    }
    
    /**
     * Add all addresses from the contact to the writer
     * @param pWriter Writer for the vCard
     * @param pId ID of the contact
     */
    private void addAddressToWriter(VcardWriter pWriter, long pId) {

        Uri addressUri = StructuredPostal.CONTENT_URI;
        Cursor addressCursor = mContentResolver.query(addressUri, null, StructuredPostal.CONTACT_ID + " = " + pId, null, null);
        boolean next = addressCursor.moveToFirst();
        while (next) {
            int type = addressCursor.getInt(addressCursor.getColumnIndex(StructuredPostal.TYPE));
            // Null parts become empty strings, so the concatenation below never writes the word
            // null into the ADR value.
            String pobox = checkForNull(addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.POBOX)));
            String street = checkForNull(addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.STREET)));
            String city = checkForNull(addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.CITY)));
            String region = checkForNull(addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.REGION)));
            String postcode = checkForNull(addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.POSTCODE)));
            String country = checkForNull(addressCursor.getString(addressCursor.getColumnIndex(StructuredPostal.COUNTRY)));           
            // ADR holds seven fields separated by semicolons: post office box, extended address,
            // street, locality, region, postal code, country. The empty second field is the
            // extended address, which is not read. Example: street "Main St 1", city "Berlin", all
            // else empty gives ";;Main St 1;Berlin;;;".
            String address = pobox + ";;" + 
                              street + ";" + 
                              city + ";" + 
                              region + ";" + 
                              postcode + ";" + 
                              country;
            pWriter.appendAddress(address, typeForAddress(type));
            next = addressCursor.moveToNext();
        }
        addressCursor.close();

    }

    /**
     * Add all email adresses from the contact to the writer
     * @param pWriter Writer for the vCard
     * @param pId ID of the contact
     */
    private void addEMailToWriter(VcardWriter pWriter, long pId) {
        Uri emailUri = Email.CONTENT_URI;
        Cursor emailCursor = mContentResolver.query(emailUri, null, Email.CONTACT_ID + " = " + pId, null, null);
        boolean next = emailCursor.moveToFirst();
        while (next) {
            // Email.DATA holds the address itself.
            String email = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
            int type = emailCursor.getInt(emailCursor.getColumnIndex(Email.TYPE));
            pWriter.appendEmail(email, typeForEmail(type));
            next = emailCursor.moveToNext();
        }
        emailCursor.close();
    }
    
    @Override
    public String toVcardString() {
        VcardWriter cardWriter = new VcardWriter();

        // Only _ID is requested, so column index 0 is that id.
        Cursor idCursor = mContentResolver.query(mUri, new String[] {BaseColumns._ID}, null, null, null);
        // -1 marks an empty result. Then nothing is added, and the card holds only BEGIN, VERSION
        // and END.
        long id = -1;
        try {
            if (idCursor.moveToFirst()) {
                id = idCursor.getLong(0);
            }
        } finally {
            idCursor.close();
        }
        if (id != -1) {
            // This order sets the line order in the card: name, TEL, ADR, EMAIL.
            addNameToWriter(cardWriter);
            addPhoneToWriter(cardWriter, id);
            addAddressToWriter(cardWriter, id);
            addEMailToWriter(cardWriter, id);
        }
        Logger.v(LOG_TAG, "Contact in Writer: ", cardWriter.toString());
        return cardWriter.toString();
    }
    
}
