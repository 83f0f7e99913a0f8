package com.midato.shopberry.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of a list row that carries the row's list position and item id.
 */
public class PositionTextView extends TextView {

	/**
	 * Both values stay 0 until their setters run.
	 */
	private int position;
	private long itemId;

	public PositionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}
}
