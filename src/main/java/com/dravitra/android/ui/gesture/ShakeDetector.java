/*
 * Reports shake code 5 when the axis 0 feature pattern over a timespan of 500 has no "<flat>"
 * token and between 3 and 20 "<fastup>" and "<fastdown>" tokens each, otherwise -1.
 */
package com.dravitra.android.ui.gesture;

public class ShakeDetector implements Detector {
	
	private static final String LOG_TAG = "InvalidGesturesDetector";
	
	public ShakeDetector() {
		
	}

    @Override
    public int detect(FeatureHistory pHistory) {
        if(    isShaking(pHistory, 0) )
            // gesture code for a shake
            return 5;
        else {
            return -1;
        }
    }

    private boolean isShaking(FeatureHistory pHistory, int pAxis) {
    	final long timespanOfIntrest = 500;
    	final int updownMin = 3;
    	final int updownMax = 20;
		boolean shaking = false;
		FeaturePattern pattern = pHistory.getFeaturePattern(timespanOfIntrest, pAxis);
		int upswingCount = 0;
		int downswingCount = 0;
		if (!pattern.contains("<flat>"))
		{
			upswingCount = pattern.count("<fastup>");
			// Both bounds are inclusive, and downswings are counted only once upswings are in
			// range, so 4 up and 2 down fails because 2 < 3.
			if ((upswingCount >= updownMin) && (upswingCount <= updownMax)) {
				downswingCount = pattern.count("<fastdown>");
				if ((downswingCount >= updownMin) && (downswingCount <= updownMax)) {
					shaking = true;
				}
			}
		}
		return shaking;
	}

}
