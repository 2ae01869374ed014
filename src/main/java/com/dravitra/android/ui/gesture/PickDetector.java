/*
 * Returns pick gesture code 7 when keepsBelow, wasHigherThan and isStartingToFall all hold on the
 * given history, otherwise -1; evaluation stops at the first failing check.
 */
package com.dravitra.android.ui.gesture;

public class PickDetector implements Detector {

	private static final String LOG_TAG = "PickDetector";
	
	public PickDetector() {
		
	}

    @Override
	public int detect(FeatureHistory pHistory) {
        if(    pHistory.keepsBelow(0.0f, 300, 1)
            && pHistory.wasHigherThan(10.0f, 50, 2)
            && pHistory.isStartingToFall(100, 2))
            // gesture code for a pick
            return 7;
        else {
            return -1;
        }
	}

}
