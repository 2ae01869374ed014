package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dravitra.android.logic.history.HistoryProvider;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.api.Linccer;

import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;

public class ShareTextTest extends JobTestBase {

    @Test
    public void thrownTextReachesCatchingPeerAndHistory() throws Exception {
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        shadowOf(sensors).addSensor(accelerometer);
        DravitraActivity main = startMain();
        Linccer peer = otherPhone("peer");
        waitFor("the peer", () -> main.getPeersInMyGroup().size() == 1);
        main.onExchangeObjectSelected(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see http://example.com"));

        FutureTask<JSONObject> caught = new FutureTask<>(() -> peer.receive("1:n"));
        new Thread(caught).start();
        // upright phone swung forward: a throw
        float[] y = { 9.8f, 9.8f, 9.8f, -5, -20, -25, -15, -5, 3, 6 };
        for (int i = 0; i < y.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                    .newBuilder(accelerometer, new float[] { 0, y[i], 0 }).setTimestamp(i * 20000000L).build());
        }
        waitFor("the catch", caught::isDone);
        assertEquals("see http://example.com",
                caught.get().getJSONArray("data").getJSONObject(0).getString("content"));
        waitFor("the upload entry", () -> mApp.getContentResolver().query(HistoryProvider.CONTENT_URI, null,
                "itemLoadType = 1 AND itemURI = ?", new String[] { "see http://example.com" }, null).moveToFirst());
    }
}
