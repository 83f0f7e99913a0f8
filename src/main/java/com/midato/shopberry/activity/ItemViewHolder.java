package com.midato.shopberry.activity;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * The ViewHolder for a shopping list item
 */
final class ItemViewHolder {

	/**
	 * Kept per row so the tint can be reapplied when the view is reused.
	 */
	public ColorStateList tintList;
	
	public TextView titleView;
	
	public Drawable icon;
	
}
