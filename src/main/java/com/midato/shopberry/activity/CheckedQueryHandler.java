/*
 * Gives the shared ShoppingItemQueryHandler the activity's checked-items adapter, and redraws the
 * checked list only while the activity is not showing the unchecked items.
 */
package com.midato.shopberry.activity;

import android.content.Context;

/**
 * Query handler of the checked (basket) items list.
 */
final class CheckedQueryHandler extends ShoppingItemQueryHandler {

	CheckedQueryHandler(CurrentListActivity activity, Context context) {
		super(activity, context);
	}

	@Override
	ShoppingItemListAdapter getAdapter(CurrentListActivity activity) {
		return activity.checkedAdapter;
	}

	@Override
	void showList(CurrentListActivity activity) {
		if (!activity.showingUnchecked) {
			activity.displayCheckedList();
		}
	}
}
