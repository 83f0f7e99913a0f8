/*
 * Binds category rows from a cursor to list items and runs the list's multi-choice contextual
 * action bar for renaming, hiding or unhiding, and deleting one category. swapCursor resolves the
 * column indexes once, and binding, view-type and action code all rely on them. Rows whose hidden
 * flag is 1 get their own layout and view type, and getView paints each row's background from its
 * selection and hidden state. Selected rows are kept as position-to-ID entries. The action bar
 * stays open only while exactly one row is selected, and every action works on that single entry.
 */
package com.midato.shopberry.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.CategoryColumns;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.ui.ToastHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A cursor adapter for the CategoriesActivity.
 * Cursor must contain these columns:
 * 1. Category ID
 * 2. Category title
 * 3. System type
 * 4. Category "hidden" boolean
 */
final class CategoryListAdapter extends CursorAdapter implements AbsListView.MultiChoiceModeListener {
	/**
	 * Reference to the running activity
	 */
	protected final WeakReference activityRef;
	/**
	 * The column with the category ID
	 */
	private int idColumn = -1;
	/**
	 * The column with the category title
	 */
	private int titleColumn = -1;
	/**
	 * The column with the system type
	 */
	private int systemTypeColumn = -1;
	/**
	 * The column with the boolean storing whether this
	 * category is hidden
	 */
	private int hiddenColumn = -1;
	/**
	 * The currently selected items
	 */
	private Map selectedItems = new HashMap();
	public CategoryListAdapter(Context context) {
		// The adapter starts with no cursor, so no rows appear until swapCursor supplies one.
		super(context, null);
		// The cast requires a CategoriesActivity context. Because the reference is weak, the
		// activity can still be collected, and the methods that need it then return null or false.
		activityRef = new WeakReference((CategoriesActivity) context);
		selectedItems = new HashMap();
	}
	/**
	 * Find the category title of the row with the given ID.
	 */
	public final String findTitleById(long id) {
		String result = null;
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			int count = cursor.getCount();
			if (count != 0) {
				// The scan is linear, and the cursor's current row is restored on both the found
				// and not-found paths. For example, with IDs 3, 7, 9, searching 7 returns the
				// second row's title and searching 5 returns null, as an empty or closed cursor
				// does.
				int position = cursor.getPosition();
				cursor.moveToFirst();
				do {
					long rowId = cursor.getLong(idColumn);
					if (id == rowId) {
						result = cursor.getString(titleColumn);
						cursor.moveToPosition(position);
						return result;
					}
				} while (cursor.moveToNext());
				cursor.moveToPosition(position);
			}
		}
		return result;
	}
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		CategoryViewHolder holder = (CategoryViewHolder) view.getTag();
		holder.titleView.setText(cursor.getString(titleColumn));
	}
	@Override
	public final int getItemViewType(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		// A hidden flag of 1 gives view type 1 and any other value gives 0, matching the two types
		// from getViewTypeCount so that recycled views keep the layout of their type.
		return cursor.getInt(hiddenColumn) != 1 ? 0 : 1;
	}
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View result;
		CategoriesActivity activity = (CategoriesActivity) activityRef.get();
		if (activity == null) {
			result = null;
		} else {
			Cursor cursor = getCursor();
			if (cursor == null || !cursor.moveToPosition(position)) {
				result = null;
			} else {
				// A recycled view without a holder tag is replaced by a freshly inflated one,
				// because bindView reads its TextView from that tag.
				if (convertView == null || convertView.getTag() == null) {
					convertView = newView(activity.getApplicationContext(), cursor, parent);
				}
				bindView(convertView, activity.getApplicationContext(), cursor);
				// Selection takes precedence over hidden state: a selected hidden row shows
				// list_selected, an unselected hidden row shows category_list_hidden, and any
				// other row shows category_list_normal.
				convertView.setBackgroundResource(selectedItems.keySet().contains(position) ? R.drawable.list_selected : cursor.getInt(hiddenColumn) == 1 ? R.drawable.category_list_hidden : R.drawable.category_list_normal);
				result = convertView;
			}
		}
		return result;
	}
	@Override
	public final int getViewTypeCount() {
		return 2;
	}
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view;
		CategoriesActivity activity = (CategoriesActivity) activityRef.get();
		if (activity == null) {
			view = null;
		} else {
			// The layout is chosen from the hidden flag of the cursor's current row, so the cursor
			// must already be on the row being created.
			if (cursor.getInt(hiddenColumn) == 1) {
				view = activity.getLayoutInflater().inflate(R.layout.category_list_item_hidden, parent, false);
			} else {
				view = activity.getLayoutInflater().inflate(R.layout.category_list_item, parent, false);
			}
			CategoryViewHolder holder = new CategoryViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.item_label);
			view.setTag(holder);
		}
		return view;
	}
	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;
		CategoriesActivity activity = (CategoriesActivity) activityRef.get();
		if (activity != null && !selectedItems.isEmpty()) {
			// When an action is clicked there is only one entry, because onItemCheckedStateChanged
			// finishes the mode for any other count. Its key is the list position and its value is
			// the row ID.
			int position = (Integer) selectedItems.keySet().iterator().next();
			long id = (Long) selectedItems.get(position);
			Cursor cursor = getCursor();
			// The cursor is moved onto the selected row so that the hidden and system type values
			// read below belong to it.
			if (cursor != null && cursor.moveToPosition(position)) {
				switch (item.getItemId()) {
					// rename
					case R.id.action_rename:
						// The category ID is stored on the activity before the rename dialog is
						// shown.
						activity.selectedCategoryId = id;
						activity.createDialog(400).show();
						mode.finish();
						result = true;
					break;
					// hide/unhide
					case R.id.action_hide_unhide:
						// The flag is toggled through the content resolver on the category's URI:
						// 1 becomes 0, and any other value becomes 1.
						boolean hidden = cursor.getInt(hiddenColumn) == 1; 
						if (!hidden) {
							// hide this category
							ContentValues values = new ContentValues();
							values.put("hidden_category", 1);
							activity.getContentResolver().update(ContentUris.withAppendedId(CategoryColumns.contentUri, id), values, null, null);
							ToastHelper.showMessage(activity.getApplicationContext(), R.string.hidecategory_success);
						} else {
							// unhide this category
							ContentValues values = new ContentValues();
							values.put("hidden_category", 0);
							activity.getContentResolver().update(ContentUris.withAppendedId(CategoryColumns.contentUri, id), values, null, null);
							ToastHelper.showMessage(activity.getApplicationContext(), R.string.unhidecategory_success);
						}
						notifyDataSetChanged();
						mode.finish();
						result = true;
					break;
					// delete
					case R.id.action_delete:
						int systemType = cursor.getInt(systemTypeColumn);
						// A system type of 1 refuses deletion with an error and leaves the action
						// mode open. The click is still reported as handled.
						if (systemType == 1) {
							ToastHelper.showError(activity.getApplicationContext(), R.string.deletecategory_error_systemtype);
						} else {
							ShoppingRepository repository = ShoppingRepository.getInstance();
							repository.deleteCategory(id);
							ToastHelper.showMessage(activity.getApplicationContext(), R.string.deletecategory_success);
							notifyDataSetChanged();
							mode.finish();
						}
						result = true;
					break;
				}
			}
		}
		return result;
	}
	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.category_list_contextual, menu);
		return true;
	}
	@Override
	public final void onDestroyActionMode(ActionMode mode) {
		// The selection map is emptied whenever the mode ends, so the next mode starts with no
		// selected rows.
		selectedItems = new HashMap();
	}
	@Override
	public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		Cursor cursor = getCursor();
		if (cursor != null && cursor.moveToPosition(position)) {
			if (checked) {
				// Checking the first row gives size 1 and configures the menu. Checking a second
				// row gives size 2 and finishes the mode, which clears the map. Unchecking the
				// only row gives size 0 and also finishes it.
				selectedItems.put(position, id);
			} else {
				selectedItems.remove(position);
			}
			// unless exactly one item is selected, finish action mode
			boolean finish = selectedItems.size() != 1;
			if (finish) {
				mode.finish();
			} else {
				// The cursor is already on the toggled row. A hidden row gets the show title with
				// the add icon, and a visible row gets the hide title with the close icon.
				MenuItem item = mode.getMenu().getItem(1);
				// both are visible all the time
				mode.getMenu().getItem(0).setVisible(true);
				item.setVisible(true);
				// item 2 - hide or unhide
				boolean hidden = cursor.getInt(hiddenColumn) == 1;
				item.setIcon(hidden ? android.R.drawable.ic_menu_add : android.R.drawable.ic_menu_close_clear_cancel);
				item.setTitle(hidden ? R.string.cmd_shoppinglist_hidden_show : R.string.cmd_shoppinglist_hidden_hide);
				notifyDataSetChanged();
			}
		}
	}
	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu is unchanged here, because menu items are adjusted
		// in onItemCheckedStateChanged.
		return false;
	}
	@Override
	public final Cursor swapCursor(Cursor cursor) {
		// update column references
		if (cursor != null && cursor.getCount() > 0 && idColumn == -1) {
			idColumn = cursor.getColumnIndex(BaseColumns._ID);
			titleColumn = cursor.getColumnIndex("category_title");
			systemTypeColumn = cursor.getColumnIndex("system_type");
			hiddenColumn = cursor.getColumnIndex("hidden_category");
		}
		return super.swapCursor(cursor);
	}
}
