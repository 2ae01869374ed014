/*
 * Returns an object's hashCode, or 0 for null.
 */
package com.dravitra.android.util;

public class ObjectHelper {

    public static int safeHash(final Object pObject) {
        return pObject == null ? 0 : pObject.hashCode();
    }
    
}
