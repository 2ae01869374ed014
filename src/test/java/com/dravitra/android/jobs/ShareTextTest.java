/*
 * Checks that shared text is shown in a ruled field, and that a simulated swing of the phone, read
 * from the accelerometer, throws it to a catching peer. The thrown item must carry a preview image
 * with drawn pixels and be recorded in history. A fake accelerometer is registered before the main
 * screen starts, and native graphics mode makes drawing produce real pixels that can be read back.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.dravitra.android.R;
import com.dravitra.android.logic.history.HistoryProvider;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.ui.view.LinedEditText;
import com.dravitra.api.Linccer;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;

public class ShareTextTest extends JobTestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thrownTextReachesCatchingPeerAndHistory() throws Exception {
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        // Registered with the shadow sensor manager before startMain, and the events below go to
        // listeners on this sensor.
        Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        shadowOf(sensors).addSensor(accelerometer);
        DravitraActivity main = startMain();
        Linccer peer = otherPhone("peer");
        waitFor("the peer", () -> main.getPeersInMyGroup().size() == 1);
        main.onExchangeObjectSelected(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see http://example.com"));
        // the shown text field is ruled down to its full height
        shadowOf(Looper.getMainLooper()).idle();
        LinedEditText field = main.findViewById(R.id.transaction_text);
        int[] rules = { 0 };
        // A canvas that only counts drawLine calls, one for each rule.
        field.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float pX0, float pY0, float pX1, float pY1, Paint pPaint) {
                rules[0]++;
            }
        });
        // Integer division gives one rule per whole line that fits; for example, a 200 px field
        // with 40 px lines expects 5 rules.
        assertEquals(field.getHeight() / field.getLineHeight(), rules[0]);

        FutureTask<JSONObject> caught = new FutureTask<>(() -> peer.receive("1:n"));
        new Thread(caught).start();
        // upright phone swung forward: a throw
        float[] y = { 9.8f, 9.8f, 9.8f, -5, -20, -25, -15, -5, 3, 6 };
        // Ten samples 20 ms apart (20000000 ns): y sits at 9.8 while upright, dips to -25 during
        // the swing, then comes back up to 6.
        for (int i = 0; i < y.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                    .newBuilder(accelerometer, new float[] { 0, y[i], 0 }).setTimestamp(i * 20000000L).build());
        }
        waitFor("the catch", caught::isDone);
        assertEquals("see http://example.com",
                caught.get().getJSONArray("data").getJSONObject(0).getString("content"));
        // the preview thumbnail shows the drawn content, not an empty bitmap
        BufferedImage preview = ImageIO.read(new URL(caught.get().getJSONArray("data").getJSONObject(0)
                .getJSONArray("preview").getJSONObject(0).getString("uri")));
        // Reads a 300 by 200 area with scan width 300; at least one pixel must be non-zero.
        assertTrue(Arrays.stream(preview.getRGB(0, 0, 300, 200, null, 0, 300)).anyMatch(p -> p != 0));
        // The shared text itself is stored as the item URI of the load type 1 row.
        waitFor("the upload entry", () -> mApp.getContentResolver().query(HistoryProvider.CONTENT_URI, null,
                "itemLoadType = 1 AND itemURI = ?", new String[] { "see http://example.com" }, null).moveToFirst());
    }
}
