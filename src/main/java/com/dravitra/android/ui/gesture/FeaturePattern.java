/*
 * Turns one axis of a sample slice into text. Each pair of neighbouring samples gives a slope and
 * a class, and a token is written only when that class differs from the previous pair's; the
 * queries then match tokens as substrings of that text.
 */
package com.dravitra.android.ui.gesture;

import java.util.List;

/**
 * The run of features of one axis as text, one token per stretch of equal slope class, e.g.
 * "<flat><fastup><down>".
 */
public class FeaturePattern {

    // slopes in m/s^2 per ms: below FLAT is <flat>, from FAST on <fastup>/<fastdown>
    private static final float FLAT = 0.01f;
    private static final float FAST = 0.1f;

    private final String mText;

    /**
     * @param pSamples {time in ms, x, y, z}, oldest first
     */
    public FeaturePattern(List<float[]> pSamples, int pAxis) {
        StringBuilder text = new StringBuilder();
        String last = null;
        // With fewer than two samples no slope exists and the text stays empty.
        for (int i = 1; i < pSamples.size(); i++) {
            float[] a = pSamples.get(i - 1);
            float[] b = pSamples.get(i);
            // Slope between neighbours, e.g. 9.8 at 0 ms then 10.3 at 20 ms gives 0.025, which is
            // <up>.
            String feature = feature((b[pAxis + 1] - a[pAxis + 1]) / (b[0] - a[0]));
            if (!feature.equals(last)) {
                text.append(feature);
            }
            last = feature;
        }
        mText = text.toString();
    }

    private static String feature(float pSlope) {
        float abs = Math.abs(pSlope);
        if (abs < FLAT) {
            return "<flat>";
        }
        return (abs < FAST ? "<" : "<fast") + (pSlope > 0 ? "up>" : "down>");
    }

    /**
     * Since tokens keep their brackets, "<up>" does not match inside "<fastup>".
     */
    public boolean contains(String pFeature) {
        return mText.contains(pFeature);
    }

    public int count(String pFeature) {
        // Counts non-overlapping matches by the length they take up: in "<up><flat><up>" removing
        // "<up>" takes 14 characters to 6, so (14-6)/4 is 2.
        return (mText.length() - mText.replace(pFeature, "").length()) / pFeature.length();
    }

    public boolean endsWith(String pFeature) {
        return mText.endsWith(pFeature);
    }
}
