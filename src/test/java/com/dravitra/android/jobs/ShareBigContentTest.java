package com.dravitra.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.api.Linccer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;

public class ShareBigContentTest extends JobTestBase {

    @Test
    public void sweptImageIsUploadedAndFetchedByPeer() throws Exception {
        DravitraActivity main = startMain();
        Linccer peer = otherPhone("peer");
        ContentValues row = new ContentValues();
        row.put(Media.DISPLAY_NAME, "dot.png");
        Uri image = mApp.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (OutputStream out = mApp.getContentResolver().openOutputStream(image)) {
            out.write(png.toByteArray());
        }
        waitFor("the peer", () -> main.getPeersInMyGroup().size() == 1);
        main.onExchangeObjectSelected(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, image));

        FutureTask<JSONObject> caught = new FutureTask<>(() -> peer.receive("1:1"));
        new Thread(caught).start();
        // sweep out: DOWN in the middle, MOVEs to the right edge, UP
        int[] xs = { 170, 200, 260, 315, 315 };
        for (int i = 0; i < xs.length; i++) {
            main.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? 0 : i < 4 ? 2 : 1, xs[i], 200, 0));
        }
        waitFor("the catch", caught::isDone);
        JSONObject data = caught.get().getJSONArray("data").getJSONObject(0);
        assertEquals("image/png", data.getString("type"));
        assertArrayEquals(png.toByteArray(), new URL(data.getString("uri")).openStream().readAllBytes());
        TextView status = main.findViewById(R.id.feedback_text);
        waitFor("success shown", () -> main.getString(R.string.linccer_successful).equals(status.getText().toString()));
    }
}
