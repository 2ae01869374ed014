/*
 * Drives the receive side of the transaction screen, reacting to drag callbacks, transfer progress
 * and arriving previews. A drag that starts near a screen edge places the transaction view just
 * off that edge, level with the finger. Cancelling sweeps the view back and hides it, and
 * releasing moves it toward the screen center and detaches the gesture listener. Progress values
 * update the status bar, and thumbnails are inflated into the transaction content on the UI
 * thread.
 */
package com.dravitra.android.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravitra.android.ErrorReporter;
import com.dravitra.android.R;
import com.dravitra.android.ReceiveDisplay;
import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.ui.controller.StatusBarController;
import com.dravitra.android.ui.gesture.TouchInterpreter;
import com.dravitra.android.util.AnimationListenerStub;
import com.dravitra.android.util.Logger;
import com.dravitra.data.StreamableContent;

import java.io.InputStream;

public class ReceiveDisplayImpl extends TransactionDisplayImpl implements ReceiveDisplay {
	
    private static final String LOG_TAG = ReceiveDisplayImpl.class.getSimpleName();

	public ReceiveDisplayImpl(Activity pActivity, StatusBarController pStatusBarController, FeedbackProvider pFeedbackProvider) {
		super(pActivity, pStatusBarController, pFeedbackProvider);				
	}
	
	/**
	 * The exchange object actions stay hidden until other code makes them visible.
	 */
	public void initializeDisplay() {
		// hide exchange object actions
		setExchangeObjectActionsVisibility(View.INVISIBLE);
	}

	/**
	 * Only the status bar is hidden, using the value 200, and the transaction view is left as it
	 * is.
	 */
	@Override
    public void displaySuccessfulDataExchange(ExchangeObject pObject){
		// remove status bar
		getStatusBarController().hideStatusBar(200);
    }

    /**
     * Is called in on gesture interrupted, i.E. Action released for non-catch, non-sweepin gestures
     * Basically called for cancel-events during/before a catch gesture.
     */
    @Override
	public void onDraggingCancelled() {

        // only sweep back if the transaction view is shown
            if (getTransactionView().getVisibility() == View.VISIBLE) {
                // The sweep-back runs from the creator's current X to its fixed origin, so a view
                // dragged in from an edge slides back out to that edge.
                Animation animation = getAnimationCreator().getSweepBackAnimation();
                animation.setAnimationListener(new AnimationListenerStub() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view is hidden only after the animation ends, so the sweep stays
                        // visible. Hiding it earlier would cut the sweep off.
                        getTransactionView().setVisibility(View.INVISIBLE);
                    }

                });
                getTransactionView().startAnimation(animation);
            }
	}

	@Override
	public void onDraggingGesture(TouchInterpreter.DragEvent pEvent) {
		// nothing to do
	}

    /**
     * Called upon releasing the finger/removing finger from screen after gesture is finished
     *
     */
	@Override
	public void onDraggingGestureReleased(TouchInterpreter.DragEvent pEvent) {
        // Clearing the listener on the shared TouchInterpreter stops further gesture callbacks
        // from reaching this display once the drag is done.
        TouchInterpreter.getInstance().setGestureListener(null);
		// Without an animation creator there is no start position to animate from, so the view is
		// left where it is.
		if (getAnimationCreator() != null) {
			Animation animation = getAnimationCreator().getMoveToCenterAnimation();
			getTransactionView().startAnimation(animation);
		}
	}

	@Override
	public void onDraggingStart(MotionEvent pStartEvent) {

			// Any animation still running on the view is stopped, so the new drag starts from the
			// view's plain state.
			getTransactionView().clearAnimation();
			getTransactionView().setVisibility(View.VISIBLE);
			
			RelativeLayout transactionContent = (RelativeLayout)getActivity().findViewById(R.id.transaction_content);
			
		    // get Display metrics
		    WindowManager window = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
			float screenHeight = window.getDefaultDisplay().getHeight();
			float screenWidth = window.getDefaultDisplay().getWidth();
			float contentWidth = transactionContent.getWidth();
			// Example: a screen 480 wide with content 400 wide gives a margin of 40 on each side.
			float transactionViewXMargin = (screenWidth - contentWidth) / 2;
			
			float contentHeight = transactionContent.getHeight();
			// This runs with the start event and the screen size before getAnimationCreator() is
			// used below.
			prepareAnimations(pStartEvent, screenWidth, screenHeight);
			
			int[] relLoc = new int[2];
			transactionContent.getLocationInWindow(relLoc);
			// Centers the view on the finger's height in content coordinates. A touch at y 500, a
			// content height of 200 and a content top of 100 in the window give yPos 300.
			int yPos = (int) (pStartEvent.getY() - (contentHeight / 2) - relLoc[1]);
		
		    // An origin is set only for a start within SWEEP_IN_BORDER of the left or right edge.
		    // With the numbers above, a left-edge start uses -440 and a right-edge start uses 440.
		    // A start between the borders leaves the origin unchanged.
		    if (pStartEvent.getX() < TouchInterpreter.SWEEP_IN_BORDER) {
				getAnimationCreator().setAnimationOrigin(-screenWidth + transactionViewXMargin, yPos);
			} else if (pStartEvent.getX() > screenWidth - TouchInterpreter.SWEEP_IN_BORDER) {
				getAnimationCreator().setAnimationOrigin(screenWidth - transactionViewXMargin, yPos);
			}
	}

    @Override
    public void displayTryingToReceive() {
        getTransactionView().setVisibility(View.VISIBLE);
        getTransactionView().startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.dropin_animation));
    }

    @Override
    public void displayTransferProgress(double pProgress) {
        // Values up to 1 switch the status bar to the download message and show the bar. Larger
        // values only update the progress.
        if (pProgress <= 1) {
            getStatusBarController().setFeedbackMessage(R.string.download_in_progress);
            getStatusBarController().displayProgressBar();
        }
        getStatusBarController().setFeedbackProgress(pProgress);
    }

    @Override
    public void displayThumbnail(final StreamableContent pContent) {
        // The inflation and image work is posted with runOnUiThread, so this method can be called
        // from any thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Logger.v(LOG_TAG, "preview body is of type ", pContent.getClass().getCanonicalName());
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    // Passing transaction_content as the root attaches the inflated layout to it.
                    // The returned view is that root, and transaction_image is then looked up
                    // inside it.
                    View view = inflater.inflate(R.layout.transaction_image_layout, (ViewGroup)getActivity().findViewById(R.id.transaction_content));
                    
                    // set image from content stream
                    ImageView image = (ImageView)view.findViewById(R.id.transaction_image);
                    InputStream in = pContent.openRawInputStream();
                    try {
                        image.setImageDrawable(new BitmapDrawable(in));
                    } finally {
                        // The stream is closed in the finally block even when decoding throws.
                        in.close();
                    }
                    Logger.v(LOG_TAG, "preview is done");
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "something went wrong while processing the preview: ", e);
                    ErrorReporter.getInstance().notify(LOG_TAG, e);
                }
            }
        });
    }
}
