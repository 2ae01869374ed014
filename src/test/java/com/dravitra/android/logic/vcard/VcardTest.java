/*
 * Checks vCard handling in three ways. Vcard parses raw text, unfolding continuation lines and
 * splitting TEL type parameters. A card written into the stub contacts provider by
 * ContentValuesBuilder is read back as text through Vcard. VcardSerializer2 maps Android type
 * codes it does not know to X-OTHER.
 */
package com.dravitra.android.logic.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.dravitra.stubs.ContactsProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VcardTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void parsesFoldedLinesAndSeveralPhones() throws Exception {
        // A line that starts with whitespace continues the one before it. "FN:Ann" followed by "
        // Lee" gives "Ann Lee", so only one leading space is dropped. "45" followed by " 6" gives
        // "456".
        Vcard card = new Vcard("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\n  Lee\r\nTEL;type=cell:123\r\n"
                + "TEL;TYPE=WORK,FAX:45\r\n 6\r\nTEL;HOME:789\r\nEND:VCARD", mContext);
        assertEquals("Ann Lee", card.getDisplayName());
        assertEquals("123", card.getPhone());
        assertNull(card.getEmail());
        List<Vcard.Field> phones = card.getFields("TEL");
        assertEquals(3, phones.size());
        assertEquals("456", phones.get(1).mValue);
        // A comma-separated TYPE= list and a bare parameter such as HOME both end up as entries of
        // mTypes.
        assertEquals(Arrays.asList("WORK", "FAX"), phones.get(1).mTypes);
        assertEquals(Arrays.asList("HOME"), phones.get(2).mTypes);
    }

    @Test
    public void readsBackAddedContactWithTypeWords() throws Exception {
        // The stub provider is registered before the builder inserts the contact, so the insert
        // and the read-back reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValuesBuilder builder = ContentValuesBuilder.getContentValuesBuilder(mContext, "BEGIN:VCARD\r\n"
                + "N:Lee;Ann\r\nTEL;CELL:123\r\nTEL;TYPE=work;TYPE=fax:456\r\nADR;TYPE=HOME:;;Main St 1;Berlin;;;\r\nEND:VCARD");
        // "N:Lee;Ann" comes back as both FN and N "Ann Lee". The two TYPE parameters, work and
        // fax, come back as one "TYPE=WORK;FAX".
        String text = new Vcard(builder.getUri(), mContext).toVcardString();
        assertTrue(text, text.contains("FN:Ann Lee\r\nN:Ann Lee\r\nTEL;TYPE=CELL:123\r\nTEL;TYPE=WORK;FAX:456\r\n"
                + "ADR;TYPE=HOME:;;Main St 1;Berlin;;;\r\nEND:VCARD"));
    }

    @Test
    public void typeMissingFromItsMapIsXOther() {
        VcardSerializer serializer = new VcardSerializer2(null, null);
        assertEquals("CELL", serializer.typeForPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
        // 99 matches no Android type constant, so it falls through to X-OTHER, the same word
        // Email.TYPE_OTHER maps to.
        assertEquals("X-OTHER", serializer.typeForPhone(99));
        assertEquals("X-OTHER", serializer.typeForEmail(Email.TYPE_OTHER));
        assertEquals("X-OTHER", serializer.typeForAddress(99));
    }
}
