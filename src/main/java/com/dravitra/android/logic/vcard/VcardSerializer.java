/*
 * Base class for turning one contact into vCard text, which subclasses read through
 * mContentResolver at mUri. The static maps are read forwards by typeFor* when serializing and
 * backwards by ContentValuesBuilder.typeOf when adding contacts, so any entry a subclass adds
 * affects both directions.
 */
package com.dravitra.android.logic.vcard;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the contact at mUri as vCard text. The type maps (contacts API type -> vCard TYPE text)
 * are shared by all subclasses, which fill them in their static blocks.
 */
public abstract class VcardSerializer {

    /**
     * A value may hold several words joined by ';', which typeOf splits and matches as a set.
     */
    protected static final Map<Integer, String> phoneTypeMap = new HashMap<Integer, String>();
    protected static final Map<Integer, String> emailTypeMap = new HashMap<Integer, String>();
    protected static final Map<Integer, String> addressTypeMap = new HashMap<Integer, String>();

    /**
     * TYPE text of a type missing from its map
     */
    private static final String DEFAULT_TYPE = "X-OTHER";

    protected final ContentResolver mContentResolver;
    protected final Uri mUri;

    public VcardSerializer(ContentResolver pContentResolver, Uri pUri) {
        mContentResolver = pContentResolver;
        mUri = pUri;
    }

    public abstract String toVcardString();

    protected String typeForPhone(int pType) {
        // Codes no subclass has mapped come out as DEFAULT_TYPE instead of null.
        return phoneTypeMap.getOrDefault(pType, DEFAULT_TYPE);
    }

    protected String typeForEmail(int pType) {
        return emailTypeMap.getOrDefault(pType, DEFAULT_TYPE);
    }

    protected String typeForAddress(int pType) {
        return addressTypeMap.getOrDefault(pType, DEFAULT_TYPE);
    }
}
