/*
 * True only for a non-null uri whose scheme is exactly "file".
 */
package com.dravitra.android.util;

import android.net.Uri;

public class UriHelper {

    public static boolean isFileUri(Uri pUri) {
        return pUri != null && "file".equals(pUri.getScheme());
    }
}
