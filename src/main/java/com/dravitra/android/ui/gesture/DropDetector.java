/*
 * Reports drop gesture code 6 when all five FeatureHistory threshold checks hold, otherwise -1.
 */
package com.dravitra.android.ui.gesture;

public class DropDetector implements Detector {

    @Override
    public int detect(FeatureHistory pHistory) {
        // The checks short-circuit left to right, so a later check runs only after every earlier
        // one passed.
        if(    pHistory.wasHigherThan(5.0f, 1500f, 1)
            && pHistory.wasLowerThan(-5.0f, 10f, 1)
            && pHistory.wasHigherThan(5.0f, 1000f, 2)
            && pHistory.wasLowerThan(-3.0f, 300f, 2)
            && pHistory.wasHigherThan(10.0f, 10f, 2) )
            // gesture code for a drop
            return 6;
        else {
            return -1;
        }
    }
}
