package com.midato.shopberry.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingListContract;

/**
 * Cells of the dashboard gallery (ShoppingListContract.PROJECTION_SHORT rows): icon, title and
 * checked/total count. A tap opens the list, a long press takes it off the dashboard.
 */
final class DashboardAdapter extends CursorAdapter implements AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener {

	private int idColumn = -1;
	private int titleColumn = -1;
	private int checkedItemsColumn = -1;
	private int totalItemsColumn = -1;
	private final HomeActivity activity;

	DashboardAdapter(HomeActivity activity) {
		// Null cursor and flags 0: no auto-requery and no content observer.
		super(activity, null, 0);
		this.activity = activity;
	}

	/**
	 * Requeries the cursor, so lists added to or taken off the dashboard show. The adapter watches
	 * no cursor (flags 0), so it tells the gallery itself.
	 */
	final void refresh() {
		Cursor cursor = getCursor();
		if (cursor != null) {
			cursor.requery();
			notifyDataSetChanged();
		}
	}

	@Override
	public final Cursor swapCursor(Cursor cursor) {
		// Indexes are looked up once, on the first non-null cursor, so every later cursor must
		// have the same column order.
		if (cursor != null && idColumn == -1) {
			idColumn = cursor.getColumnIndex(BaseColumns._ID);
			titleColumn = cursor.getColumnIndex("title");
			checkedItemsColumn = cursor.getColumnIndex("checked_items");
			totalItemsColumn = cursor.getColumnIndex("total_items");
		}
		return super.swapCursor(cursor);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		long id = cursor.getLong(idColumn);
		((ImageView) view.findViewById(R.id.dashboard_item_icon)).setImageResource(
				HomeActivity.ICONS[(int) (id % HomeActivity.ICONS.length)]);
		((TextView) view.findViewById(R.id.dashboard_item_title)).setText(cursor.getString(titleColumn));
		((TextView) view.findViewById(R.id.dashboard_item_count)).setText(
				cursor.getInt(checkedItemsColumn) + "/" + cursor.getInt(totalItemsColumn));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		return activity.getLayoutInflater().inflate(R.layout.dashboard_item, parent, false);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, CurrentListActivity.class);
		intent.putExtra("shopping_list", id);
		activity.startActivity(intent);
		// Home finishes on every navigation, as its icons do.
		activity.finish();
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ContentValues values = new ContentValues();
		// Only the dashboard flag is cleared; the list itself stays.
		values.put("dashboard", 0);
		activity.getContentResolver().update(ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, id),
				values, null, null);
		refresh();
		// true consumes the long press, so no click follows it.
		return true;
	}
}
