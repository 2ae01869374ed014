/*
 * Callback that receives an int gesture code, like those the detectors return.
 */
package com.dravitra.android.ui.gesture;

public interface MotionGestureListener {
    public void onMotionGesture(int pGesture);
}
