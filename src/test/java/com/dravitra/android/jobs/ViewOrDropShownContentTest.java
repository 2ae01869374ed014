/*
 * Drives the main activity through one shown item. A plain text message opens in
 * TextMessageActivity, with its text as the "message" extra. A URL-like text starts no activity
 * and shows a toast instead. Closing the item brings the screen back to receive mode, and settings
 * then starts without an exchange object.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dravitra.android.Keywords;
import com.dravitra.android.R;
import com.dravitra.android.logic.content.TextMessageExchangeObject;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.ui.controller.TextMessageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ViewOrDropShownContentTest extends JobTestBase {

    @Test
    public void viewOrDropShownContent() throws Exception {
        DravitraActivity main = startMain();
        main.onExchangeObjectSelected(new TextMessageExchangeObject("Lunch?", null, main));
        main.findViewById(R.id.view_transaction_content).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(TextMessageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Lunch?", viewer.getStringExtra("message"));

        // Selecting a second item replaces the first. Robolectric's package manager resolves no
        // viewer for this URL, so nothing is started and the toast text is checked instead.
        main.onExchangeObjectSelected(new TextMessageExchangeObject("http://lunch.example", null, main));
        main.findViewById(R.id.view_transaction_content).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Could not find a suiteable application", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.close_transaction_content).performClick();
        // The layout change is awaited rather than assumed, so the menu click below sees the
        // closed state.
        waitFor("receive mode", () -> main.findViewById(R.id.transaction_layout).getVisibility() == View.INVISIBLE);
        shadowOf(main).clickMenuItem(R.string.itm_settings);
        // With true as the default, this passes only if the extra is present and set to false.
        assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra(Keywords.Extra.HAS_EXCHANGE_OBJECT, true));
    }
}
