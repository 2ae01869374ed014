/*
 * Checks that the app's environment reaches the server while the main screen runs, and that it is
 * withdrawn on quit. With a name, a channel and encryption set, the app must appear in the group
 * seen by a second phone on the same channel, carrying its public key id, and it must vanish after
 * the activity is destroyed.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;

import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.api.Linccer;
import com.dravitra.data.CryptoHelper;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EnvironmentUpdatesTest extends JobTestBase {

    @Test
    public void environmentReachesServerWhileRunningAndLeavesOnQuit() throws Exception {
        mApp.getSharedPreferences("com.lanteto.dravitra_preferences", 0).edit().putString("client_name", "Ann")
                .putString("channel", "party").putBoolean("use_encryption", true).commit();
        DravitraActivity main = startMain();
        Linccer bob = otherPhone("Bob");
        bob.onChannelChanged("party");
        waitFor("Ann in Bob's group", () -> ann(bob) != null);
        // The expected id is the first 16 hex characters, that is 8 bytes, of SHA-256 over the
        // decoded public key.
        String pubkeyId = CryptoHelper.toHex(CryptoHelper.sha256(
                Base64.getDecoder().decode(main.getPublicKeyString()))).substring(0, 16);
        assertEquals(pubkeyId, ann(bob).getString("pubkey_id"));

        // Destroying the activity must take Ann out of the group; clearing mController keeps
        // tearDown from destroying it a second time.
        mController.pause().stop().destroy();
        mController = null;
        waitFor("Ann gone from Bob's group", () -> ann(bob) == null);
    }

    /** Ann's entry in Bob's group, null when she is not in it. */
    private static JSONObject ann(Linccer pBob) {
        try {
            // Queries Bob's view of the group on each call, so that waitFor sees changes as they
            // happen.
            JSONArray group = pBob.peek(null).getJSONArray("group");
            for (int i = 0; i < group.length(); i++) {
                if ("Ann".equals(group.getJSONObject(i).optString("name"))) {
                    return group.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // Wrapped unchecked so that the method can be used inside the BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
    }
}
