package com.midato.shopberry.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.AdapterView;

import com.midato.shopberry.view.AnimatedItemView;

/**
 * The listener that detects gestures in the unchecked list:
 * <ul>
 * <li>Fling gestures (cross-off mode 1): cross the item off after flinging to the left or the
 * right</li>
 * <li>Double tap gestures (cross-off mode 2): cross the item off</li>
 * </ul>
 */
final class UncheckedSwipeListener extends GestureDetector.SimpleOnGestureListener {

	final CurrentListActivity activity;

	UncheckedSwipeListener(CurrentListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final boolean onDoubleTap(MotionEvent e) {
		if (activity.crossOffSecondMode) {
			// The row is the one under the tapped point; a point between rows gives
			// INVALID_POSITION, which crossOff refuses.
			return crossOff(activity.uncheckedListView.pointToPosition((int) e.getX(), (int) e.getY()));
		}
		return false;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// e1 can be null when the down event was not seen. The gesture has to drift at most
		// swipeMaxPx vertically, travel more than swipeOffsetPx horizontally, and move faster than
		// swipeMinPx sideways. Either direction counts.
		if (activity.crossOffFirstMode && e1 != null
				&& Math.abs(e1.getY() - e2.getY()) <= activity.swipeMaxPx
				&& Math.abs(e1.getX() - e2.getX()) > activity.swipeOffsetPx
				&& Math.abs(velocityX) > activity.swipeMinPx) {
			// The row is taken from where the fling started, not where it ended.
			return crossOff(activity.uncheckedListView.pointToPosition((int) e1.getX(), (int) e1.getY()));
		}
		return false;
	}

	/**
	 * Crosses off the item at the list position once its animation ends.
	 */
	private boolean crossOff(final int position) {
		// The list's children hold only the visible rows, so the position is turned into a child
		// index. For example, position 12 with first visible position 10 is child 2.
		final int index = position - activity.uncheckedListView.getFirstVisiblePosition();
		if (position == AdapterView.INVALID_POSITION || index < 0
				|| activity.uncheckedListView.getChildCount() <= index) {
			return false;
		}
		// The id is read now because the row may be bound to another item by the time the
		// animation ends.
		final long id = activity.uncheckedListView.getItemIdAtPosition(position);
		AnimatedItemView child = (AnimatedItemView) activity.uncheckedListView.getChildAt(index);
		child.animateCrossOff(new Animation.AnimationListener() {
			@Override
			public final void onAnimationEnd(Animation animation) {
				// The item is checked off only after the slide has finished.
				activity.checkOffItem(id);
			}

			@Override
			public final void onAnimationRepeat(Animation animation) {
			}

			@Override
			public final void onAnimationStart(Animation animation) {
			}
		});
		// True consumes the gesture.
		return true;
	}
}
