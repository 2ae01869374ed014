/*
 * Turns scroll and touch-up events into drag callbacks on one TouchGestureListener, through a
 * lazily created shared instance. The first scroll event with a new start X opens a gesture: a
 * SweepIn in RECEIVE mode when the start lies near a screen side, a SweepOut in SHARE mode. Later
 * scroll events go to that sweep, which reports each move and, once, that the drag passed the
 * acceptance distance. A touch-up then releases the recognized drag or sweeps back, and clears the
 * gesture state. setScreenSize and setTransaction must be called before scroll events arrive.
 */
package com.dravitra.android.ui.gesture;

import android.view.MotionEvent;

import com.dravitra.android.ErrorReporter;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.util.Logger;

public class TouchInterpreter {

    private TouchGestureListener mGestureListener;
    private static TouchInterpreter mInstance;
    private Sweep mSweep;
    private int mScreenWidth;

    public static TouchInterpreter getInstance() {
        if (mInstance == null) {
            mInstance = new TouchInterpreter();
        }

        return mInstance;
    }

    /**
     * Set by a sweep once the drag passes the acceptance distance; on touch-up it chooses release
     * over sweep-back.
     */
    protected boolean mSweepDetected;
    private static final String LOG_TAG = "TouchInterpreter";
    /**
     * Start X of the gesture in progress; -1 means none, so the next scroll event opens a new
     * gesture.
     */
    private float mLastStartPosition = -1;
    private float mGestureAcceptanceBorder;
    private static final float GESTURE_ACCEPTANCE_FACTOR = 0.3f;
    public static float SWEEP_OUT_BORDER = 60f * DravitraActivity.DENSITY_SCALE_FACTOR;
    public static float SWEEP_IN_BORDER = 100f * DravitraActivity.DENSITY_SCALE_FACTOR;

    public void setGestureListener(TouchGestureListener pListener) {
        mGestureListener = pListener;
        // Dropping the sweep means a touch-up for a drag already in progress fires nothing, and
        // its remaining scroll events are skipped because mLastStartPosition still matches.
        mSweep = null;
    }

    private Gestures.Transaction mTransaction;

    public void setTransaction(Gestures.Transaction pTransaction) {
        mTransaction = pTransaction;
    }

    private DragEvent mCurrentEvent;

    public void setScreenSize(int pScreenWidth) {
        mScreenWidth = pScreenWidth;
        // The acceptance distance is 30% of the width, so a 1080 px wide screen gives 324 px.
        mGestureAcceptanceBorder = mScreenWidth * GESTURE_ACCEPTANCE_FACTOR;
    }

    public void handleScrollEvent(MotionEvent pStartEvent, MotionEvent pCurrentEvent) {
        Logger.v(LOG_TAG, "handleScrollEvent");
        if (mGestureListener != null && pStartEvent != null && pCurrentEvent != null) {
            float pos = pStartEvent.getX();
            // A differing start X marks a new gesture; the same start X means the current gesture
            // continues.
            if (mLastStartPosition != pos) {
                // mTransaction is dereferenced here, so setTransaction must come first; SHARE
                // opens a sweep from any start position.
                if (mTransaction.equals(Gestures.Transaction.RECEIVE) && isOnSweepInEdge(pos)) {
                    mSweep = new SweepIn();
                    Logger.v(LOG_TAG, "handleScrollEvent:onDraggingStart-in");
                    mGestureListener.onDraggingStart(pStartEvent);
                } else if (mTransaction.equals(Gestures.Transaction.SHARE)) {
                    mSweep = new SweepOut();
                    Logger.v(LOG_TAG, "handleScrollEvent:onDraggingStart-out");
                    mGestureListener.onDraggingStart(pStartEvent);
                } else {
                    // Every other case, including RECEIVE with a start away from both sides, only
                    // reports and leaves mSweep as it was.
                    ErrorReporter.getInstance().notify(LOG_TAG, "strange transaction mode '" + mTransaction + "'");
                }

                // Recorded even when no sweep was opened, so later events of this gesture do not
                // enter this branch again.
                mLastStartPosition = pos;
                mCurrentEvent = new DragEvent(pStartEvent);
                mSweepDetected = false;
            }

            if (mSweep != null) {
                Logger.v(LOG_TAG, pStartEvent, " ", pCurrentEvent);
                mSweep.processTouchEvent(pStartEvent, pCurrentEvent);
            }
        }
    }

    private boolean isOnSweepInEdge(float pos) {
        // The strict comparisons make the borders themselves count as edge: with width 1080 and a
        // scale factor of 1, positions 100 and 980 are on the edge and 101 is not.
        boolean betweenBorders = pos > SWEEP_IN_BORDER && pos < mScreenWidth - SWEEP_IN_BORDER;
        if (betweenBorders) {
            Logger.v(LOG_TAG, "isOnSweepInEdge false, pos=" + pos);
            return false;
        } else {
            Logger.v(LOG_TAG, "isOnSweepInEdge true, pos=" + pos);
            return true;
        }
    }

    private boolean isOnSweepOutEdge(float pos) {
        boolean betweenBorders = pos > SWEEP_OUT_BORDER && pos < mScreenWidth - SWEEP_OUT_BORDER;
        if (betweenBorders) {
            Logger.v(LOG_TAG, "isOnSweepOutEdge false, pos=" + pos);
            return false;
        } else {
            Logger.v(LOG_TAG, "isOnSweepOutEdge true, pos=" + pos);
            return true;
        }
    }

    public void handleTouchUpEvent(MotionEvent pEvent) {
        Logger.v(LOG_TAG, "handleTouchUpEvent");
        // Without an open sweep, a touch-up changes nothing.
        if (mGestureListener != null && mSweep != null) {
            if (mSweepDetected) {
                Logger.v(LOG_TAG, "handleTouchUpEvent mSweepDetected");
                // mCurrentEvent has held only the start event so far; adding the end event lets it
                // give direction and distance.
                mCurrentEvent.setEndEvent(pEvent);
                mGestureListener.onDraggingGestureReleased(mCurrentEvent);
            } else {
                Logger.v(LOG_TAG, "handleTouchUpEvent sweepBack");
                mSweep.sweepBack();
            }
            // Resetting both lets the next scroll event open a fresh gesture.
            mSweep = null;
            mLastStartPosition = -1;
        }
    }

    public abstract class Sweep {

        public abstract void processTouchEvent(MotionEvent pStartEvent, MotionEvent pCurrentEvent);

        /**
         * Reads the outer mSweep, not this object: a SweepOut always cancels, and a SweepIn
         * cancels unless the transaction has since become SHARE.
         */
        public void sweepBack() {
            if (!(mSweep instanceof SweepIn)) {
                mGestureListener.onDraggingCancelled();
            } else if (!mTransaction.equals(Gestures.Transaction.SHARE)) {
                mGestureListener.onDraggingCancelled();
            }

        }
    }

    public class SweepIn extends Sweep {

        /**
         * Reports every move, then fires onDraggingGesture only once per gesture, when the
         * horizontal distance exceeds the acceptance border; start 50 and current 400 on a 1080 px
         * screen give 350 > 324.
         */
        public void processTouchEvent(MotionEvent pStartEvent, MotionEvent pCurrentEvent) {
            float x1 = pStartEvent.getX();
            float x2 = pCurrentEvent.getX();
            mGestureListener.onDrag(new DragEvent(pStartEvent, pCurrentEvent));
            if (Math.abs(x2 - x1) > mGestureAcceptanceBorder) {
                if (!mSweepDetected) {
                    mSweepDetected = true;
                    mGestureListener.onDraggingGesture(new DragEvent(pStartEvent, pCurrentEvent));
                }
            }
        }
    }

    public class SweepOut extends Sweep {

        public void processTouchEvent(MotionEvent pStartEvent, MotionEvent pCurrentEvent) {
            float x1 = pStartEvent.getX();
            float x2 = pCurrentEvent.getX();
            mGestureListener.onDrag(new DragEvent(pStartEvent, pCurrentEvent));
            if (Math.abs(x2 - x1) > mGestureAcceptanceBorder) {
                if (!mSweepDetected) {
                    // A sweep-out also has to end near a side; if it does not, detection is tried
                    // again on later moves because mSweepDetected stays false.
                    if (isOnSweepOutEdge(x2)) {
                        mSweepDetected = true;
                        mGestureListener.onDraggingGesture(new DragEvent(pStartEvent, pCurrentEvent));
                    } else {
                        Logger.v(LOG_TAG, "\n-- DO NOT SWEEP OUT, not on border " + x2 + " --");
                    }
                }
            }
        }
    }

    public class DragEvent {
        public static final int DRAG_RIGHT = 1;
        public static final int DRAG_LEFT = -1;
        private MotionEvent mStartEvent;
        private MotionEvent mEndEvent;

        public DragEvent(MotionEvent pStartEvent) {
            setStartEvent(pStartEvent);
        }

        public DragEvent(MotionEvent pStartEvent, MotionEvent pEndEvent) {
            this(pStartEvent);
            setEndEvent(pEndEvent);
        }

        public MotionEvent getStartEvent() {
            return mStartEvent;
        }

        public void setStartEvent(MotionEvent pStartEvent) {
            mStartEvent = pStartEvent;
        }

        public MotionEvent getEndEvent() {
            return mEndEvent;
        }

        public void setEndEvent(MotionEvent pEndEvent) {
            mEndEvent = pEndEvent;
        }

        //returns DRAG_RIGHT or DRAG_LEFT depending on the direction of the drag
        public int getDragDirection() {
            // Needs an end event, and equal X values count as DRAG_LEFT.
            return mStartEvent.getX() < mEndEvent.getX() ? DRAG_RIGHT : DRAG_LEFT;
        }

        // Returns in the range of 0.0 - 1.0, where 1.0 means that the drag ended on the edge of
        // the screen, 0.3 that the finger was dropped 70%.
        public double getDistanceToEdge() {
            // With width 1000, a right drag ending at 700 gives 0.7, and a left drag ending at 300
            // gives (1000 - 300) / 1000 = 0.7.
            return getDragDirection() == DRAG_RIGHT ?
                    getEndEvent().getX() / mScreenWidth : (mScreenWidth - getEndEvent().getX()) / mScreenWidth;
        }

        public double getXDestination() {
            // Off-screen target one full width to the right or to the left.
            return getDragDirection() == DRAG_RIGHT ? mScreenWidth : -mScreenWidth;
        }
    }
}
