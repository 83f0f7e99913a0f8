package com.midato.shopberry.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.midato.shopberry.provider.ShoppingListContract;

import java.lang.ref.WeakReference;

/**
 * What the unchecked and the checked query handlers share: a finished query hands its cursor to
 * the list's adapter and updates the screen; a finished update (an item checked off or put back)
 * recalculates the list's checked count and requeries both lists.
 */
abstract class ShoppingItemQueryHandler extends AsyncQueryHandler {

	/**
	 * A weak reference, so a pending query does not keep a finished activity alive.
	 */
	final WeakReference<CurrentListActivity> activityRef;

	ShoppingItemQueryHandler(CurrentListActivity activity, Context context) {
		super(context.getContentResolver());
		activityRef = new WeakReference<CurrentListActivity>(activity);
	}

	/** The adapter of this handler's list. */
	abstract ShoppingItemListAdapter getAdapter(CurrentListActivity activity);

	/** Shows this handler's list when it is the one on screen. */
	abstract void showList(CurrentListActivity activity);

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		CurrentListActivity activity = activityRef.get();
		ShoppingItemListAdapter adapter = activity == null ? null : getAdapter(activity);
		// A result that arrives after onDestroy is dropped.
		if (adapter == null || activity.checkedAdapter == null) {
			if (cursor != null) {
				// Nobody will own this cursor, so it is closed here to avoid leaking it.
				cursor.close();
			}
			return;
		}
		// changeCursor closes the previous cursor.
		adapter.changeCursor(cursor);
		showList(activity);
		activity.updateTotals();
		// Runs after the adapter has its new cursor, so the emptied flag from swapCursor is
		// current.
		activity.uncheckedAdapter.checkAutoCheckout();
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		CurrentListActivity activity = activityRef.get();
		// A finished update after the activity is gone, or after its adapters are torn down, is
		// ignored.
		if (activity == null || activity.uncheckedAdapter == null) {
			return;
		}
		// The count is recalculated synchronously before both requeries, so they read the new
		// checked count.
		activity.getContentResolver().update(
				ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI,
						activity.shoppingListId), null, null, null);
		activity.startUncheckedQuery();
		activity.startCheckedQuery();
	}
}
