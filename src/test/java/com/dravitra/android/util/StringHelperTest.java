/*
 * Pins down StringHelper's cutting and joining rules by example.
 */
package com.dravitra.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringHelperTest {

    @Test
    public void cutsAndJoins() {
        assertEquals("abcdef", StringHelper.trimWithDots("abcdef", 6));
        // Text over the limit is cut so that it fits together with "...": 7 characters at a limit
        // of 6 keep 3.
        assertEquals("abc...", StringHelper.trimWithDots("abcdefg", 6));
        assertEquals("sd/a", StringHelper.trimLeadingSlashes("///sd/a", 0));
        // The second argument is how many leading slashes remain: 0 strips all of them, and 2 pads
        // "sd" to "//sd".
        assertEquals("//sd", StringHelper.trimLeadingSlashes("sd", 2));
        assertEquals("/sd/a", StringHelper.chopLeadingSlashes("//sd/a"));
        // Null parts are skipped and each part's own slashes collapse into single separators.
        assertEquals("/sd/a/b", StringHelper.joinToPath(new String[] { "sd", null, "/a/", "b" }));
        assertEquals("/sd/a", StringHelper.joinToPath(new String[] { "", "/sd/a" }));
        assertEquals("file:///sd/a", StringHelper.pathToFileUri("//sd/a"));
    }
}
