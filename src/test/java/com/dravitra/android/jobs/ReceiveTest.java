/*
 * Checks what catching a thrown file does on the receiving phone. An image is downloaded, shown,
 * and stored with identical bytes. An audio file gets exactly one history entry under the system's
 * external audio collection. A helper plays the peer: it prepares the file through the transfer
 * service, wraps the result in a share payload, and throws it on a background thread once the peer
 * is in the group. Each test then sends the catch gesture and polls the history provider.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.dravitra.android.R;
import com.dravitra.android.logic.content.GenericFileExchangeObject;
import com.dravitra.android.logic.history.HistoryProvider;
import com.dravitra.android.logic.transfer.Transfer;
import com.dravitra.android.logic.transfer.TransferStatusListener;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.api.Linccer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;

public class ReceiveTest extends JobTestBase {

    @Test
    public void caughtImageIsDownloadedSavedAndShown() throws Exception {
        DravitraActivity main = startMain();
        File file = new File(mApp.getCacheDir(), "dot.png");
        // A 4 by 4 bitmap compressed to PNG makes a small real image, whose bytes are compared
        // after the round trip.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(file));
        throwToMain(main, file, "image/png");

        main.onMotionGesture(2); // catch
        // The pattern match is false while the view is missing or is not an ImageView, so the wait
        // keeps polling until a drawable is set.
        waitFor("the image shown", () -> main.findViewById(R.id.transaction_image) instanceof ImageView image
                && image.getDrawable() != null);
        Cursor entry = historyEntries("itemTitle", "dot.png");
        assertTrue(entry.moveToFirst());
        // The entry's item URI must give back exactly the bytes of the sent file.
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                mApp.getContentResolver().openInputStream(Uri.parse(entry.getString(0))).readAllBytes());
    }

    @Test
    public void caughtAudioIsSavedInHistoryOnceScanned() throws Exception {
        DravitraActivity main = startMain();
        File file = new File(mApp.getCacheDir(), "birdsong-dawn.mp3");
        // The saved copy only has to match these few bytes; nothing here plays them.
        Files.write(file.toPath(), new byte[] { 73, 68, 51, 4 });
        throwToMain(main, file, "audio/mpeg");

        main.onMotionGesture(2); // catch
        waitFor("the history entry", () -> historyEntries("itemMimeType", "audio/mpeg").getCount() > 0);
        // Waiting a little longer means that a second entry, if one were written, would show in
        // the count below.
        Thread.sleep(500);
        Cursor entry = historyEntries("itemMimeType", "audio/mpeg");
        assertEquals(1, entry.getCount());
        entry.moveToFirst();
        // The entry points into the external audio media collection rather than at a plain file.
        assertTrue(entry.getString(0).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                mApp.getContentResolver().openInputStream(Uri.parse(entry.getString(0))).readAllBytes());
    }

    /** The peer's app puts the file into the file cache and throws its description to the group. */
    private void throwToMain(DravitraActivity pMain, File pFile, String pType) throws Exception {
        Linccer peer = otherPhone("peer");
        // Preparing through the transfer service yields the JSON item for the data array; the
        // listener ignores every transfer event.
        JSONObject data = new GenericFileExchangeObject(Uri.fromFile(pFile), pType, null, mApp)
                .prepareLinccing(mTransferService, new TransferStatusListener() {
                    public void onTransferSuccess(Transfer pTransfer) {}
                    public void onTransferError(Transfer pTransfer, Throwable pError) {}
                    public void onTransferProgress(Transfer pTransfer, double pProgress) {}
                });
        JSONObject payload = new JSONObject("{sender: {'client-id': 'peer'}, data: [" + data + "]}");
        // Waits for the peer before throwing, so main already has it in its group when the throw
        // arrives.
        waitFor("the peer", () -> pMain.getPeersInMyGroup().size() == 1);
        // The share is left pending on its own thread while the caller goes on to send the catch
        // gesture.
        new Thread(new FutureTask<>(() -> peer.share("1:n", payload))).start();
    }

    private Cursor historyEntries(String pColumn, String pValue) {
        // The column name is spliced into the selection, so pColumn must be a real column; only
        // the value is bound. Only itemURI is returned, at index 0.
        return mApp.getContentResolver().query(HistoryProvider.CONTENT_URI, new String[] { "itemURI" },
                "itemLoadType = 2 AND " + pColumn + " = ?", new String[] { pValue }, null);
    }
}
