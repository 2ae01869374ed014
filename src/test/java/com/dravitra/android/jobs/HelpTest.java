/*
 * Steps through the help pages with the arrow views and checks the gesture demo. The catch page's
 * video switcher must end cleanly when the user moves on. A simulated throw must do nothing on the
 * sweep page and show the success dialog on the throw page, again after that dialog is cancelled.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.ui.controller.DravitraHelpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensorManager;

public class HelpTest extends JobTestBase {

    /**
     * The one accelerometer that the help activity listens to; throwPhone sends its events.
     */
    private final Sensor mSensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
    /**
     * Event timestamp in nanoseconds, kept across calls so that samples keep rising from throw to
     * throw.
     */
    private long mTime;

    @Test
    public void helpPagesStepWithArrowsAndThePagesGestureShowsSuccess() throws Exception {
        DravitraActivity main = startMain();
        shadowOf(main).clickMenuItem(R.string.itm_help);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DravitraHelpActivity.class.getName(), intent.getComponent().getClassName());
        ShadowSensorManager sensors = shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE));
        // Added before the help activity is built, so that it finds an accelerometer to register
        // with.
        sensors.addSensor(mSensor);
        DravitraHelpActivity help = Robolectric.buildActivity(DravitraHelpActivity.class, intent).setup().get();
        TextView header = (TextView) help.findViewById(R.id.help_header);

        View left = help.findViewById(R.id.help_left_arrow), right = help.findViewById(R.id.help_right_arrow);
        // The switcher threads alive before the catch page opens, compared afterwards to show that
        // its thread has ended.
        long switchers = switchers();
        left.performClick();
        assertEquals(help.getString(R.string.catch_header), header.getText().toString());
        // after 3 s the switcher queues the video; the overview stops it and drops that update
        Thread.sleep(4000);
        right.performClick();
        // Running the queued main-thread work lets the dropped video update and the page change
        // take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, help.findViewById(R.id.help_video).getVisibility());
        assertEquals(switchers, switchers());
        right.performClick();
        assertEquals(help.getString(R.string.sweep_header), header.getText().toString());
        // On the sweep page a throw gesture must not open the feedback dialog.
        throwPhone(sensors);
        assertNull(ShadowDialog.getLatestDialog());

        right.performClick();
        assertEquals(help.getString(R.string.throw_header), header.getText().toString());
        throwPhone(sensors);
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        assertEquals(help.getString(R.string.success),
                ((TextView) success.findViewById(R.id.feedback_text)).getText().toString());
        // closed with Back, the next gesture shows it again
        success.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // After cancel, the same dialog object must show again on the next throw, not stay
        // dismissed.
        throwPhone(sensors);
        assertTrue(success.isShowing());
    }

    /**
     * Counts live threads whose class is named IconVideoSwitcher.
     */
    private static long switchers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("IconVideoSwitcher")).count();
    }

    // upright phone swung forward, one sample each 20 ms (see MotionInterpreterTest)
    private void throwPhone(ShadowSensorManager pSensors) {
        // 9.8 is gravity on the y axis for three resting samples, then a hard swing to -25 and a
        // rebound to 6; 10 samples at 20 ms span 200 ms.
        float[] y = { 9.8f, 9.8f, 9.8f, -5, -20, -25, -15, -5, 3, 6 };
        for (int i = 0; i < y.length; i++) {
            // 20,000,000 ns is 20 ms.
            pSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mSensor, new float[] { 0, y[i], 0 })
                    .setTimestamp(mTime += 20000000L).build());
        }
    }
}
