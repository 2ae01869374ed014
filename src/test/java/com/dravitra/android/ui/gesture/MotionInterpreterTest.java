/*
 * Feeds synthetic accelerometer samples through a Robolectric shadow sensor into a
 * MotionInterpreter and collects the gesture codes it reports. A throw must be reported only when
 * sharing, and a catch only while the phone is not shaking. It also checks that FeatureHistory
 * folds a run of similar z values into a single feature of its FeaturePattern.
 */
package com.dravitra.android.ui.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class MotionInterpreterTest {

    // one sample each 20 ms
    private static List<Integer> run(Gestures.Transaction pMode, float[][] pSamples) {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        // The sensor is added before activate, so it is present when the interpreter registers for
        // it.
        shadowOf(manager).addSensor(sensor);
        List<Integer> gestures = new ArrayList<Integer>();
        // gestures::add keeps each reported code in order, so a list of one element means the
        // gesture was reported exactly once.
        new MotionInterpreter(pMode, context, gestures::add).activate();
        for (int i = 0; i < pSamples.length; i++) {
            // Sensor timestamps are in nanoseconds, so i * 20,000,000 spaces samples 20 ms apart;
            // sample 5 lands at 100,000,000 ns.
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, pSamples[i])
                    .setTimestamp(i * 20000000L).build());
        }
        return gestures;
    }

    // upright phone swung forward: y dips below -19, then rises past 0 (and on)
    private static float[][] throwCurve() {
        // Indexes 0 to 2 rest at gravity. Index 4 (-20) is the first value below -19, and index 8
        // (3) is the first value past 0 after it.
        float[] y = { 9.8f, 9.8f, 9.8f, -5, -20, -25, -15, -5, 3, 6 };
        float[][] samples = new float[y.length][];
        for (int i = 0; i < y.length; i++) {
            samples[i] = new float[] { 0, y[i], 0 };
        }
        return samples;
    }

    // top tilted down, scooped up: z peaks above 10 and starts to fall; x shakes at 6 Hz
    private static float[][] catchCurve(float pShake) {
        float[][] samples = new float[30][];
        for (int i = 0; i < 30; i++) {
            // sin(i·π/4) repeats every 8 samples, which is 160 ms and so 6.25 swings a second. z
            // stays at 9.8 through index 26 and then reads 12, 14, 13, so it peaks at index 28.
            samples[i] = new float[] { pShake * (float) Math.sin(i * Math.PI / 4), -2,
                    i < 27 ? 9.8f : new float[] { 12, 14, 13 }[i - 27] };
        }
        return samples;
    }

    @Test
    public void throwIsReportedOnceWhenSharingOnly() {
        // The same curve gives code 0 when sharing and no code at all when only receiving.
        assertEquals(List.of(0), run(Gestures.Transaction.SHARE, throwCurve()));
        assertTrue(run(Gestures.Transaction.RECEIVE, throwCurve()).isEmpty());
    }

    @Test
    public void catchIsReportedUnlessShaking() {
        assertEquals(List.of(2), run(Gestures.Transaction.RECEIVE, catchCurve(0)));
        // With x swinging ±10, no code comes even in the combined mode, which would otherwise
        // accept a catch.
        assertTrue(run(Gestures.Transaction.SHARE_AND_RECEIVE, catchCurve(10)).isEmpty());
    }

    private static void assertPattern(String pFeature, float... pValues) {
        FeatureHistory history = new FeatureHistory();
        for (int i = 0; i < pValues.length; i++) {
            // Each value goes into the z slot at times 0, 20, 40 and 60.
            history.add(i * 20, new float[] { 0, 0, pValues[i] });
        }
        FeaturePattern pattern = history.getFeaturePattern(1000, 2);
        // Each feature is written in angle brackets, so counting "<" counts features; a count of
        // one means all four values merged into one run.
        assertEquals(1, pattern.count("<"));
        assertTrue(pattern.endsWith(pFeature));
    }

    @Test
    public void featurePatternMergesOneRun() {
        assertPattern("<up>", 0, 1, 2, 3);
        assertPattern("<fastdown>", 9, 4, -1, -6);
        // A step from 9.8 to 9.9 still counts as flat.
        assertPattern("<flat>", 9.8f, 9.8f, 9.9f, 9.8f);
    }
}
