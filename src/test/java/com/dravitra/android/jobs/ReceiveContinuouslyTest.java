/*
 * Checks that an opened receive slider keeps receiving, so that one peer's two successive throws
 * both land in history. It also checks that the slider's spinner stops turning once the activity
 * is destroyed. The peer throws on a background thread while the test polls the history provider
 * for each text.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.dravitra.android.R;
import com.dravitra.android.logic.content.TextMessageExchangeObject;
import com.dravitra.android.logic.history.HistoryProvider;
import com.dravitra.android.ui.ReceiveSlider;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.api.Linccer;

import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;

public class ReceiveContinuouslyTest extends JobTestBase {

    @Test
    public void openSliderReceivesEveryThrownItem() throws Exception {
        DravitraActivity main = startMain();
        Linccer peer = otherPhone("peer");
        waitFor("the peer", () -> main.getPeersInMyGroup().size() == 1);
        ReceiveSlider slider = main.findViewById(R.id.receive_slider);
        slider.open();
        // Both shares run one after the other on this one thread, so the second starts only after
        // the first has returned.
        new Thread(new FutureTask<>(() -> {
            for (String text : new String[] { "first", "second" }) {
                peer.share("1:n", new JSONObject("{sender: {'client-id': 'peer'}, data: ["
                        + new TextMessageExchangeObject(text, null, mApp).prepareLinccing(null, null) + "]}"));
            }
            return null;
        })).start();

        waitFor("the first item", () -> received("first"));
        // closing ends the receiving once the receive under way, which the second throw meets, is over
        slider.close();
        waitFor("the second item", () -> received("second"));

        // the spinner of a slider left open stops turning once the activity is gone
        slider.open();
        ImageView spinner = main.findViewById(R.id.receive_spinner_wheel);
        mController.pause().stop().destroy();
        mController = null;
        // Runs pending main-thread work, so the destroy has taken effect before the first matrix
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        float[] before = new float[9], after = new float[9];
        spinner.getImageMatrix().getValues(before);
        // Real time passes so that a spinner still turning would change its matrix; the idle
        // afterwards runs whatever came due in that time.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        spinner.getImageMatrix().getValues(after);
        // With zero tolerance, any change in any of the nine matrix values counts as turning.
        assertArrayEquals(before, after, 0f);
    }

    private boolean received(String pText) {
        // A text counts as received when a row of load type 2 has that very text as its item URI.
        return mApp.getContentResolver().query(HistoryProvider.CONTENT_URI, null, "itemLoadType = 2 AND itemURI = ?",
                new String[] { pText }, null).moveToFirst();
    }
}
