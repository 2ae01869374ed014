/*
 * Fills the public-key store with three records through its content provider, then checks the key
 * store screen. It must list all three, delete only the checked key after the confirm dialog's
 * Yes, and delete every key after Yes on the other button.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.view.ViewGroup;

import com.dravitra.android.logic.crypto.PubkeyStore;
import com.dravitra.android.logic.crypto.PubkeyStoreProvider;
import com.dravitra.android.ui.controller.PubkeyStoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class KeyStoreTest extends JobTestBase {

    @Test
    public void storedKeysListedAndCheckedOrAllDeletedAfterYes() {
        // Each peer's name doubles as its client id, and its key hash is "hash-" plus the name.
        for (String peer : new String[] { "ann", "ben", "cid" }) {
            ContentValues record = new ContentValues();
            record.put(PubkeyStore.CLIENT_ID, peer);
            record.put(PubkeyStore.CLIENT_NAME, peer);
            record.put(PubkeyStore.PUB_KEY_HASH, "hash-" + peer);
            record.put(PubkeyStore.PUB_KEY, peer.getBytes());
            // Each record is inserted under its own client-id URI below the provider's content
            // URI.
            mApp.getContentResolver().insert(Uri.parse(PubkeyStoreProvider.CONTENT_URI + "/clientID/" + peer), record);
        }
        PubkeyStoreActivity store = Robolectric.buildActivity(PubkeyStoreActivity.class).setup().get();
        // The keys are listed as preferences in the first group of the screen.
        assertEquals(3, listed(store));

        ((CheckBoxPreference) store.findPreference("kha:hash-ben")).setChecked(true);
        deleteAfterYes(store, 0);
        assertEquals(2, listed(store));
        assertEquals(false, PubkeyStore.hasOneRecord(mApp, "ben"));

        deleteAfterYes(store, 1);
        assertEquals(0, listed(store));
        assertEquals(0, PubkeyStore.getAllRecords(mApp).size());
    }

    private static int listed(PubkeyStoreActivity pStore) {
        return ((PreferenceGroup) pStore.getPreferenceScreen().getPreference(0)).getPreferenceCount();
    }

    /** Clicks the delete button (0 checked, 1 all), then Yes. */
    private static void deleteAfterYes(PubkeyStoreActivity pStore, int pButton) {
        // The button row is the second child of the layout's root, with the delete buttons in the
        // order given by pButton.
        ViewGroup root = (ViewGroup) ((ViewGroup) pStore.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(pButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion and the refreshed list run on the main looper, so it is idled before the
        // test counts.
        ShadowLooper.idleMainLooper();
    }
}
