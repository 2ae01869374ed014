/*
 * Covers sharing content that goes through the transfer service. A swept-out image is uploaded and
 * fetched by a receiving peer with its bytes intact. A file prepared again after the encryption
 * setting changes is uploaded afresh each time. A share whose transfer service connection was
 * dropped sends nothing. Peers receive on background threads while the test dispatches touches or
 * gestures, then waits on the future or on the history provider.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.logic.content.GenericFileExchangeObject;
import com.dravitra.android.logic.history.HistoryProvider;
import com.dravitra.android.logic.transfer.Transfer;
import com.dravitra.android.logic.transfer.TransferService;
import com.dravitra.android.logic.transfer.TransferStatusListener;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.api.Linccer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

public class ShareBigContentTest extends JobTestBase {

    @Test
    public void sweptImageIsUploadedAndFetchedByPeer() throws Exception {
        DravitraActivity main = startMain();
        Linccer peer = otherPhone("peer");
        ContentValues row = new ContentValues();
        row.put(Media.DISPLAY_NAME, "dot.png");
        // The image goes into the media store, and the share intent carries its content URI rather
        // than a file path.
        Uri image = mApp.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (OutputStream out = mApp.getContentResolver().openOutputStream(image)) {
            out.write(png.toByteArray());
        }
        waitFor("the peer", () -> main.getPeersInMyGroup().size() == 1);
        main.onExchangeObjectSelected(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, image));

        // receive runs off the test thread, because the sweep that answers it is dispatched after
        // this line.
        FutureTask<JSONObject> caught = new FutureTask<>(() -> peer.receive("1:1"));
        new Thread(caught).start();
        // sweep out: DOWN in the middle, MOVEs to the right edge, UP
        int[] xs = { 170, 200, 260, 315, 315 };
        for (int i = 0; i < xs.length; i++) {
            // Action 0 is ACTION_DOWN, 2 is ACTION_MOVE and 1 is ACTION_UP. With five xs, indexes
            // 1 to 3 are moves and index 4 is the up; the literal 4 ties this to the five-entry
            // array.
            main.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? 0 : i < 4 ? 2 : 1, xs[i], 200, 0));
        }
        waitFor("the catch", caught::isDone);
        JSONObject data = caught.get().getJSONArray("data").getJSONObject(0);
        assertEquals("image/png", data.getString("type"));
        // The uri in the caught item must serve exactly the PNG bytes written to the media store.
        assertArrayEquals(png.toByteArray(), new URL(data.getString("uri")).openStream().readAllBytes());
        TextView status = main.findViewById(R.id.feedback_text);
        waitFor("success shown", () -> main.getString(R.string.linccer_successful).equals(status.getText().toString()));
        // The share is also recorded as a history row of load type 1.
        waitFor("the upload entry", () -> mApp.getContentResolver().query(HistoryProvider.CONTENT_URI, null,
                "itemLoadType = 1", null, null).moveToFirst());
    }

    @Test
    public void sharedAgainAfterTheEncryptionSettingChangedIsUploadedAnew() throws Exception {
        File file = new File(mApp.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "tide table".getBytes("UTF-8"));
        GenericFileExchangeObject notes = new GenericFileExchangeObject(Uri.fromFile(file), "text/plain", null, mApp);
        // The wait below reads this counter on the test thread while the listener increments it,
        // so an AtomicInteger keeps the count visible across threads.
        AtomicInteger uploaded = new AtomicInteger();
        TransferStatusListener listener = new TransferStatusListener() {
            public void onTransferSuccess(Transfer pTransfer) { uploaded.incrementAndGet(); }
            public void onTransferError(Transfer pTransfer, Throwable pError) {}
            public void onTransferProgress(Transfer pTransfer, double pProgress) {}
        };
        // The first preparation, with encryption off, gives the plain upload's uri.
        String plainUri = notes.prepareLinccing(mTransferService, listener).getString("uri");
        // The order off, on, off checks that a change in either direction yields a new upload with
        // a new uri.
        setEncryption(true);
        JSONObject encrypted = notes.prepareLinccing(mTransferService, listener);
        assertNotEquals(plainUri, encrypted.getString("uri"));
        setEncryption(false);
        JSONObject plain = notes.prepareLinccing(mTransferService, listener);
        assertNotEquals(encrypted.getString("uri"), plain.getString("uri"));
        // With encryption back off, the item carries no encryption field.
        assertFalse(plain.has("encryption"));
        // Three successes mean one upload per preparation, so none reused an earlier one.
        waitFor("the uploads", () -> uploaded.get() == 3);
        // The last plain upload serves the original bytes unchanged.
        assertArrayEquals(Files.readAllBytes(file.toPath()), new URL(plain.getString("uri")).openStream().readAllBytes());
    }

    @Test
    public void shareWhoseUploadCantBePreparedSendsNothing() throws Exception {
        DravitraActivity main = startMain();
        Linccer peer = otherPhone("peer");
        // A row with no values gets three bytes; the share is chosen before the service connection
        // goes away.
        Uri image = mApp.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = mApp.getContentResolver().openOutputStream(image)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        waitFor("the peer", () -> main.getPeersInMyGroup().size() == 1);
        main.onExchangeObjectSelected(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, image));
        // the system drops the transfer service, so the upload can't be prepared
        for (ServiceConnection connection : shadowOf(mApp).getBoundServiceConnections()) {
            // Every bound connection is told that the transfer service has disconnected.
            connection.onServiceDisconnected(new ComponentName(mApp, TransferService.class));
        }
        // Started before the gesture so any share would meet it; a null result means it ended with
        // nothing shared.
        FutureTask<JSONObject> caught = new FutureTask<>(() -> peer.receive("1:n"));
        new Thread(caught).start();
        main.onMotionGesture(0);
        waitFor("the catch", caught::isDone);
        assertNull("nobody shared", caught.get());
    }

    private void setEncryption(boolean pOn) {
        // commit writes synchronously, so the next prepareLinccing call already sees the new
        // value.
        mApp.getSharedPreferences("com.lanteto.dravitra_preferences", 0).edit().putBoolean("use_encryption", pOn).commit();
    }
}
