/*
 * String helpers for shortening display text and for normalising slashes in paths and file uris.
 */
package com.dravitra.android.util;

public class StringHelper {

    /**
     * Strings longer than pMax are cut to pMax characters, the last three being "...".
     */
    public static String trimWithDots(String pString, int pMax) {
        // E.g. "abcdefgh" with 6 gives "abc..."; cutting needs a pMax of at least 3, or substring
        // throws.
        return pString.length() <= pMax ? pString : pString.substring(0, pMax - 3) + "...";
    }

    /**
     * Leaves exactly pKeep leading slashes.
     */
    public static String trimLeadingSlashes(String pPath, int pKeep) {
        // E.g. "///a" with 2 gives "//a", and with 0 gives "a".
        String path = pPath.replaceFirst("^/+", "");
        for (int i = 0; i < pKeep; i++) {
            path = "/" + path;
        }
        return path;
    }

    public static String chopLeadingSlashes(String pPath) {
        return trimLeadingSlashes(pPath, 1);
    }

    /**
     * Joins the non-null parts to an absolute path with single slashes, e.g. {"sdcard", "/a"}
     * gives "/sdcard/a".
     */
    public static String joinToPath(String[] pParts) {
        String path = "";
        for (String part : pParts) {
            if (part != null) {
                path += "/" + part;
            }
        }
        // Collapses every run of slashes, including ones inside a part, and gives "" when all
        // parts are null.
        return path.replaceAll("/+", "/");
    }

    public static String pathToFileUri(String pPath) {
        return "file://" + chopLeadingSlashes(pPath);
    }
}
