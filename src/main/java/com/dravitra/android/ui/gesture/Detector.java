/*
 * Common contract: a detector turns a FeatureHistory into an int gesture code.
 */
package com.dravitra.android.ui.gesture;

public interface Detector {
    public int detect(FeatureHistory pHistory);
}
