/*
 * Base for transaction displays. It holds the activity, status bar controller and feedback
 * provider given at construction, plus the AnimationCreator built by prepareAnimations. Status
 * messages, errors and gesture feedback all go through the status bar controller. View changes
 * that may be called off the UI thread are posted with runOnUiThread. The fields are private, so
 * subclasses reach them only through the protected getters.
 */
package com.dravitra.android.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.dravitra.android.R;
import com.dravitra.android.TransactionDisplay;
import com.dravitra.android.ui.controller.StatusBarController;
import com.dravitra.android.ui.gesture.TouchInterpreter;
import com.dravitra.android.util.Logger;

public abstract class TransactionDisplayImpl implements TransactionDisplay {

    private static final String LOG_TAG = TransactionDisplayImpl.class.getSimpleName();

    private Activity mActivity;

    private StatusBarController mStatusBarController;

    private FeedbackProvider mFeedbackProvider;

    /**
     * Null until prepareAnimations first runs; each later call replaces it with a fresh instance.
     */
    private AnimationCreator mAnimationCreator;

    public TransactionDisplayImpl(Activity pActivity, StatusBarController pStatusBarController,
                                  FeedbackProvider pFeedbackProvider) {
        mActivity = pActivity;
        mStatusBarController = pStatusBarController;
        mFeedbackProvider = pFeedbackProvider;
    }

    /**
     * Starts a new drag animation, built from the drag's end event, on every drag update, so
     * prepareAnimations must have run first.
     */
    @Override
    public void onDrag(TouchInterpreter.DragEvent pDragEvent) {
        getTransactionView().startAnimation(getAnimationCreator().getDragAnimation(pDragEvent.getEndEvent()));
    }

    /**
     * Posted to the UI thread so callers on a background thread can use it.
     */
    public void showTransactionView() {
        Logger.v(LOG_TAG, "displayTransactionView");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTransactionView().setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void displayTryingToLincc() {
        mStatusBarController.setFeedbackMessage(R.string.linccer_searching);
    }

    @Override
    public void displayLinccingSuccessful() {
        mStatusBarController.setFeedbackMessage(R.string.linccer_successful);
        mStatusBarController.hideStatusBar(200L);
    }

    /**
     * Progress is hidden before the result message is set, so the bar started by a progress report
     * does not remain.
     */
    @Override
    public void displayTransferResult(int pStringResId) {
        mStatusBarController.hideProgress();
        mStatusBarController.setFeedbackMessage(pStringResId);
    }

    /**
     * Shows the throwable's message; a throwable without a message passes null on to the string
     * overload.
     */
    @Override
    public void displayError(Throwable pError) {
        displayError(pError.getMessage());
    }

    @Override
    public void displayError(int pStringResId) {
        mStatusBarController.setErrorMessage(pStringResId);
    }

    @Override
    public void displayError(String pErrorMessage) {
        mStatusBarController.setErrorMessage(pErrorMessage);
    }

    /**
     * Gesture-specific feedback fires first, then the status message is set.
     */
    @Override
    public void giveStartingConnectionFeedback(int gestureType) {
        mFeedbackProvider.provideFeedbackForGesture(gestureType);
        getStatusBarController().setFeedbackMessage(R.string.new_hoc_event);
    }

    protected Activity getActivity() {
        return mActivity;
    }

    protected StatusBarController getStatusBarController() {
        return mStatusBarController;
    }

    protected FeedbackProvider getFeedbackProvider() {
        return mFeedbackProvider;
    }

    /**
     * Looked up on every call rather than cached, so it returns whatever view currently carries
     * the id in the activity.
     */
    protected View getTransactionView() {
        return mActivity.findViewById(R.id.transaction_layout);
    }

    /**
     * Callers must have run prepareAnimations first; the assert checks this only when Java
     * assertions are enabled.
     */
    protected AnimationCreator getAnimationCreator() {
        assert mAnimationCreator != null;
        return mAnimationCreator;
    }

    /**
     * Both action icons always get the same visibility, set on the UI thread; pass View.VISIBLE,
     * INVISIBLE or GONE.
     */
    protected void setExchangeObjectActionsVisibility(final int pVisibility) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.findViewById(R.id.close_transaction_content).setVisibility(pVisibility);
                mActivity.findViewById(R.id.view_transaction_content).setVisibility(pVisibility);
            }
        });
    }

    /**
     * Prepares the animations for the transaction view, which will be shown when the exchange
     * object is revealed.
     *
     * @param pEvent the motion event to base the animations on.
     * @param pScreenWidth the width of the screen in pixel
     * @param pScreenHeight the height of the screen in pixel
     */
    protected void prepareAnimations(MotionEvent pEvent, float pScreenWidth, float pScreenHeight) {
        // Any running animation is cleared before the creator is replaced, so an animation from
        // the previous creator does not keep playing on the view.
        getTransactionView().clearAnimation();
        mAnimationCreator = new AnimationCreator(pEvent, pScreenWidth, pScreenHeight, getTransactionView());
    }

}
