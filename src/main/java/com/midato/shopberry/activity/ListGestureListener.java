/*
 * Turns gestures on the checked item list into animated deletions. A double tap (when
 * crossOffSecondMode is set) or a mostly horizontal fling (when crossOffFirstMode is set) is
 * mapped to an adapter position and then to the visible child there. That child plays its removal
 * animation, and only when the animation ends is the item's ID passed to the activity's
 * deleteItems. A point outside the visible children is ignored and the gesture is reported as
 * unhandled.
 */
package com.midato.shopberry.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.AdapterView;

import com.midato.shopberry.view.AnimatedItemView;

import java.util.Collections;

/**
 * The listener that detects gestures in the current shopping list:
 * <ul>
 * <li>Fling gestures: Delete item after
 * flinging to the left or the right</li>
 * <li>Double tap gestures: Delete item</li>
 * </ul> 
 */
final class ListGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * The referenced activity
     */
    final CurrentListActivity activity;

    ListGestureListener(CurrentListActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        boolean result = false;
        if (activity.crossOffSecondMode) {
            // pointToPosition returns INVALID_POSITION (-1) when the tap hits no row, which makes
            // the index below negative.
            final int position = activity.checkedListView.pointToPosition((int) e.getX(), (int) e.getY());
            // get the visible index of the child
            final int index = position - activity.checkedListView.getFirstVisiblePosition();
            // index out of range
            if (index < 0 || activity.checkedListView.getChildCount() <= index) {
            } else {
                final AnimatedItemView child = (AnimatedItemView) activity.checkedListView.getChildAt(index);
                child.animateRemoval(new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationEnd(Animation animation) {
                        // The ID is read when the animation ends, using the position captured at
                        // tap time.
                        activity.deleteItems(Collections.singletonList(activity.checkedListView.getItemIdAtPosition(position)));
                    }
                    @Override
                    public final void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public final void onAnimationStart(Animation animation) {
                    }
                });
                // Returning true consumes the double tap only when a removal animation was
                // started.
                result = true;
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;

        if (activity.crossOffFirstMode) {
            try {
                // left or right swipe, cross off
                if (Math.abs(e1.getY() - e2.getY()) > activity.swipeMaxPx) {
                    return false;
                }
                int position = AdapterView.INVALID_POSITION;
                // Both directions count: leftward when the start x exceeds the end x by more than
                // swipeOffsetPx, rightward in the reverse case, each also needing horizontal speed
                // above swipeMinPx. For example, e1.x 400 and e2.x 150 with an offset of 100 is a
                // left fling.
                if (e1.getX() - e2.getX() > activity.swipeOffsetPx && Math.abs(velocityX) > activity.swipeMinPx) {
                    position = activity.checkedListView.pointToPosition((int) e1.getX(), (int) e1.getY());
                } else if (e2.getX() - e1.getX() > activity.swipeOffsetPx && Math.abs(velocityX) > activity.swipeMinPx) {
                    position = activity.checkedListView.pointToPosition((int) e1.getX(), (int) e1.getY());
                }
                // determine which item the user flung horizontally
                // get the visible index of the child
                final int index = position - activity.checkedListView.getFirstVisiblePosition();
                // index out of range
                if (index < 0 || activity.checkedListView.getChildCount() <= index) {
                } else {
                	// A final copy of the position is needed so the animation listener can capture
                	// it.
                	final int fposition = position;
                    final AnimatedItemView child = (AnimatedItemView) activity.checkedListView.getChildAt(index);
                    child.animateRemoval(new Animation.AnimationListener() {
                        @Override
                        public final void onAnimationEnd(Animation animation) {
                            activity.deleteItems(Collections.singletonList(activity.checkedListView.getItemIdAtPosition(fposition)));
                        }
                        @Override
                        public final void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public final void onAnimationStart(Animation animation) {
                        }
                    });
                    result = true;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }
}
