/*
 * Returns throw code 0 when the axis 1 pattern over 500 ends in a token ending "up>" and both
 * threshold checks pass, otherwise -1.
 */
package com.dravitra.android.ui.gesture;

public class ThrowDetector implements Detector {
	
	private static final long TIMESPAN_OF_INTEREST = 500;
	
	public ThrowDetector() {
		
	}
	
	@Override
	public int detect(FeatureHistory pHistory) {
        if(    pHistory.getFeaturePattern(TIMESPAN_OF_INTEREST, 1).endsWith("up>")
            && pHistory.wasHigherThan(0.0f, 10f, 1)
            && pHistory.wasLowerThan(-19f, 500f, 1))
            // gesture code for a throw
            return 0;
        else {
            return -1;
        }
    }

}
