package com.midato.shopberry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.midato.shopberry.util.ListDisplayHelper;

/**
 * Frame around a list. As the list's scroll listener it pauses photo loading while the list is
 * flung and resumes it when the list settles.
 */
public class FastScrollView extends FrameLayout implements AbsListView.OnScrollListener {

	private ListDisplayHelper listDisplayHelper;

	public FastScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only an AbsListView child already present at inflation is wired; a list added later gets
		// no scroll listener.
		AbsListView list = getList();
		if (list != null) {
			list.setOnScrollListener(this);
		}
	}

	public final void setListDisplayHelper(ListDisplayHelper listDisplayHelper) {
		this.listDisplayHelper = listDisplayHelper;
	}

	/**
	 * Mode 1 turns on the list's fast scroll thumb; any other mode turns it off.
	 */
	public final void setScrollMode(int mode) {
		AbsListView list = getList();
		if (list != null) {
			// For example, mode 1 turns the thumb on, while 0 or 2 turn it off. Nothing happens
			// without a list child.
			list.setFastScrollEnabled(mode == 1);
		}
	}

	private AbsListView getList() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AbsListView) {
				return (AbsListView) getChildAt(i);
			}
		}
		return null;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (listDisplayHelper != null) {
			// Only a fling pauses photo loading. Idle and finger-driven scrolling both resume it,
			// so photos keep loading while the user drags.
			if (scrollState == SCROLL_STATE_FLING) {
				listDisplayHelper.pause();
			} else {
				listDisplayHelper.resume();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
