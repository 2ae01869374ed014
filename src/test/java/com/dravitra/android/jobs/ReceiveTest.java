package com.dravitra.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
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
        Linccer peer = otherPhone("peer");
        File file = new File(mApp.getCacheDir(), "dot.png");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(file));
        // the peer's app puts the image into the file cache and describes it
        JSONObject data = new GenericFileExchangeObject(Uri.fromFile(file), "image/png", null, mApp)
                .prepareLinccing(mTransferService, new TransferStatusListener() {
                    public void onTransferSuccess(Transfer pTransfer) {}
                    public void onTransferError(Transfer pTransfer, Throwable pError) {}
                    public void onTransferProgress(Transfer pTransfer, double pProgress) {}
                });
        JSONObject payload = new JSONObject("{sender: {'client-id': 'peer'}, data: [" + data + "]}");
        waitFor("the peer", () -> main.getPeersInMyGroup().size() == 1);
        new Thread(new FutureTask<>(() -> peer.share("1:n", payload))).start();

        main.onMotionGesture(2); // catch
        waitFor("the image shown", () -> main.findViewById(R.id.transaction_image) instanceof ImageView image
                && image.getDrawable() != null);
        Cursor entry = mApp.getContentResolver().query(HistoryProvider.CONTENT_URI, new String[] { "itemURI" },
                "itemLoadType = 2 AND itemTitle = 'dot.png'", null, null);
        assertTrue(entry.moveToFirst());
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                mApp.getContentResolver().openInputStream(Uri.parse(entry.getString(0))).readAllBytes());
    }
}
