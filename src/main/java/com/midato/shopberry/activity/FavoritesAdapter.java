/*
 * Binds each favorite's name and hands its photo id, photo name and product id to the activity's
 * photoLoader. A non-null cursor swapped in makes the activity show its list. In the action mode
 * on the activity's listView, the remove action clears favorites on every checked product through
 * the provider. It then restarts the favorites loader and ends the mode.
 */
package com.midato.shopberry.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midato.shopberry.LoaderIds;
import com.midato.shopberry.R;
import com.midato.shopberry.provider.ProductColumns;

/**
 * The favorite products (ProductColumns.photoProjection) of FavoritesActivity: name and photo. A
 * tap edits the product; the contextual action takes the selected products out of favorites.
 */
final class FavoritesAdapter extends CursorAdapter implements AbsListView.MultiChoiceModeListener,
		AdapterView.OnItemClickListener {

	private final FavoritesActivity activity;

	FavoritesAdapter(FavoritesActivity activity) {
		// Flags 0 register no content observer, so new rows come only from the loader's restarts.
		super(activity, null, 0);
		this.activity = activity;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.product_name)).setText(cursor.getString(cursor
				.getColumnIndex("product_name")));
		// Columns are looked up by name on each bind, so the cursor must carry product_name,
		// photo_id, photo_name and _id.
		activity.photoLoader.loadPhoto((ImageView) view.findViewById(R.id.product_photo),
				cursor.getLong(cursor.getColumnIndex("photo_id")),
				cursor.getString(cursor.getColumnIndex("photo_name")),
				cursor.getLong(cursor.getColumnIndex("_id")));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		return activity.getLayoutInflater().inflate(R.layout.favorites_list_item, parent, false);
	}

	/**
	 * Shows the list (or its empty view) once the rows have arrived.
	 */
	@Override
	public final Cursor swapCursor(Cursor cursor) {
		Cursor old = super.swapCursor(cursor);
		// A null cursor skips showList, so only a real result changes what the activity shows.
		if (cursor != null) {
			activity.showList();
		}
		return old;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, EditProductActivity.class);
		intent.putExtra("product_id", id);
		activity.startActivity(intent);
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.favorites_contextual, menu);
		return true;
	}

	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Any other item returns false and leaves the mode open.
		if (item.getItemId() != R.id.action_remove_favorites) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("favorites", 0);
		// getCheckedItemIds works here because CursorAdapter reports stable ids taken from _id.
		// Each product is updated through its own URI, one update per checked id.
		for (long id : activity.listView.getCheckedItemIds()) {
			activity.getContentResolver().update(
					ContentUris.withAppendedId(ProductColumns.contentUri, id), values, null, null);
		}
		// The favorites query is not notified by a product's change, so it is run again.
		activity.getLoaderManager().restartLoader(LoaderIds.FAVORITES_LOADER.getId(), null,
				activity);
		// Ending the mode clears the checked rows.
		mode.finish();
		return true;
	}

	@Override
	public final void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public final void onItemCheckedStateChanged(ActionMode mode, int position, long id,
			boolean checked) {
	}
}
