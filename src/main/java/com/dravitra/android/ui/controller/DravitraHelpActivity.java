/*
 * Runs a help screen that pages through gesture descriptions and lets the user practise the
 * gesture each page teaches. The arrow buttons move the descriptions, the motion interpreter's
 * mode and the status dots together. When a reported gesture matches the current page's gesture
 * id, a success dialog opens and the interpreter is deactivated until that dialog is cancelled.
 * The interpreter is also deactivated in onPause and reactivated in onResume.
 */
package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dravitra.android.R;
import com.dravitra.android.ui.FeedbackProvider;
import com.dravitra.android.ui.dialog.FeedbackDialog;
import com.dravitra.android.ui.gesture.Gestures;
import com.dravitra.android.ui.gesture.MotionGestureListener;
import com.dravitra.android.ui.gesture.MotionInterpreter;
import com.dravitra.android.util.Logger;

public class DravitraHelpActivity extends Activity implements DialogInterface.OnCancelListener, MotionGestureListener {
	
    private static final String LOG_TAG = "DravitraHelpActivity";

    protected static final String INTENT_ACTION_HELP_THROW = "lanteto.dravitra.action.HELP_THROW";
    protected static final String INTENT_ACTION_HELP_CATCH = "lanteto.dravitra.action.HELP_CATCH";
    protected static final String INTENT_ACTION_HELP_SWEEP = "lanteto.dravitra.action.HELP_SWEEP";
    protected static final String GESTURE_TYPE_EXTRA = "com.lanteto.dravitra.GESTURE_TYPE";

    private StatusDotView mDotsView;
    private HelpDescriptions mHelpDescriptions;
    private MotionInterpreter mMotionInterpreter;
    private FeedbackDialog mFeedbackDialog;

    private FeedbackProvider mFeedbackProvider;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);

        // define the dialog that will pop up if you catched the gesture
        mFeedbackDialog = new FeedbackDialog(this, this);
        mFeedbackDialog.setTitle(R.string.success_header);
        // The same dialog instance is reused for every match, and only its text is set again in
        // onMotionGesture.
        mFeedbackDialog.hideProgressbar();
        mFeedbackDialog.setButtonText(android.R.string.ok);
        mFeedbackDialog.setIcon(android.R.drawable.ic_dialog_info);
        
        // define, what should happen, if a gesture was catched
        mFeedbackProvider = new FeedbackProvider(this);

        // the information shown on the screen
        mHelpDescriptions = createHelpDescriptions();

        // some circles that show, which gesture we have viewed
        mDotsView = new StatusDotView(this, R.id.help_dots, mHelpDescriptions.size());

        // left arrow button
        Button leftButton = (Button) findViewById(R.id.help_left_arrow);
        leftButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // The descriptions step first so that switchMode reads the new current page; the
                // dots then follow to mirror it.
                mHelpDescriptions.stepBackward();
                switchMode();
                mDotsView.stepBackward();
            }
        });
        
        // right arrow button
        Button rightButton = (Button) findViewById(R.id.help_right_arrow);
        rightButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // Same order as the left arrow: advance the page, retune the interpreter to it,
                // then move the dots.
                mHelpDescriptions.stepForward();
                switchMode();
                mDotsView.stepForward();
            }
        });
        
        // the gesture interpreter
        mMotionInterpreter = new MotionInterpreter(Gestures.Transaction.SHARE_AND_RECEIVE, this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMotionInterpreter.deactivate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMotionInterpreter.activate();
    }

    /**
     * While the null intro page is current, every gesture is ignored. Otherwise the gesture must
     * equal the page's id: 0 on the throw page, 2 on the catch page, and -1 on the sweep page.
     */
    public void onMotionGesture(int gesture) {
        if (mHelpDescriptions.getCurrent() != null) {
	        Logger.v(LOG_TAG, "gesture detected ", gesture,
	                "gesture expected: ", mHelpDescriptions.getCurrent().getGestureId());
	        if (gesture == mHelpDescriptions.getCurrent().getGestureId()) {
		        mFeedbackDialog.setText(R.string.success);
	            mFeedbackDialog.show();
	            mFeedbackProvider.provideFeedbackForGesture(gesture);
	            // Deactivating stops further matches while the dialog is open; onCancel re-arms
	            // the interpreter.
	            mMotionInterpreter.deactivate();
	        }
        }
    }

    /**
     * Pages in order are index 0 as a null intro page with no gesture, then sweep (passing -1 for
     * both of its last two arguments), throw and catch. jumpTo(0) starts on the null page.
     */
    private HelpDescriptions createHelpDescriptions() {
        HelpDescriptions helpDescriptions = new HelpDescriptions(findViewById(R.id.help_layout), this);
        helpDescriptions.add(null);
        helpDescriptions.add( new GestureDescription(R.string.sweep_header,
        			R.string.sweep_description, R.drawable.help_sweep_icon, -1, -1));
        // gesture id 0: throw (send)
        helpDescriptions.add(new GestureDescription(R.string.throw_header,
        			R.string.throw_description, R.drawable.help_throw_icon, R.raw.throw_movie, 0));
        // gesture id 2: catch (receive)
        helpDescriptions.add(new GestureDescription(R.string.catch_header,
        			R.string.catch_description, R.drawable.help_catch_icon, R.raw.catch_movie, 2));
        helpDescriptions.jumpTo(0);
        return helpDescriptions;
    }

    /**
     * Maps the page to a mode. A null page, or any id other than 0 or 2 (such as sweep's -1), gets
     * SHARE_AND_RECEIVE; id 2 gets RECEIVE; id 0 gets SHARE.
     */
    protected void switchMode() {
        if (mHelpDescriptions.getCurrent() == null) {
        	mMotionInterpreter.setMode(Gestures.Transaction.SHARE_AND_RECEIVE);
        } else if (mHelpDescriptions.getCurrent().getGestureId() == 2) {
        	mMotionInterpreter.setMode(Gestures.Transaction.RECEIVE);
        } else if (mHelpDescriptions.getCurrent().getGestureId() == 0) {
        	mMotionInterpreter.setMode(Gestures.Transaction.SHARE);
        } else {
        	mMotionInterpreter.setMode(Gestures.Transaction.SHARE_AND_RECEIVE);
        }
    }

    /**
     * Reverses the deactivation done in onMotionGesture, so practice can continue after the
     * success dialog is cancelled.
     */
    public void onCancel(DialogInterface pDialog) {
    	mFeedbackDialog.dismiss();
        mMotionInterpreter.activate();
    }

    /**
     * Both getters hand out the live instances built in onCreate, so callers see and change the
     * same state the buttons drive.
     */
    protected StatusDotView getDotsView() {
        return mDotsView;
    }

    protected HelpDescriptions getHelpDescriptions() {
        return mHelpDescriptions;
    }

}
