/*
 * Holds the Transaction mode that MotionInterpreter reads to choose which gestures to report.
 */
package com.dravitra.android.ui.gesture;

public class Gestures {

    /**
     * What the user can do in the current mode: share, receive or both.
     */
    public enum Transaction {
        SHARE, RECEIVE, SHARE_AND_RECEIVE
    }
}
