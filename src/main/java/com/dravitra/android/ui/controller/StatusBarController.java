/*
 * Drives a status bar that slides in from the top to show error or info text with a matching icon,
 * plus a thin progress fill drawn over a track. The set* methods can be called from any thread:
 * each posts its view changes to the UI thread through the activity, so posts run in call order
 * and the latest message wins. Showing a message makes an invisible bar visible again.
 * hideStatusBar later slides the bar up, clears the text and hides the progress. Progress widths
 * come from the track's layout width and the fill's cached start width.
 */
package com.dravitra.android.ui.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitra.android.DravitraErrorReporter;
import com.dravitra.android.R;
import com.dravitra.android.UnknownLocationException;
import com.dravitra.android.util.Logger;
import com.dravitra.data.UnknownContentTypeException;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;

public class StatusBarController {

    protected static final String LOG_TAG = "StatusBarController";

    private final DravitraActivity mDravitraActivity;

    private final TextView mFeedbackTextView;

    private final View mStatusBarView;

    private final ImageView mProgressFill;

    /**
     * Taken from the layout params, so it is the width declared in the layout, not a measured
     * width.
     */
    private final int mProgressTrackWidth;

    private final ImageView mProgressTrack;

    /**
     * -1 means not read yet; getProgressBarFillStartWidth stores the fill's width here on first
     * use.
     */
    private int mProgressBarFillStartWidth = -1;

    public StatusBarController(DravitraActivity dravitraActivity, View statusBarView){
        mDravitraActivity = dravitraActivity;
        mStatusBarView = statusBarView;

        // set up the status bar
        mFeedbackTextView = (TextView) statusBarView.findViewById(R.id.feedback_text);

        // set up the progress bar
        mProgressTrack = (ImageView) mStatusBarView.findViewById(R.id.status_small_progress_track);
        mProgressTrackWidth = mProgressTrack.getLayoutParams().width;

        mProgressFill = (ImageView) mStatusBarView.findViewById(R.id.status_small_progress_fill);
    }

    /**
     * Maps known exception types to localized texts, and the first match in the chain wins. A null
     * throwable leaves only the generic unknown-error text. Any other throwable is shown raw and
     * reported, using its message if that is non-empty and its class name otherwise.
     */
    public void handleError(Throwable e) {
        // Posted first as a default; a matching branch below posts a second update that runs after
        // this one on the UI thread and replaces the text.
        setErrorMessage(R.string.error_unknown);
        if (e instanceof ClientProtocolException) {
            setErrorMessage(R.string.error_server_did_not_respond);
        } else if (e instanceof UnknownContentTypeException) {
            setErrorMessage(R.string.error_unknown_content);
        } else if (e instanceof UnknownLocationException) {
            setErrorMessage(R.string.error_unknown_location);
        } else if (e instanceof UnknownHostException) {
            setErrorMessage(R.string.error_no_network);
        } else if (e instanceof SocketException) {
            setErrorMessage(R.string.error_no_network);
        } else if (e != null && e.getMessage() != null && ! e.getMessage().equals("")) {
            final String message = e.getMessage();
            DravitraErrorReporter.getInstance().notify("ugly error message: '" + message + "'");
            setErrorMessage(message);
        } else if (e != null){
            final String message = e.getClass().getCanonicalName();
            DravitraErrorReporter.getInstance().notify("ugly error message: '" + message + "'");
            setErrorMessage(message);
        }
    }

	public void setErrorMessage(final int resourceId) {
        setFeedbackView(mDravitraActivity.getString(resourceId), true);
	}

    public void setErrorMessage(final String message) {
        setFeedbackView(message, true);
    }

	public void setFeedbackMessage(final String message) {
	    setFeedbackView(message, false);
	}

	public void setFeedbackMessage(final int resourceId) {
        setFeedbackView(mDravitraActivity.getString(resourceId), false);
    }

	/**
	 * A null message is reported with a stack trace and nothing is shown. Warnings get the warning
	 * icon. Other messages get the success icon only when the text equals the linccer_successful
	 * string exactly, and the close icon otherwise.
	 */
	private void setFeedbackView(final String message, boolean isWarning) {
        Logger.v(LOG_TAG, "feddback message: " , message , " caller ",
                Thread.currentThread().getStackTrace()[3],
                Thread.currentThread().getStackTrace()[4],
                Thread.currentThread().getStackTrace()[5]);

        if (message == null) {
            Exception e = new Exception("calling setFeedbackView with null message");
            e.fillInStackTrace();
            DravitraErrorReporter.getInstance().notify(e);
            return;
        }

        mDravitraActivity.runOnUiThread(new Runnable() {
            public void run() {

                // Slides in only from the INVISIBLE state that hideStatusBar leaves; a bar that is
                // already visible just has its content replaced.
                if (mStatusBarView.getVisibility() == View.INVISIBLE) {
                    showStatusBar();
                }

                // A text of 36 chars gets the taller background; 35 chars or fewer get the small
                // one.
                if (message.length() > 35) {
                    mStatusBarView.setBackgroundResource(R.drawable.status_large_bg);
                } else {
                    mStatusBarView.setBackgroundResource(R.drawable.status_small_bg);
                }

                mFeedbackTextView.setText(message);

                // Looked up through the activity rather than the bar view, on every call.
                ImageView cancelButton = (ImageView) mDravitraActivity.findViewById(R.id.status_bar_cancel_btn);

                if (isWarning) {
                    cancelButton.setImageResource(R.drawable.statusbar_btn_warning);
                } else {

                    if (message.equals(mDravitraActivity.getString(R.string.linccer_successful))) {
                        cancelButton.setImageResource(R.drawable.statusbar_btn_success);
                    }else{
                        cancelButton.setImageResource(R.drawable.statusbar_btn_close);
                    }
                }
            }
        });
    }

	/**
	 * progress is a percentage. With a 200 px track, 50 gives (50/100)*200 = 100 px after the int
	 * cast, and the fill becomes 100 plus its start width. Only the fill's width changes;
	 * visibility is set by displayProgressBar and hideProgress.
	 */
	public void setFeedbackProgress(double progress) {
        final int progressForStatusBarTrack = (int) ((progress / 100) * mProgressTrackWidth);

	    mDravitraActivity.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup.LayoutParams params = mProgressFill.getLayoutParams();
                params.width = progressForStatusBarTrack + getProgressBarFillStartWidth();
                mProgressFill.setLayoutParams(params);
            }
        });

    }

    /**
     * Must run on the UI thread. The bar moves from one bar height above its place down to its
     * place over 500 ms. Fill-before applies the starting offset before the animation begins, so
     * the bar is not first drawn at its final spot.
     */
    private void showStatusBar() {
        mStatusBarView.setVisibility(View.VISIBLE);

        // create animation
        Animation anim = new TranslateAnimation(0, 0, -mStatusBarView.getHeight(), 0);
        anim.setDuration(500);
        anim.setFillEnabled(true);
        anim.setFillBefore(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.v(LOG_TAG, "start animation");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}
        });

        mStatusBarView.startAnimation(anim);
    }

    /**
     * Each call sleeps on a new thread, then posts the slide-up. No earlier pending hide is
     * cancelled, so a hide scheduled before a newer message can still hide that message. An
     * interrupt during the sleep skips the hide.
     */
    public void hideStatusBar(final long inMilliSeconds) {

        Logger.v(LOG_TAG, "hiding statusbar", " caller ",
                Thread.currentThread().getStackTrace()[3],
                Thread.currentThread().getStackTrace()[4],
                Thread.currentThread().getStackTrace()[5]);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

            try
                {
                    Thread.sleep(inMilliSeconds);
                    Logger.v(LOG_TAG, "hiding statusbar now");
                    mDravitraActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // An already hidden bar is skipped, and its progress is left as it is.
                            if (mStatusBarView.getVisibility() != View.INVISIBLE){

                                // create animation
                                Animation anim =
                                    new TranslateAnimation(0, 0, 0, -mStatusBarView.getHeight());
                                anim.setDuration(500);
                                anim.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        // Clicks are off while the bar slides and are turned back
                                        // on once it is hidden.
                                        mStatusBarView.setClickable(false);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        mStatusBarView.setClickable(true);
                                        // The bar is hidden and its text cleared only when the
                                        // animation ends, so getCurrentMessage still returns the
                                        // old text during the 500 ms slide.
                                        mStatusBarView.setVisibility(View.INVISIBLE);
                                        mFeedbackTextView.setText("");
                                    }
                                });
                                mStatusBarView.startAnimation(anim);
                                // This already runs on the UI thread, so the runOnUiThread call
                                // inside hideProgress runs its work at once.
                                hideProgress();
                            }
                        }
                    });
                }
                catch (InterruptedException e)
                {
                }
            }
        });
        t.start();
    }

    private void resetProgressBarFill() {
        ViewGroup.LayoutParams params = mProgressFill.getLayoutParams();
        params.width = getProgressBarFillStartWidth();
        mProgressFill.setLayoutParams(params);
    }

    /**
     * Caches the width the fill reports on the first call. Later calls return that value and never
     * read it again.
     */
    private int getProgressBarFillStartWidth() {

        if (mProgressBarFillStartWidth == -1) {

            mProgressBarFillStartWidth = mProgressFill.getWidth();
        }

        return mProgressBarFillStartWidth;
    }

    /**
     * The fill is reset to its start width before it is shown, so progress left from an earlier
     * run starts empty again.
     */
    public void displayProgressBar() {
        mDravitraActivity.runOnUiThread(new Runnable() {
            public void run() {
                resetProgressBarFill();
                mProgressFill.setVisibility(View.VISIBLE);
                mProgressTrack.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideProgress() {
        mDravitraActivity.runOnUiThread(new Runnable() {
            public void run() {
                resetProgressBarFill();
                mProgressFill.setVisibility(View.GONE);
                mProgressTrack.setVisibility(View.GONE);
            }
        });
    }

    public String getCurrentMessage() {
        return mFeedbackTextView.getText().toString();
    }

    public boolean isProgressShown() {
        return mProgressFill.getVisibility() == View.VISIBLE;    
    }
}
