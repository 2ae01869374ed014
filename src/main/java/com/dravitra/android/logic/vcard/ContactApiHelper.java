/*
 * Picks between ContactsContract and the older Contacts API once per process, from the running SDK
 * level. It hands out the matching contacts URI and serializer. All callers share the single
 * instance, so the URI and the serializer always belong to the same API.
 */
package com.dravitra.android.logic.vcard;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;

/**
 * The contacts API of this Android version: ContactsContract from SDK 5 on, the old Contacts
 * before.
 */
public class ContactApiHelper {

    /**
     * Decided when the class loads; ECLAIR is SDK 5, so SDK 4 and below use Contacts.People and
     * SDK 5 and above use ContactsContract.
     */
    private static final ContactApiHelper INSTANCE = new ContactApiHelper(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR);

    private final boolean mIsContactsContract;

    private ContactApiHelper(boolean pIsContactsContract) {
        mIsContactsContract = pIsContactsContract;
    }

    public static ContactApiHelper getApiRelatedInstance() {
        return INSTANCE;
    }

    /**
     * Base URI of the contacts
     */
    public Uri getContentUri() {
        return mIsContactsContract ? ContactsContract.Contacts.CONTENT_URI : Contacts.People.CONTENT_URI;
    }

    /**
     * Serializer reading the contact at pUri
     */
    public VcardSerializer getSerializer(ContentResolver pContentResolver, Uri pUri) {
        if (mIsContactsContract) {
            // pUri must be a URI of the same API, such as one under getContentUri.
            return new VcardSerializer2(pContentResolver, pUri);
        }
        return new VcardSerializer15(pContentResolver, pUri);
    }
}
