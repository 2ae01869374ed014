/*
 * Checks that Ring wraps at both ends and calls onChange before the current element moves.
 */
package com.dravitra.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RingTest {

    @Test
    public void stepsWrapBothWaysAndReportEachMoveBeforeIt() {
        final StringBuilder log = new StringBuilder();
        Ring<String> ring = new Ring<String>() {
            @Override
            protected void onChange(String pCurrent, String pNext) {
                log.append(getCurrent()).append(pCurrent).append(pNext).append(' ');
            }
        };
        ring.add("a");
        ring.add(null);
        ring.add("c");
        ring.stepBackward();
        assertEquals("c", ring.getCurrent());
        ring.stepForward();
        ring.stepForward();
        assertEquals(null, ring.getCurrent());
        // Each entry is getCurrent, pCurrent, pNext. For example, "aac" shows that stepping back
        // from a reaches c while getCurrent still returns a.
        assertEquals("aac cca aanull ", log.toString());
    }
}
