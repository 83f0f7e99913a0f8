/*
 * Binds the shared item query handler to the unchecked list: its results go into the unchecked
 * adapter, and the list is displayed only while the unchecked tab is showing.
 */
package com.midato.shopberry.activity;

import android.content.Context;

/**
 * Query handler of the unchecked items list.
 */
final class UncheckedQueryHandler extends ShoppingItemQueryHandler {

	UncheckedQueryHandler(CurrentListActivity activity, Context context) {
		super(activity, context);
	}

	@Override
	ShoppingItemListAdapter getAdapter(CurrentListActivity activity) {
		return activity.uncheckedAdapter;
	}

	@Override
	void showList(CurrentListActivity activity) {
		if (activity.showingUnchecked) {
			activity.displayUncheckedList();
		}
	}
}
