/*
 * A RelativeLayout that inflates a feedback layout holding a close image, a body text and a
 * two-image progress indicator, and shows or hides itself for error, upload and download states.
 * Each show method first sets the progress images' visibility and then makes the whole view
 * VISIBLE. dismiss makes it INVISIBLE, and isShowing reads that same visibility flag. Clicks
 * registered on this view are passed only to the close image.
 */
package com.dravitra.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitra.android.R;

public class FeedbackView extends RelativeLayout  {
	
	private final String LOG_TAG = "FeedbackView";
	
	private Context mContext;
	
	private ImageView mFeedbackClose;
	private TextView 		mFeedbackBody;
	private ImageView 		mFeedbackProgress;
	private ImageView		mFeedbackProgressBackground;

	public FeedbackView(Context pContext, AttributeSet attrs) {
		this(pContext,attrs,0);
	}
	
	public FeedbackView(Context pContext, AttributeSet attrs, int defStyle) {
		super(pContext, attrs, defStyle);
		mContext = pContext;
		LayoutInflater inflater = LayoutInflater.from(pContext);
		// The layout is inflated without a root and then added as the only child, so findChilds
		// must run after addView because findViewById searches this view's children.
		RelativeLayout feedbackView = (RelativeLayout) inflater.inflate(R.layout.feedback_view, null);
		addView(feedbackView);
		findChilds();
	}
	
	public FeedbackView(Context pContext) {
		this(pContext,null,0);
	}

	/**
	 * Routes the listener to the close image only; the FeedbackView itself keeps no click
	 * listener, so taps elsewhere on it do nothing.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		mFeedbackClose.setOnClickListener(l);
	}
	
	public void setBodyText(String pBody) {
		mFeedbackBody.setText(pBody);
	}
	
	private void findChilds() {
		mFeedbackClose = (ImageView)findViewById(R.id.feedback_close);
		mFeedbackBody = (TextView)findViewById(R.id.feedback_body);
		mFeedbackProgress = (ImageView)findViewById(R.id.feedback_progressbar);
		mFeedbackProgressBackground = (ImageView)findViewById(R.id.feedback_progressbar_background);
	}
	
	/**
	 * The error state hides both progress images, while the upload and download states show them.
	 */
	public void showErrorMessage() {
		hideProgress();
		showView(null);
	}
	
	public void showUploadMessage() {
		showUploadMessage(null);
	}
	
	public void prepareUploadMessage() {
		showProgress();
	}
	
	public void showUploadMessage(Animation pAnimation) {
		prepareUploadMessage();
		showView(pAnimation);
		
	}
	
	public void showDownloadMessage() {
		showDownloadMessage(null);
	}
	
	public void prepareDownlaodMessage() {
		showProgress();
	}
	
	public void showDownloadMessage(Animation pAnimation) {
		prepareDownlaodMessage();
		showView(pAnimation);
	}

	// the animation argument is currently ignored
	private void showView(Animation pAnim) {
		setVisibility(View.VISIBLE);
	}
	public void dismiss() {
		// A 1 ms fully transparent animation replaces any animation still attached, including a
		// filled-after fade from fadeTo, before the view is hidden.
		Animation anim = new AlphaAnimation(0f, 0f);
		anim.setDuration(1);
		startAnimation(anim);
		setVisibility(View.INVISIBLE);
	}
	
	/**
	 * INVISIBLE and GONE both count as not showing; an alpha of 0 left by fadeTo still counts as
	 * showing.
	 */
	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
	


	public void hideProgress() {
		mFeedbackProgress.setVisibility(View.GONE);
		mFeedbackProgressBackground.setVisibility(View.GONE);
	}

	public void showProgress() {
		mFeedbackProgress.setVisibility(View.VISIBLE);
		mFeedbackProgressBackground.setVisibility(View.VISIBLE);
	}

	/**
	 * fadeTo(0.5) animates alpha from 0 to 0.5, and fill-after keeps it at 0.5 once the animation
	 * ends; the view is also set VISIBLE.
	 */
	public void fadeTo(double pVisibility) {
		Animation anim = new AlphaAnimation(0.0f, (float)pVisibility);
		anim.setFillBefore(false);
		anim.setFillAfter(true);
		startAnimation(anim);
		
		showView(null);
	}

	public void sendToBack() {
		// Requires the view to be attached to a ViewGroup parent. Only the first child that is not
		// this one is raised to the top of the drawing order, so [this, A, B] becomes [this, B,
		// A].
		ViewGroup vg = (ViewGroup) this.getParent();
		int neighbours = vg.getChildCount();
		for (int i = 0; i  < neighbours; i ++) {
			View neighbour = vg.getChildAt(i);
			if (neighbour != this) {
				neighbour.bringToFront();
				break;
			}
		}
	}

}
