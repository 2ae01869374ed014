/*
 * Walks three small screens in turn. It opens the about page from the settings list and closes it.
 * It shows a received plain-text item, picked from the history list, in the text viewer. It opens
 * the suggestion screen from the chooser's last entry and checks that Yes opens the market address
 * and No just closes.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.logic.content.CommonContentRegistry;
import com.dravitra.android.ui.controller.AboutDravitra;
import com.dravitra.android.ui.controller.HistoryList;
import com.dravitra.android.ui.controller.SettingsActivity;
import com.dravitra.android.ui.controller.SuggestionManager;
import com.dravitra.android.ui.controller.TextMessageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

public class AboutTextViewerSuggestionTest extends JobTestBase {

    @Test
    public void aboutTextViewerAndFileManagerSuggestionShowTheirContent() throws Exception {
        PreferenceScreen settings = Robolectric.buildActivity(SettingsActivity.class).setup().get().getPreferenceScreen();
        // The about entry is the last preference on the settings screen, and it carries the intent
        // that opens AboutDravitra.
        Intent aboutIntent = settings.getPreference(settings.getPreferenceCount() - 1).getIntent();
        AboutDravitra about = Robolectric.buildActivity(AboutDravitra.class, aboutIntent).setup().get();
        assertTrue(ShadowView.innerText(about.getWindow().getDecorView()).contains(about.getString(R.string.about)));
        about.findViewById(R.id.close_about).performClick();
        assertTrue(about.isFinishing());

        // Stores a received plain-text item as if it had come in from another phone, so that it
        // appears in the history.
        new CommonContentRegistry(mApp).createFromReceivedContent(
                new JSONObject().put("type", "text/plain").put("content", "See you at 8"), null);
        HistoryList history = Robolectric.buildActivity(HistoryList.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.dh_listview);
        // The list adapter fills asynchronously, so the test idles until the single received item
        // shows up.
        waitFor("received text listed", () -> list.getAdapter().getCount() == 1);
        // Clicking row 0 must start TextMessageActivity with that item, and the viewer is then
        // built from the captured intent.
        list.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(history).getNextStartedActivity();
        assertEquals(TextMessageActivity.class.getName(), viewer.getComponent().getClassName());
        TextMessageActivity text = Robolectric.buildActivity(TextMessageActivity.class, viewer).setup().get();
        assertEquals("See you at 8", ((TextView) text.findViewById(R.id.message)).getText().toString());

        startMain().findViewById(R.id.header_choose).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's last row is the "Other files" entry (see ChooseContentTest), which starts
        // the suggestion screen for a result rather than a picker.
        shadowOf(chooser).clickOnItem(chooser.getListView().getCount() - 1);
        Intent suggestion = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        assertEquals(SuggestionManager.class.getName(), suggestion.getComponent().getClassName());
        SuggestionManager yes = Robolectric.buildActivity(SuggestionManager.class, suggestion).setup().get();
        assertEquals(yes.getString(R.string.suggestion_message),
                ((TextView) yes.findViewById(R.id.sugggestion_text)).getText().toString());
        yes.findViewById(R.id.suggestion_yes).performClick();
        // Yes starts an activity on the file manager's market address and finishes the suggestion
        // screen.
        assertEquals(SuggestionManager.OI_FILEMANAGER_MARKET_URI, shadowOf(yes).getNextStartedActivity().getDataString());
        assertTrue(yes.isFinishing());
        // A fresh instance is built from the same intent because the first one has already
        // finished through Yes.
        SuggestionManager no = Robolectric.buildActivity(SuggestionManager.class, suggestion).setup().get();
        no.findViewById(R.id.suggestion_no).performClick();
        assertTrue(no.isFinishing());
    }
}
