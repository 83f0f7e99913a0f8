package com.midato.shopberry.activity;

import android.widget.TextView;

/**
 * The ViewHolder for a category list item
 */
final class CategoryViewHolder {
	
	/**
	 * Set once in newView from the item_label view of the row layout.
	 */
	public TextView titleView;
	
}
