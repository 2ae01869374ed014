package com.dravitra.android.ui;

import android.content.Context;
import android.os.Vibrator;

/**
 * FeedbackProvider
 *
 * Provides audible and tactile feedback for dravitra controls.
 */
public class FeedbackProvider {

    //Context for the sound pool to load Resources
    private final Context mContext;
    // Vibrator, needed for vibration feedback
    private final Vibrator mVibrator;
    // Sound Pool for androids sound system
    private static DravitraSoundPool mDravitraSoundPool;

    /**
     * Constructor
     *
     * @param pContext Activity Context. Used for Resource handling
     */
    public FeedbackProvider (Context pContext) {

        // The sound pool is static. The first provider creates it with its own Context, and every
        // later provider reuses it.
        mContext = pContext;
        // Initialize the shared sound pool. Create if necessary.
        if (mDravitraSoundPool == null) {
            mDravitraSoundPool = new DravitraSoundPool(mContext);
        }

        // get vibrator
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    /**
     * Generates feedback for catching gesture.
     */
    public void catchFeedback() {
        // 300 ms vibration together with the catch sound.
        mVibrator.vibrate(300);
        mDravitraSoundPool.playCatchSound();
    }
    
    /**
     * Generates feedback for throwing gesture.
     */
    public void throwFeedback() {
        mVibrator.vibrate(300);
        mDravitraSoundPool.playThrowSound();
    }

    /**
     * Generates Sweep-In feedback.
     * Note that you should provide a feedback reasonably near to actual gesture execution,
     * as otherwise this would sound sloppy.. for example triggering in the start of gesture
     * with some delay to visual and data feedback triggered after gesture execution
     */
    public void sweepInFeedback () {
        // Sound only, with no vibration.
        mDravitraSoundPool.playSweepInSound();
    }

    /**
     * Generates Sweep-Out feedback.
     * Note that you should provide a feedback reasonably near to actual gesture execution,
     * as otherwise this would sound sloppy.. for example triggering in the start of gesture
     * with some delay to visual and data feedback triggered after gesture execution
     */
    public void sweepOutFeedback () {
        mDravitraSoundPool.playSweepOutSound();
    }

    /**
     * Selects if feedback for some action resulting from a gesture should be provided and provides it.
     * @param gestureType Type of gesture for which feedback should be provided
     * Note that you should provide a feedback reasonably near to actual gesture execution, 
     * as otherwise this would sound sloppy.. for example triggering in the start of gesture 
     * with some delay to visual and data feedback triggered after gesture execution
     * Also you should note that feedback should also be provided for a gesture, if gesture
     * itself isnt enabled, but it has some effect
     * (for example preventing interruption  with catching by throwing feedback) 
     */
    public void provideFeedbackForGesture(int gestureType) {
        // Codes 0, 2, 3 and 4 give throw, catch, sweep-out and sweep-in feedback. Any other code,
        // 1 included, gives none.
        switch (gestureType)    {
            case 0:
                throwFeedback();
                break;
            case 2:
                catchFeedback();
                break;
            case 3:
                sweepOutFeedback();
                break;
            case 4:
                sweepInFeedback();
                break;
        }
    }

    /**
     * Double tap gives only a short 35 ms vibration and no sound.
     */
    public void provideDoubleTapFeedback() {
        // Start the vibration
        mVibrator.vibrate(35);
    }
}
