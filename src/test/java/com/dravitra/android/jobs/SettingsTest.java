/*
 * Opens settings from the main screen's menu, types a name and a channel into the first two
 * preferences, and checks that the main screen reads them back. It then flips the third row,
 * encryption, whose question dialog decides the outcome. Cancelling the question leaves encryption
 * off. Confirming it keeps encryption on, and once the settings result is handed to the main
 * screen, the shown content is dropped and the content layout goes invisible.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ListView;

import com.dravitra.android.R;
import com.dravitra.android.logic.content.UrlExchangeObject;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.ui.controller.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends JobTestBase {

    @Test
    public void settingsSavedAndEncryptionToggleDiscardsContentAfterYes() throws Exception {
        DravitraActivity main = startMain();
        View content = main.findViewById(R.id.transaction_layout);
        // Content is put on screen first, so the later encryption switch has something to discard.
        main.onExchangeObjectSelected(new UrlExchangeObject("http://news.example/", null, main));
        waitFor("content shown", () -> content.getVisibility() == View.VISIBLE);

        shadowOf(main).clickMenuItem(R.string.itm_settings);
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = settings.getListView();
        String[] typed = { "Anna", "blue" };
        for (int i = 0; i < typed.length; i++) {
            // Clicking row i opens the edit dialog of preference i; its text is filled in and ok
            // confirms it.
            list.performItemClick(null, i, 0);
            ((EditTextPreference) settings.getPreferenceScreen().getPreference(i)).getEditText().setText(typed[i]);
            ok();
        }
        assertEquals("Anna", main.getName());
        assertEquals("blue", main.getChannel());

        // Back on the question keeps encryption off
        list.performItemClick(null, 2, 0);
        // Cancel acts like Back, and the idle lets the dialog's handlers run before the setting is
        // read.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.useEncryption());
        list.performItemClick(null, 2, 0);
        // The setting reads as on straight after the click, yet no result is set until the
        // question is answered.
        assertTrue(main.useEncryption());
        ShadowActivity shadowSettings = shadowOf(settings);
        assertNull(shadowSettings.getResultIntent());
        ok();
        // The content stays until the main screen receives the settings result.
        assertEquals(View.VISIBLE, content.getVisibility());
        // The two activities are built separately, so the settings result is delivered to main by
        // hand.
        shadowOf(main).receiveResult(intent, shadowSettings.getResultCode(), shadowSettings.getResultIntent());
        waitFor("receive mode", () -> content.getVisibility() == View.INVISIBLE);
    }

    /**
     * Presses the positive button of the newest dialog, then runs the main looper so its handlers
     * finish before the caller checks anything.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
