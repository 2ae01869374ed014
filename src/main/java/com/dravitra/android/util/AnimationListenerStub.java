/*
 * Implements the three Animation.AnimationListener callbacks as no-ops, so subclasses override
 * only the ones they need.
 */
package com.dravitra.android.util;

import android.view.animation.Animation;

public abstract class AnimationListenerStub implements Animation.AnimationListener {

	@Override
	public void onAnimationEnd(Animation pAnimation) {}

	@Override
	public void onAnimationRepeat(Animation pAnimation) {}

	@Override
	public void onAnimationStart(Animation pAnimation) {}

}
