package com.dravitra.android.logic.http;

/**
 * Intent extra keys and broadcast action names. Senders and receivers must use the same strings.
 */
public interface HttpProxyConstants {

    public static final String URI_EXTRA = "com.lanteto.y60.http.URI";

    public static final int MAX_IN_MEMORY_SIZE = 10000;

    // the size of the byte array where the resource was saved once
    public static final String SIZE_TAG = "resourceSize";
    // The path where the resource was saved
    public static final String LOCAL_RESOURCE_PATH_TAG = "localResourcePath";
    // the byte array in which the resource was saved
    public static final String BYTE_ARRAY_TAG = "resourceByteArray";

    public static final String RESOURCE_UPDATE_ACTION = "com.lanteto.y60.http.RESOURCE_UPDATE";

    public static final String RESOURCE_NOT_AVAILABLE_ACTION = "com.lanteto.y60.http.RESOURCE_NOT_AVAILABLE";

}
