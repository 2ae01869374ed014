/*
 * Checks the group display on two screens. Peers joining show up both as a count in the main
 * screen's header and as entries in the peer selector. A peer's announced public key is kept
 * together with its name, ticking a peer makes it the only selected id, and a peer that leaves
 * drops out of the list. Encryption is switched on in shared preferences before the main screen
 * starts, and the selector is built from the intent that the header click launched.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.logic.crypto.PubkeyStore;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.ui.controller.PeerSelectorActivity;
import com.dravitra.api.Linccer;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PeerGroupTest extends JobTestBase {

    @Test
    public void peerGroupShownKeptListedAndChosen() throws Exception {
        // Written before startMain so the screen starts with encryption on; commit writes
        // synchronously, so the value is already stored when the screen reads it.
        mApp.getSharedPreferences("com.lanteto.dravitra_preferences", 0).edit()
                .putBoolean("use_encryption", true).commit();
        DravitraActivity main = startMain();
        main.findViewById(R.id.header_group).performClick();
        PeerSelectorActivity selector = Robolectric.buildActivity(PeerSelectorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        mController.pause(); // the selector covers the main screen

        PublicKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        Linccer bob = otherPhone("Bob");
        // Bob announces his RSA key as Base64 text, and the store is later expected to hold the
        // raw encoded bytes.
        bob.onPublicKeyChanged(Base64.getEncoder().encodeToString(key.getEncoded()));
        Linccer carol = otherPhone("Carol");
        TextView size = main.findViewById(R.id.header_group_size);
        // Both views are polled, because the header count and the selector's first group are
        // separate displays; the value 2 means both Bob and Carol have arrived.
        waitFor("both peers shown and listed", () -> "2".equals(size.getText().toString())
                && ((PreferenceGroup) selector.getPreferenceScreen().getPreference(0)).getPreferenceCount() == 2);

        String bobId = bob.getClientConfig().getClientId().toString();
        PubkeyStore.Record kept = PubkeyStore.getRecordByClientID(main, bobId);
        assertEquals("Bob", kept.clientName);
        assertArrayEquals(key.getEncoded(), kept.pubKey);

        ((CheckBoxPreference) selector.findPreference("cid:" + bobId)).setChecked(true);
        // Checking the preference keyed "cid:" plus the client id is what selects the peer, so
        // exactly that one id comes back.
        assertArrayEquals(new String[] { bobId }, main.getSelectedPeerIDs());

        carol.disconnect();
        waitFor("the leave listed", () -> ((PreferenceGroup) selector.getPreferenceScreen().getPreference(0))
                .getPreferenceCount() == 1);
        // Undoes the pause above, so the main screen ends the test resumed.
        mController.resume();
    }
}
