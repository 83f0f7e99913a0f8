package com.midato.shopberry.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that keeps a header drawn over its top. The header shows the category of the first
 * visible row; the list's adapter fills it in.
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * Implemented by the adapter of the list: fills the pinned header for the row at position.
	 */
	public interface PinnedHeaderAdapter {
		void configurePinnedHeader(View header, int position);
	}

	private View pinnedHeader;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void addPinnedHeader(View view) {
		pinnedHeader = view;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The header is drawn after the rows so it lies on top of them.
		super.dispatchDraw(canvas);
		ListAdapter adapter = getAdapter();
		// No header is drawn while the list is empty or when the adapter does not implement
		// PinnedHeaderAdapter.
		if (pinnedHeader != null && getChildCount() > 0 && adapter instanceof PinnedHeaderAdapter) {
			((PinnedHeaderAdapter) adapter).configurePinnedHeader(pinnedHeader, getFirstVisiblePosition());
			// The header is measured at the list's exact width and its own preferred height, then
			// laid out at the top. It is refilled and measured on every draw.
			pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
			pinnedHeader.draw(canvas);
		}
	}
}
