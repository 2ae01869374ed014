/*
 * Parses vCard text into property lines with their TYPE words, and answers the display name, first
 * email and first phone. A card built from text has no URI until getUri adds it through
 * ContentValuesBuilder, which reads back this card's fields. A card built from a contact URI gets
 * its text from the API-matching serializer and keeps that URI, so getUri adds nothing. Both
 * constructors parse, so a text that is not a vCard fails at construction with VcardException.
 */
package com.dravitra.android.logic.vcard;

import android.content.Context;
import android.net.Uri;

import com.dravitra.android.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A contact as vCard text. A card read from the address book keeps its contact URI; a card made
 * from text is added to the address book when its URI is first asked for.
 */
public class Vcard {

    private static final String LOG_TAG = Vcard.class.getSimpleName();

    private final Context mContext;
    private final String mText;
    /**
     * Null only for a card made from text, until getUri has added it.
     */
    private Uri mUri;

    /**
     * Lines of the card by property name, e.g. "TEL"
     */
    private final Map<String, List<Field>> mFields = new HashMap<String, List<Field>>();

    /**
     * Value of one line and the upper case words of its TYPE parameters
     */
    static class Field {
        /**
         * Everything after the first colon, so a value containing ':' stays whole.
         */
        final String mValue;
        final List<String> mTypes = new ArrayList<String>();

        Field(String pValue) {
            mValue = pValue;
        }
    }

    public Vcard(String pVcardText, Context pContext) throws VcardException {
        mContext = pContext;
        mText = pVcardText;
        parse();
    }

    public Vcard(Uri pContactUri, Context pContext) throws VcardException {
        mContext = pContext;
        mUri = pContactUri;
        mText = ContactApiHelper.getApiRelatedInstance().getSerializer(pContext.getContentResolver(), pContactUri).toVcardString();
        parse();
    }

    private void parse() throws VcardException {
        // Case-insensitive and matched anywhere in the text; END:VCARD and VERSION are not
        // required.
        if (!mText.toUpperCase(Locale.US).contains("BEGIN:VCARD")) {
            throw new VcardException("not a vCard: " + mText);
        }
        // a line starting with a space or tab continues the previous one
        for (String line : mText.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                // Lines without a colon, such as blank lines, are skipped.
                continue;
            }
            // name and parameters, e.g. "item1.TEL;TYPE=WORK,FAX" or "TEL;CELL"
            String[] params = line.substring(0, colon).split(";");
            // The group prefix before the last dot is cut ("item1.TEL" gives "TEL"), and
            // upper-casing puts "tel" and "TEL" in one list.
            String name = params[0].substring(params[0].lastIndexOf('.') + 1).toUpperCase(Locale.US);
            Field field = new Field(line.substring(colon + 1));
            for (int i = 1; i < params.length; i++) {
                int eq = params[i].indexOf('=');
                // eq < 0 covers bare parameters like "CELL", since substring(eq + 1) is then
                // substring(0), the whole parameter. "TYPE=WORK,FAX" gives [WORK, FAX]. Other
                // named parameters, such as ENCODING=..., are dropped.
                if (eq < 0 || params[i].substring(0, eq).equalsIgnoreCase("TYPE")) {
                    field.mTypes.addAll(Arrays.asList(params[i].substring(eq + 1).toUpperCase(Locale.US).split(",")));
                }
            }
            if (!mFields.containsKey(name)) {
                mFields.put(name, new ArrayList<Field>());
            }
            // Appending keeps card order, so getFirst gives the first such line of the card.
            mFields.get(name).add(field);
        }
    }

    /**
     * All lines of the property, in card order
     */
    List<Field> getFields(String pName) {
        // Returns the stored list itself; the empty list for an absent property cannot be
        // modified.
        return mFields.containsKey(pName) ? mFields.get(pName) : Collections.<Field>emptyList();
    }

    private String getFirst(String pName) {
        List<Field> fields = getFields(pName);
        return fields.isEmpty() ? null : fields.get(0).mValue;
    }

    /**
     * FN, else the name parts of N ("Lee;Ann" gives "Ann Lee"), else null
     */
    public String getDisplayName() {
        String name = getFirst("FN");
        String n = getFirst("N");
        if (name == null && n != null) {
            String[] parts = n.split(";");
            // With N "Lee" alone, there is no parts[1], and (" " + "Lee").trim() gives "Lee".
            name = ((parts.length > 1 ? parts[1] : "") + " " + parts[0]).trim();
        }
        return name;
    }

    public String getEmail() {
        return getFirst("EMAIL");
    }

    public String getPhone() {
        return getFirst("TEL");
    }

    public String toVcardString() {
        return mText;
    }

    /**
     * The contact's URI. A card made from text is added to the address book on the first call.
     */
    public Uri getUri() throws VcardException {
        if (mUri == null) {
            // Adds the contact once per Vcard, and later calls reuse mUri. If ContentValuesBuilder
            // throws, mUri stays null, so the next call tries again.
            mUri = new ContentValuesBuilder(mContext, this).getUri();
            Logger.v(LOG_TAG, "added contact ", mUri);
        }
        return mUri;
    }
}
