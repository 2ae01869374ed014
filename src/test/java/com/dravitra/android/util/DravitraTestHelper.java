/*
 * Test support with two parts. The first asserts that an ExchangeObject's content type, optional
 * filename, stream length and bytes match expected data. The second creates dummy contacts from a
 * minimal vCard through ContentValuesBuilder, choosing a subclass by SDK level. TestContact and
 * its subclasses are inner classes, so they are created through createDummyContact on a
 * DravitraTestHelper instance. delete removes a contact through its content URI and asserts that
 * nothing remains.
 */
package com.dravitra.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.logic.vcard.ContentValuesBuilder;
import com.dravitra.android.logic.vcard.VcardException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import junit.framework.Assert;

public class DravitraTestHelper {
    
    private static final String LOG_TAG = DravitraTestHelper.class.getSimpleName();
    
    public static void assertExchangeObjectDataEquals(byte[] originalData, String contentType, ExchangeObject objectToTest) throws Exception {
        // Checks run in this order: content type, then length, then bytes. A length mismatch
        // therefore fails before any stream is read.
        Assert.assertEquals("content type", contentType, objectToTest.getContentType());
        Assert.assertEquals("stream length", originalData.length, objectToTest.getNewStreamLength());
        InputStream inStream = objectToTest.openNewInputStream();
        TestHelper.assertInputStreamEquals("data should be the same", new ByteArrayInputStream(originalData), inStream);
    }

    public static void assertExchangeObjectDataEquals(byte[] originalData, String contentType, String filename, ExchangeObject objectToTest) throws Exception {
        // Same as the overload above, with the filename checked after the content type.
        Assert.assertEquals("content type", contentType, objectToTest.getContentType());
        Assert.assertEquals("filename", filename, objectToTest.getFilename());
        Assert.assertEquals("stream length", originalData.length, objectToTest.getNewStreamLength());
        InputStream inStream = objectToTest.openNewInputStream();
        TestHelper.assertInputStreamEquals("data should be the same", new ByteArrayInputStream(originalData), inStream);
    }
    
    /**
     * Base class for test contact adapter
     */
    public abstract class TestContact {
        
        public static final String VCARDHEADER = "BEGIN:VCARD\r\nVERSION:3.0\r\n";
        public static final String VCARDFOOTER = "END:VCARD";

        /**
         * These fields are public so tests can read the context, URI and names directly.
         */
        public Context mContext;
        public String stringRepresentation;
        public String displayName;
        public Uri mContentUri;
        protected String mContactName;
        protected ContentValues mContentValues;
        
        protected TestContact(Context context, String contactName ) {
            mContext = context;
            mContentValues = new ContentValues();
            mContactName = contactName;
            displayName = mContactName;
            // For the name "Test" this produces the header, "FN:Test" and "N:Test" lines separated
            // by CRLF, then END:VCARD with no trailing line break.
            stringRepresentation = VCARDHEADER + "FN:" + mContactName + "\r\n" +
                    "N:" + mContactName + "\r\n" + VCARDFOOTER;
        }

        /**
         * Needs mContentUri to have been set by a subclass constructor. The first query only logs
         * the row count. The second query must find no rows, or the assertion fails.
         */
        public void delete() {
            Logger.v(LOG_TAG, "deleting content: " + mContentUri);
            Cursor before = mContext.getContentResolver().query(mContentUri, null, null, null, null);
            Logger.v(LOG_TAG, "before deletion there are " + before.getCount() + " rows" );
            before.close();
            int res = mContext.getContentResolver().delete(mContentUri, null, null);
            Logger.v(LOG_TAG, "deleted " + res + " rows");
            Cursor cursor = mContext.getContentResolver().query(mContentUri, null, null, null, null);
            try {
                Logger.v(LOG_TAG, "after deletion there are " + cursor.getCount() + " rows");
                Assert.assertFalse(cursor.moveToFirst());
            } finally {
                cursor.close();
            }
        }
        
        public abstract String getIndexNameForDisplayName();

    }


    /**
     * Build.VERSION.SDK is a string and is parsed here. An SDK of 4 selects TestContact15, which
     * uses the old Contacts column; 5 or higher selects TestContact2.
     */
    public TestContact createDummyContact(Context context, String contactName ) throws VcardException {
        if (Integer.parseInt(Build.VERSION.SDK) < 5) {
            return new TestContact15( context, contactName );
        } else {
            return new TestContact2( context, contactName );
        }
    }

    public class TestContact2 extends TestContact {
        /**
         * mContentUri comes from the builder's getUri, and delete later removes rows through that
         * URI.
         */
        protected TestContact2(Context context, String contactName ) throws VcardException {
            super(context, contactName);

            ContentValuesBuilder contentValuesBuilder = ContentValuesBuilder.getContentValuesBuilder(mContext, stringRepresentation);
            mContentUri = contentValuesBuilder.getUri();
        }

        @Override
        public String getIndexNameForDisplayName() {
            // The display-name column of ContactsContract, used on SDK 5 and higher.
            return ContactsContract.Contacts.DISPLAY_NAME;
        }

    }

    public class TestContact15 extends TestContact {

        /**
         * Built the same way as TestContact2; only the display-name column differs.
         */
        protected TestContact15(Context context, String contactName ) throws VcardException {
            super(context, contactName);

            ContentValuesBuilder contentValuesBuilder = ContentValuesBuilder.getContentValuesBuilder(mContext, stringRepresentation);
            mContentUri = contentValuesBuilder.getUri();
        }

        @Override
        public String getIndexNameForDisplayName() {
            return android.provider.Contacts.PeopleColumns.DISPLAY_NAME;
        }
    }



}
