/*
 * Listens to the default accelerometer between activate and deactivate, feeds each sample into a
 * FeatureHistory and runs the detectors on it. When detect finds a gesture, the history is cleared
 * before the listener is told, so the samples of one gesture cannot report it again on the next
 * event.
 */
package com.dravitra.android.ui.gesture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns accelerometer samples into motion gestures: 0 (throw) when sharing, 2 (catch) when
 * receiving. A shake keeps a catch from being reported.
 */
public class MotionInterpreter implements SensorEventListener {

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final MotionGestureListener mListener;
    private final FeatureHistory mHistory = new FeatureHistory();
    private final Detector mThrowDetector = new ThrowDetector();
    private final Detector mPickDetector = new PickDetector();
    private final Detector mDropDetector = new DropDetector();
    private final Detector mShakeDetector = new ShakeDetector();
    private Gestures.Transaction mMode;

    public MotionInterpreter(Gestures.Transaction pMode, Context pContext, MotionGestureListener pListener) {
        mMode = pMode;
        mListener = pListener;
        mSensorManager = (SensorManager) pContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void activate() {
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void deactivate() {
        mSensorManager.unregisterListener(this);
    }

    /**
     * Takes effect at the next sensor event.
     */
    public void setMode(Gestures.Transaction pMode) {
        mMode = pMode;
    }

    @Override
    public void onSensorChanged(SensorEvent pEvent) {
        // SensorEvent timestamps are nanoseconds; dividing by 1,000,000 gives the milliseconds
        // FeatureHistory expects.
        mHistory.add(pEvent.timestamp / 1000000, pEvent.values);
        int gesture = detect();
        if (gesture != -1) {
            mHistory.clear();
            mListener.onMotionGesture(gesture);
        }
    }

    private int detect() {
        // The throw is checked first, so in SHARE_AND_RECEIVE a sample that fits both gestures
        // reports a throw.
        if (mMode != Gestures.Transaction.RECEIVE && mThrowDetector.detect(mHistory) == 0) {
            return 0;
        }
        // A catch needs no shake (ShakeDetector gives -1) and a pick or drop (either gives
        // something other than -1).
        if (mMode != Gestures.Transaction.SHARE && mShakeDetector.detect(mHistory) == -1
                && (mPickDetector.detect(mHistory) != -1 || mDropDetector.detect(mHistory) != -1)) {
            return 2;
        }
        return -1;
    }

    @Override
    public void onAccuracyChanged(Sensor pSensor, int pAccuracy) {
    }
}
