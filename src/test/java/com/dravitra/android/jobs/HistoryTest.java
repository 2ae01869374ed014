/*
 * Builds a two-item history and checks the history screen. A file entry whose file is deleted
 * afterwards and a URL entry must both be listed, newest first, and content observers must be told
 * of the additions. Clicking the URL opens it in a browser that the test registers. The menu's two
 * items delete one entry and then all of them.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.widget.ListView;

import com.dravitra.android.R;
import com.dravitra.android.logic.content.GenericFileExchangeObject;
import com.dravitra.android.logic.content.UrlExchangeObject;
import com.dravitra.android.logic.history.HistoryProvider;
import com.dravitra.android.ui.controller.HistoryList;
import com.dravitra.android.ui.controller.HistoryObject;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;

public class HistoryTest extends JobTestBase {

    @Test
    public void historyListsNewestFirstOpensAndClears() throws Exception {
        // An array so the anonymous observer can set it.
        boolean[] changed = { false };
        // Registered for descendants too, so inserts on any item URI under the history URI count.
        mApp.getContentResolver().registerContentObserver(HistoryProvider.CONTENT_URI, true, new ContentObserver(null) {
            @Override public void onChange(boolean pSelfChange) { changed[0] = true; }
        });
        File file = new File(mApp.getFilesDir(), "gone.pdf");
        file.createNewFile();
        // The file exists only while the entry is saved; deleting it later shows the entry is kept
        // and listed by name without the file.
        new GenericFileExchangeObject(Uri.fromFile(file), "application/pdf", null, mApp).saveInHistory();
        String url = "http://news.example/a";
        new UrlExchangeObject(url, null, mApp).saveInHistory(1);
        file.delete();
        assertTrue("history observers told of the new items", changed[0]);

        startMain().findViewById(R.id.header_history).performClick();
        Intent intent = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(HistoryList.class.getName(), intent.getComponent().getClassName());
        HistoryList history = Robolectric.buildActivity(HistoryList.class, intent).setup().get();
        ListView list = (ListView) history.findViewById(R.id.dh_listview);
        waitFor("history listed", () -> list.getAdapter().getCount() == 2);
        // The URL was saved last, so as the newest item it is row 0.
        assertEquals(url, ((HistoryObject) list.getAdapter().getItem(0)).getUri());
        assertEquals("gone.pdf", ((HistoryObject) list.getAdapter().getItem(1)).getName());

        // Gives the package manager an activity that handles VIEW on http links, so that clicking
        // the URL row resolves to it.
        ComponentName browser = new ComponentName("org.browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter);
        list.performItemClick(null, 0, 0);
        assertEquals(url, shadowOf(history).getNextStartedActivity().getDataString());

        RoboMenu menu = new RoboMenu(history);
        history.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(1)).click();
        assertEquals(1, history.getHistoryList().size());
        assertEquals(1, list.getAdapter().getCount());
        ((RoboMenuItem) menu.getItem(0)).click();
        assertEquals(0, history.getHistoryList().size());
        assertTrue(history.findViewById(R.id.dh_list_empty).isShown());
    }
}
