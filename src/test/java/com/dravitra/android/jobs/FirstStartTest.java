/*
 * Follows the first start: the main screen hands over to the terms of use, accepting the terms
 * starts the main screen, which shows the first-run help once, and a later start skips the help.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dravitra.android.R;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.ui.controller.FirstRunHelp;
import com.dravitra.android.ui.controller.TermsOfUse;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FirstStartTest extends JobTestBase {

    @Test
    public void firstStartShowsTermsThenMainScreenAndHelpOnce() throws Exception {
        // The terms are not accepted yet, so the main activity starts TermsOfUse and finishes
        // itself.
        DravitraActivity first = Robolectric.buildActivity(DravitraActivity.class).setup().get();
        Intent terms = shadowOf(first).getNextStartedActivity();
        assertEquals(TermsOfUse.class.getName(), terms.getComponent().getClassName());
        assertTrue(first.isFinishing());

        TermsOfUse termsActivity = Robolectric.buildActivity(TermsOfUse.class, terms).setup().get();
        termsActivity.findViewById(R.id.accept).performClick();
        Intent main = shadowOf(termsActivity).getNextStartedActivity();
        assertEquals(DravitraActivity.class.getName(), main.getComponent().getClassName());

        // Kept in mController so that tearDown destroys this instance.
        mController = Robolectric.buildActivity(DravitraActivity.class, main).setup();
        Intent help = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(FirstRunHelp.class.getName(), help.getComponent().getClassName());
        assertTrue(mController.get().findViewById(R.id.receive_slider).isShown());

        // A third start must not open the help again; it may start nothing at all, hence the null
        // check.
        DravitraActivity again = Robolectric.buildActivity(DravitraActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertTrue(next == null || !next.getComponent().getClassName().equals(FirstRunHelp.class.getName()));
    }
}
