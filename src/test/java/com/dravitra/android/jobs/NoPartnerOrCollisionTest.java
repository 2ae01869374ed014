/*
 * Drives the main screen through three sweeps while two peers are in the group, and checks the
 * feedback text after each one. The first is a sweep out with no receiver, the second a sweep in
 * with no sharer, and the third a sweep in while both peers share at once. Each check waits for
 * its message before the next sweep starts, so the steps run strictly in this order.
 */
package com.dravitra.android.jobs;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.api.Linccer;

import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;

public class NoPartnerOrCollisionTest extends JobTestBase {

    /**
     * Set at the start of the test; both helpers read it, so they work only after startMain has
     * run.
     */
    private DravitraActivity mMain;

    @Test
    public void nobodyOrTwoAtOnceAreToldAndReceiveModeComesBack() throws Exception {
        mMain = startMain();
        Linccer[] peers = { otherPhone("one"), otherPhone("two") };
        waitFor("the peers", () -> mMain.getPeersInMyGroup().size() == 2);
        mMain.onExchangeObjectSelected(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello"));

        // out, while nobody receives; TouchInterpreter, a singleton, takes no drag starting at the x where
        // the last sweep out started, so this starts elsewhere than ShareBigContentTest's
        sweep(150, 200, 260, 315, 315);
        waitForMessage(R.string.no_one_received);
        sweep(5, 100, 200, 200); // in, which only receive mode takes, while nobody shares
        waitForMessage(R.string.no_one_shared);
        for (Linccer peer : peers) {
            JSONObject payload = new JSONObject("{data: [{type: 'text/plain', content: 'x'}]}");
            // Each share runs on a thread of its own, since the test thread must go on to dispatch
            // the sweep that meets both shares.
            new Thread(new FutureTask<>(() -> peer.share("1:1", payload))).start();
        }
        sweep(5, 100, 200, 200);
        waitForMessage(R.string.collision);
    }

    private void sweep(int... pXs) {
        for (int i = 0; i < pXs.length; i++) {
            // The first x gives ACTION_DOWN (0), the last ACTION_UP (1) and the rest ACTION_MOVE
            // (2), all at y 200. For example, 5, 100, 200, 200 gives DOWN at 5, MOVEs at 100 and
            // 200, and UP at 200.
            mMain.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? 0 : i < pXs.length - 1 ? 2 : 1, pXs[i], 200, 0));
        }
    }

    private void waitForMessage(int pMessage) throws InterruptedException {
        TextView status = mMain.findViewById(R.id.feedback_text);
        // Re-reads the view on every poll and compares it with the resolved string, which also
        // serves as the wait's label.
        waitFor(mMain.getString(pMessage), () -> mMain.getString(pMessage).equals(status.getText().toString()));
    }
}
