package com.dravitra.android.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Creates drag and drop animations.
 */
public class AnimationCreator {
    
    /**
     * Log tag
     */
    private static final String LOG_TAG = "AnimationCreator";
    
    /**
     * Original Position of touch at the start of the animation
     */
    private float mOldTouchPositionX = 0;
    private float mOldTouchPositionY = 0;
    
    /**
     * Current Position of element
     */
    private float mAnimationStartPositionX = 0;
    private float mAnimationStartPositionY = 0;

    /**
     * Fixed start position to sweep back to
     */
    private float mFixedAnimStartPositionX;
    private float mFixedAnimStartPositionY;
    
    /**
     * Saved screen dimensions for later reference
     */
    private float mScreenWidth;
    private float mScreenHeight;
    
    /**
     * View to animate
     */
    private View mAnimatedView;

    /**
     * Constructor
     * @param pAnimationStartPosition Position to start animations from
     * @param pScreenWidth Screen width
     * @param pScreenHeight Screen height
     * @param pAnimatedView View to animate
     */
    public AnimationCreator(MotionEvent pAnimationStartPosition, float pScreenWidth, float pScreenHeight, View pAnimatedView) {
        // The starting touch is the first reference point for drag offsets. The origin fields stay
        // 0 until setAnimationOrigin is called.
        mOldTouchPositionX = pAnimationStartPosition.getX();
        mOldTouchPositionY = pAnimationStartPosition.getY();
        mScreenWidth = pScreenWidth;
        mScreenHeight = pScreenHeight;
        mAnimatedView = pAnimatedView;
    }
    
    /**
     * (Initially) Sets the start position of the animation.
     * This start position will be the target of the (first) sweep back animation
     * @param pAnimationOriginX X-offset of start position
     * @param pAnimationOriginY Y-offset of start position
     */
    public void setAnimationOrigin(float pAnimationOriginX, float pAnimationOriginY) {
        // The fixed values are the sweep-back target. The moving X starts there too and is shifted
        // by each drag step.
        mFixedAnimStartPositionX = pAnimationOriginX;
        mFixedAnimStartPositionY = pAnimationOriginY;
        mAnimationStartPositionX = pAnimationOriginX;
        mAnimationStartPositionY = pAnimationOriginY;
    }
    
    /**
     * Creates the drag animation.
     * 
     * @param pCurrentPosition Position of finger
     * @return Animation for the current step
     */
    public Animation getDragAnimation(MotionEvent pCurrentPosition) {
        // The offset is old minus new, so a finger moving right gives a negative offset, and
        // subtracting it moves the view right. Example: touch X 100 to 130 gives -30, and view X 0
        // becomes 30.
        float overallXOffset = mOldTouchPositionX - pCurrentPosition.getX();
        float overallYOffset = mOldTouchPositionY - pCurrentPosition.getY();
        
        // Only X follows the finger. Y stays at the fixed origin for the whole drag.
        Animation animation = new TranslateAnimation(mAnimationStartPositionX, mAnimationStartPositionX - overallXOffset, mFixedAnimStartPositionY, mFixedAnimStartPositionY);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        // Duration 0 with fill before and after makes the view jump to the new X and stay there
        // until the next step replaces the animation.
        animation.setDuration(0);

        // Init coordinates for next animation
        mOldTouchPositionX = pCurrentPosition.getX();
        mOldTouchPositionY = pCurrentPosition.getY();
        mAnimationStartPositionX -= overallXOffset;
        
        return animation;
    }
    
    /**
     * Creates a sweep back animation.
     * 
     * @return Animation to fixed start position
     */
    public Animation getSweepBackAnimation() {
        // Starts at the current dragged X, so the return begins without a jump.
        TranslateAnimation animation = new TranslateAnimation(mAnimationStartPositionX, mFixedAnimStartPositionX, mFixedAnimStartPositionY, mFixedAnimStartPositionY);
        animation.setDuration(300);
        return animation;
    }
    
    /**
     * Creates an animation to the given X-Position, with the Y-Position animated to 0.
     * @param pEndPositionForX X-Position to animate to
     * @return Animation to X-Position
     */
    public Animation getAnimationTo(float pEndPositionForX) {
        return getAnimationTo(pEndPositionForX, 0.0f);
    }
    
    /**
     * Creates animation to given X-Position and Y-Position.
     * @param pEndPositionForX X-Position to animate to
     * @param pEndPositionForY Y-Position to animate to
     * @return Animation to X-Position and Y-Position
     */
    public Animation getAnimationTo (float pEndPositionForX, float pEndPositionForY) {
        Animation animation = new TranslateAnimation(mAnimationStartPositionX, pEndPositionForX, mFixedAnimStartPositionY, pEndPositionForY);
        animation.setDuration(200);
        return animation;
    }
    
    /**
     * Creates a move-to-center animation, mainly for Y.
     * @return Animation to move view to center
     */
    public Animation getMoveToCenterAnimation() {
        // The Y target centers the view vertically. A screen height of 800 and a view height of
        // 200 give 300.
        TranslateAnimation animation = new TranslateAnimation(mAnimationStartPositionX, 0, mFixedAnimStartPositionY, (mScreenHeight / 2) - (mAnimatedView.getHeight() /2));
        animation.setDuration(300);
        return animation;
    }
}
