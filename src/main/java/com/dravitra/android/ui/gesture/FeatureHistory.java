/*
 * Keeps a sliding window of accelerometer samples and answers threshold and slope questions about
 * its newest part. Every query filters through last, which keeps the samples within a given span
 * before the newest one; getFeaturePattern hands that same slice to FeaturePattern.
 */
package com.dravitra.android.ui.gesture;

import java.util.ArrayList;
import java.util.List;

/**
 * Accelerometer samples {time in ms, x, y, z} of the last seconds, oldest first. Times count from
 * the first sample after the history was empty, so floats keep them exact enough.
 */
public class FeatureHistory extends ValueHistory {

    /**
     * Window length in ms, measured back from the newest sample.
     */
    private static final long KEEP = 2000;

    private long mStart;
    private float mNow;

    void add(long pTime, float[] pValues) {
        if (history.isEmpty()) {
            mStart = pTime;
        }
        // A first sample at 5000 ms sets mStart to 5000 and mNow to 0; a later one at 7500 gives
        // mNow 2500.
        mNow = pTime - mStart;
        history.add(new float[] { mNow, pValues[0], pValues[1], pValues[2] });
        // With mNow 2500, every sample stamped before 500 is dropped; the queue is never empty
        // here, since a sample was just added.
        while (history.peek()[0] < mNow - KEEP) {
            history.poll();
        }
    }

    void clear() {
        history.clear();
    }

    private List<float[]> last(float pMs) {
        List<float[]> samples = new ArrayList<float[]>();
        for (float[] sample : history) {
            if (sample[0] >= mNow - pMs) {
                samples.add(sample);
            }
        }
        return samples;
    }

    public boolean wasHigherThan(float pValue, float pMs, int pAxis) {
        // pAxis 0, 1 or 2 picks x, y or z; the +1 skips the time slot. An empty slice gives false.
        for (float[] sample : last(pMs)) {
            if (sample[pAxis + 1] > pValue) {
                return true;
            }
        }
        return false;
    }

    public boolean wasLowerThan(float pValue, float pMs, int pAxis) {
        for (float[] sample : last(pMs)) {
            if (sample[pAxis + 1] < pValue) {
                return true;
            }
        }
        return false;
    }

    public boolean keepsBelow(float pValue, long pMs, int pAxis) {
        for (float[] sample : last(pMs)) {
            if (sample[pAxis + 1] >= pValue) {
                return false;
            }
        }
        // True also when the slice is empty.
        return true;
    }

    public boolean isStartingToFall(long pMs, int pAxis) {
        // Matches both <down> and <fastdown>.
        return getFeaturePattern(pMs, pAxis).endsWith("down>");
    }

    public FeaturePattern getFeaturePattern(long pMs, int pAxis) {
        return new FeaturePattern(last(pMs), pAxis);
    }
}
