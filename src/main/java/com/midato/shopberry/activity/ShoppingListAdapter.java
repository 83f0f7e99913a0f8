/*
 * Binds one row per shopping list: the title, a checked-of-total count, and the due date, which is
 * colored and bold when it has passed or falls within a day. swapCursor caches the column indexes
 * from the first non-null cursor only, so every later cursor must use the same projection. newView
 * shows or hides the due date according to the shopBerry preferences.
 */
package com.midato.shopberry.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.midato.shopberry.R;
import com.midato.shopberry.util.DateFormats;

import java.util.Date;

/**
 * Rows of the lists screen: title, checked/total count and due date of each shopping list.
 * The cursor holds ShoppingListContract.PROJECTION_ALL.
 */
final class ShoppingListAdapter extends CursorAdapter {

	/**
	 * Package-visible column indexes, -1 until the first non-null cursor arrives.
	 */
	int idColumn = -1;
	int titleColumn = -1;
	/**
	 * No list is read-only in this schema, so the editable column is the _id column, never 0 for
	 * a stored list.
	 */
	int editableColumn = -1;
	private int checkedItemsColumn = -1;
	private int totalItemsColumn = -1;
	private int expiredTimeColumn = -1;
	private final ShoppingListsActivity activity;

	ShoppingListAdapter(ShoppingListsActivity activity) {
		super(activity, null, 0);
		this.activity = activity;
	}

	@Override
	public final Cursor swapCursor(Cursor cursor) {
		// The indexes are filled only once; a later cursor with a different column order would be
		// read at the old indexes.
		if (cursor != null && idColumn == -1) {
			idColumn = cursor.getColumnIndex(BaseColumns._ID);
			titleColumn = cursor.getColumnIndex("title");
			editableColumn = idColumn;
			checkedItemsColumn = cursor.getColumnIndex("checked_items");
			totalItemsColumn = cursor.getColumnIndex("total_items");
			expiredTimeColumn = cursor.getColumnIndex("expired_time");
		}
		return super.swapCursor(cursor);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.shopping_lists_row_title)).setText(cursor.getString(titleColumn));
		// A list with 5 items, 2 of them checked, shows 2/5; a list with no items shows only 0.
		final int total = cursor.getInt(totalItemsColumn);
		((TextView) view.findViewById(R.id.shopping_lists_row_count)).setText(
				total <= 0 ? "0" : cursor.getInt(checkedItemsColumn) + "/" + total);
		final TextView dueDateView = (TextView) view.findViewById(R.id.shopping_lists_row_due_date);
		final long expiredTime = cursor.getLong(expiredTimeColumn);
		// A list due in 20 hours is within DAY_IN_MILLIS, so its date turns bold in the expired
		// color, while one due in 2 days stays normal. An expired time of 0 or less means no due
		// date and is never marked.
		final long curTime = System.currentTimeMillis();
		// Expired or due within one day, as the widget shows it.
		final boolean isExpired = expiredTime > 0 && (curTime >= expiredTime || expiredTime - curTime <= DateUtils.DAY_IN_MILLIS);
		if (expiredTime <= 0) {
			dueDateView.setText(R.string.no_due_date);
		} else {
			dueDateView.setText(activity.getString(R.string.due_date) + ": " + DateFormats.formatDateTime(new Date(expiredTime)));
		}
		// The color and typeface are set on every bind, so a recycled row does not keep the
		// previous list's style.
		dueDateView.setTextColor(activity.getResources().getColor(isExpired ? R.color.text_time_expired : R.color.text_time));
		dueDateView.setTypeface(isExpired ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = activity.getLayoutInflater().inflate(R.layout.shopping_lists_row, parent, false);
		final SharedPreferences prefs = activity.getSharedPreferences("shopBerry", Context.MODE_PRIVATE);
		// The setting is read only when a row is inflated, so rows reused after the setting
		// changes keep their old visibility.
		view.findViewById(R.id.shopping_lists_row_due_date).setVisibility(
				prefs.getBoolean("shopberry.lists.display_due_date", true) ? View.VISIBLE : View.GONE);
		return view;
	}
}
