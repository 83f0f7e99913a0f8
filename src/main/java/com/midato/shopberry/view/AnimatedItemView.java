package com.midato.shopberry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * Root view of a shopping list row. Each animation calls the given listener when it ends, so the
 * caller changes the item only after the row has been animated.
 */
public class AnimatedItemView extends LinearLayout {

	private static final long DURATION = 300;

	public AnimatedItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Slides the row out to the right: the item goes into the basket. */
	public final void animateCrossOff(Animation.AnimationListener listener) {
		// The row slides its own width, ending off screen. No fill-after is set, so the row snaps
		// back when the animation ends and the listener has to change the item.
		run(new TranslateAnimation(0, getWidth(), 0, 0), listener);
	}

	/** Slides the row out to the left: the item goes back to the list. */
	public final void animateRestore(Animation.AnimationListener listener) {
		run(new TranslateAnimation(0, -getWidth(), 0, 0), listener);
	}

	/** Fades the row out: the item is deleted. */
	public final void animateRemoval(Animation.AnimationListener listener) {
		run(new AlphaAnimation(1f, 0f), listener);
	}

	private void run(Animation animation, Animation.AnimationListener listener) {
		// The animation lasts 300 ms for every kind.
		animation.setDuration(DURATION);
		animation.setAnimationListener(listener);
		startAnimation(animation);
	}
}
