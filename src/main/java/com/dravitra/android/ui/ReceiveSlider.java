/*
 * A sliding tray that, while open, asks the activity to receive continuously and turns a spinner
 * image a quarter turn every second. DrawerListener is registered when the view is attached.
 * Opening starts the continuous receive and a Timer, closing stops the receive and cancels the
 * timer, and detaching from the window also cancels the timer. The spinner angle is shared between
 * the timer thread and the UI thread, which applies it as an image matrix.
 */
package com.dravitra.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dravitra.android.R;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.ui.view.SlidingTray;

import java.util.Timer;
import java.util.TimerTask;

public class ReceiveSlider extends SlidingTray {

    DravitraActivity mDravitraActivity;
    ImageView mSpinner;
    
    boolean mIsOpen = false;
    
    int mSpinnerAngle = 0;
    
    public ReceiveSlider(Context context, AttributeSet attrs) {
       super(context,attrs);
    }
    
    public ReceiveSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
     }
    
    /**
     * The open and close callbacks skip their activity calls while this is null.
     */
    public void setDravitraActivity(DravitraActivity activity) {
    	mDravitraActivity = activity;
    }
        
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow(); 
        // The listeners and the spinner view are set up again each time the tray is attached.
        initialize();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The spinner timer's thread would otherwise keep running and hold the view and activity.
        if (mSpinnerTimer != null) {
            mSpinnerTimer.cancel();
            mSpinnerTimer = null;
        }
        super.onDetachedFromWindow();
    }
    
    private void initialize() {
        mDrawerListener = new  DrawerListener();
        super.setOnDrawerOpenListener(mDrawerListener);
        super.setOnDrawerCloseListener(mDrawerListener);
        super.setOnDrawerScrollListener(mDrawerListener);
        // mSpinner stays null until this runs, so the spinner ticks depend on the view having been
        // attached.
        mSpinner = (ImageView) this.findViewById(R.id.receive_spinner_wheel);
    }

    DrawerListener mDrawerListener;
    Timer mSpinnerTimer;
    private class DrawerListener implements SlidingTray.OnDrawerOpenListener, SlidingTray.OnDrawerCloseListener, SlidingTray.OnDrawerScrollListener {

        @Override
        public void onDrawerClosed() {
            mIsOpen = false;
            if (mDravitraActivity != null) {
                mDravitraActivity.onStopReceiveContinuously();
            }
            if(mSpinnerTimer != null) {
                // The cancel call is wrapped so that an already cancelled timer ends quietly. The
                // field is cleared either way, so a later open creates a new timer.
                try{
                    mSpinnerTimer.cancel();
                } catch(IllegalStateException e) {
                    //already cancelled, so simply leave
                }
                mSpinnerTimer = null;
            }
        }

        @Override
        public void onDrawerOpened() {
            mIsOpen = true;
            if (mDravitraActivity != null) {
                mDravitraActivity.onStartReceiveContinuously();
            }

            // rotate the spinner once per second while the drawer is open
            mSpinnerTimer = new Timer(false);
            mSpinnerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    rotateSpinner();
                }
            }, 0, 1000);
        }

        @Override
        public void onScrollEnded() {
        }

        @Override
        public void onScrollStarted() {
        }
        
    }


    private void rotateSpinner() {
        // The angle steps through 0, 90, 180, 270 and back to 0, so it always stays between 0 and
        // 270.
        mSpinnerAngle += 90;
        mSpinnerAngle %= 360;
        // Timer tasks run off the UI thread, so the matrix is applied through runOnUiThread.
        // mDravitraActivity is used here without a check and must be set before the drawer opens.
        mDravitraActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Matrix m = new Matrix();
                // The rotation is about the image's center, for example (50, 50) for a 100 by 100
                // view. The MATRIX scale type is needed for setImageMatrix to take effect.
                m.postRotate(mSpinnerAngle, (float) mSpinner.getWidth() / 2, (float) mSpinner.getHeight() / 2);
                mSpinner.setScaleType(ImageView.ScaleType.MATRIX);
                mSpinner.setImageMatrix(m);
            }
        });
    }

}
