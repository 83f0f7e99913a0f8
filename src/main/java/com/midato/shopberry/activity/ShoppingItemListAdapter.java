/*
 * Binds shopping list item rows for one of CurrentListActivity's two lists, chosen by unchecked,
 * and drives that list's contextual action mode. swapCursor caches the column indexes and tracks
 * when the unchecked list has just become empty; checkAutoCheckout later turns that state into a
 * checkout dialog. bindView draws the category headers, quantity, price, comment and selection
 * highlight from the show flags and selectedItems. The action callbacks copy the selected row's
 * data into fields of the activity before opening its dialogs, and the activity reads totals and
 * product ids from the current cursor.
 */
package com.midato.shopberry.activity;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midato.shopberry.R;
import com.midato.shopberry.util.AppFont;
import com.midato.shopberry.util.CurrencyFormatter;
import com.midato.shopberry.view.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter of the unchecked list and of the basket list. The cursor holds the rows of
 * ShoppingListItemContract.PROJECTION_ALL; each row shows its category above the first item of
 * that category. It is also the lists' multi-choice listener for the contextual actions.
 */
final class ShoppingItemListAdapter extends CursorAdapter implements
		AbsListView.MultiChoiceModeListener, PinnedHeaderListView.PinnedHeaderAdapter {

	/**
	 * Supplies the dialogs, the photo loader and the highlight color, and holds the fields that
	 * the actions fill in before a dialog opens.
	 */
	final CurrentListActivity activity;
	/** True for the unchecked list, false for the basket. */
	final boolean unchecked;

	/**
	 * The column indexes stay -1 until swapCursor sees a cursor, and each new non-null cursor
	 * refreshes them; the first three are package-visible.
	 */
	int priceColumn = -1;
	int quantityColumn = -1;
	int productIdColumn = -1;
	private int measureColumn = -1;
	private int commentColumn = -1;
	private int categoryColumn = -1;
	private int nameColumn = -1;
	private int photoIdColumn = -1;
	private int photoNameColumn = -1;

	/**
	 * The display flags default to on and their setters redraw the rows, while the two checkout
	 * flags take effect only at the next checkAutoCheckout.
	 */
	private boolean showQuantity = true;
	private boolean showPrice = true;
	private boolean showComments = true;
	private boolean autoCheckout = true;
	private boolean confirmCheckout = true;
	/**
	 * Set when the unchecked list went from some items to none; cleared once checkout is offered.
	 */
	private boolean emptied = false;

	/** Selected positions mapped to item ids. */
	private Map<Integer, Long> selectedItems = new HashMap<Integer, Long>();

	ShoppingItemListAdapter(CurrentListActivity activity, boolean unchecked) {
		super(activity, null, false);
		this.activity = activity;
		this.unchecked = unchecked;
	}

	final void setShowQuantity(boolean showQuantity) {
		this.showQuantity = showQuantity;
		notifyDataSetChanged();
	}

	final void setShowPrice(boolean showPrice) {
		this.showPrice = showPrice;
		notifyDataSetChanged();
	}

	final void setShowComments(boolean showComments) {
		this.showComments = showComments;
		notifyDataSetChanged();
	}

	final void setAutoCheckout(boolean autoCheckout) {
		this.autoCheckout = autoCheckout;
	}

	final void setConfirmCheckout(boolean confirmCheckout) {
		this.confirmCheckout = confirmCheckout;
	}

	final void setSelectedItems(Map<Integer, Long> items) {
		// A null map is replaced by an empty one, so selectedItems is never null. A non-null map
		// is kept by reference, not copied.
		selectedItems = items == null ? new HashMap<Integer, Long>() : items;
	}

	/** Drops the selection before a new query. */
	final void reset() {
		setSelectedItems(null);
	}

	/** Requeries the cursor, which redraws the list. */
	final void refreshList() {
		Cursor cursor = getCursor();
		// A missing or closed cursor is left alone, so a refresh after the cursor is gone does
		// nothing.
		if (cursor != null && !cursor.isClosed()) {
			cursor.requery();
		}
	}

	final int getItemCount() {
		return getCount();
	}

	/** Sum of the item prices. */
	final double getTotalPrice() {
		double total = 0;
		Cursor cursor = getCursor();
		// With no cursor, getCount is 0, so the loop reads nothing and the total is 0; afterwards
		// the cursor is left on the last row. Prices of 1.5, 2 and 0 sum to 3.5.
		for (int i = 0; i < getCount() && cursor.moveToPosition(i); i++) {
			total += cursor.getDouble(priceColumn);
		}
		return total;
	}

	final List<Integer> getProductIds() {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = getCursor();
		for (int i = 0; i < getCount() && cursor.moveToPosition(i); i++) {
			// Each product id is narrowed from long to int.
			ids.add((int) cursor.getLong(productIdColumn));
		}
		return ids;
	}

	/**
	 * Auto checkout: once the unchecked list has become empty while the basket is not, checkout
	 * starts, after a question when confirmation is on.
	 */
	final void checkAutoCheckout() {
		// Checkout is offered only while the basket adapter exists and still holds items.
		if (emptied && autoCheckout && activity.checkedAdapter != null
				&& !activity.checkedAdapter.isEmpty()) {
			// The flag is cleared before the dialog shows, so one emptying offers checkout only
			// once, even if more empty cursors arrive.
			emptied = false;
			activity.createDialog(confirmCheckout
					? CurrentListActivity.DIALOG_SHOW_ARE_YOU_SURE_CHECKOUT_AND_DELETE
					: CurrentListActivity.DIALOG_CHECKOUT).show();
		}
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Counted from the old cursor, before the swap.
		boolean hadItems = getCount() > 0;
		if (newCursor != null) {
			priceColumn = newCursor.getColumnIndex("price");
			quantityColumn = newCursor.getColumnIndex("quantity");
			productIdColumn = newCursor.getColumnIndex("product_id");
			measureColumn = newCursor.getColumnIndex("measure");
			commentColumn = newCursor.getColumnIndex("comment");
			categoryColumn = newCursor.getColumnIndex("category_title");
			nameColumn = newCursor.getColumnIndex("product_name");
			photoIdColumn = newCursor.getColumnIndex("photo_id");
			photoNameColumn = newCursor.getColumnIndex("photo_name");
		}
		// For example, an unchecked list showing 3 items that receives an empty cursor sets
		// emptied to true, and a further empty cursor keeps it true. A non-empty or null cursor
		// clears it, and it is always false for the basket adapter.
		emptied = unchecked && newCursor != null && newCursor.getCount() == 0 && (hadItems || emptied);
		return super.swapCursor(newCursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = activity.getLayoutInflater().inflate(R.layout.shopping_list_item, parent, false);
		((TextView) view.findViewById(R.id.item_name)).setTypeface(AppFont.HANDWRITING_FONT.getTypeface());
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int position = cursor.getPosition();
		// Rows with no category share the category_no_category text, so they fall under one
		// header.
		String category = categoryOf(cursor);
		// The category shows above the first item of each category.
		boolean firstOfCategory = position == 0
				|| !(cursor.moveToPosition(position - 1) && category.equals(categoryOf(cursor)));
		// Checking the previous row moved the shared cursor, so it is put back before the other
		// columns are read. Categories Dairy, Dairy, Fruit give headers on rows 0 and 2.
		cursor.moveToPosition(position);
		TextView header = (TextView) view.findViewById(R.id.category_header);
		header.setText(category);
		header.setVisibility(firstOfCategory ? View.VISIBLE : View.GONE);

		((TextView) view.findViewById(R.id.item_name)).setText(cursor.getString(nameColumn));
		activity.listDisplayHelper.loadPhoto((ImageView) view.findViewById(R.id.item_photo),
				cursor.getLong(photoIdColumn), cursor.getString(photoNameColumn), position);

		String measure = cursor.getString(measureColumn);
		// A measure such as kg is appended after one space; with no measure, only the number
		// shows.
		setText(view, R.id.item_quantity, showQuantity, CurrencyFormatter.formatNumber(cursor.getDouble(quantityColumn))
				+ (measure == null ? "" : " " + measure));
		double price = cursor.getDouble(priceColumn);
		// A price of 0 or less stays hidden even when prices are shown.
		setText(view, R.id.item_price, showPrice && price > 0, CurrencyFormatter.formatCurrency(price));
		String comment = cursor.getString(commentColumn);
		// A comment of only spaces counts as empty and stays hidden.
		setText(view, R.id.item_comment, showComments && comment != null && comment.trim().length() > 0, comment);

		// The highlight is looked up by position, matching how selectedItems is keyed.
		view.findViewById(R.id.item_row).setBackgroundColor(
				selectedItems.containsKey(position) ? activity.highlightColor : Color.TRANSPARENT);
	}

	private static void setText(View row, int id, boolean shown, String text) {
		TextView view = (TextView) row.findViewById(id);
		// The text is set even when the view is hidden, so a recycled row does not keep the
		// previous row's text.
		view.setText(text);
		view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	private String categoryOf(Cursor cursor) {
		String category = cursor.getString(categoryColumn);
		return category != null ? category : activity.getString(R.string.category_no_category);
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		// getItem moves the cursor to position, so the header names that row's category; the item
		// part of the reused row layout is hidden.
		Cursor cursor = (Cursor) getItem(position);
		TextView title = (TextView) header.findViewById(R.id.category_header);
		title.setText(categoryOf(cursor));
		title.setVisibility(View.VISIBLE);
		View row = header.findViewById(R.id.item_row);
		if (row != null) {
			row.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.current_list_item_contextual, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False: the menu's visibility is changed in onItemCheckedStateChanged instead.
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		if (checked) {
			// The selection is keyed by position, so it describes rows of the current cursor.
			selectedItems.put(position, id);
		} else {
			selectedItems.remove(position);
		}
		// Edit, quantity and price act on one item only.
		boolean single = selectedItems.size() == 1;
		Menu menu = mode.getMenu();
		menu.findItem(R.id.action_edit).setVisible(single);
		menu.findItem(R.id.action_quantity).setVisible(single);
		menu.findItem(R.id.action_price).setVisible(single);
		// Redraws the rows so the highlight follows the selection.
		notifyDataSetChanged();
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (selectedItems.isEmpty()) {
			return false;
		}
		// The single-item actions are visible only while exactly one row is selected, so the first
		// key is that row; copy, move and delete use every selected id.
		int position = selectedItems.keySet().iterator().next();
		long id = selectedItems.get(position);
		switch (item.getItemId()) {
		case R.id.action_edit:
			activity.editItem(id);
			break;
		case R.id.action_quantity: {
			Cursor cursor = (Cursor) getItem(position);
			// The name, price, id and position are stored on the activity before createDialog
			// builds the quantity dialog.
			activity.currentItemName = cursor.getString(nameColumn);
			activity.currentItemPrice = cursor.getDouble(priceColumn);
			activity.selectedItemId = id;
			activity.selectedPosition = position;
			activity.createDialog(CurrentListActivity.DIALOG_QUANTITY).show();
			break;
		}
		case R.id.action_price:
			activity.selectedItemId = id;
			activity.selectedPosition = position;
			activity.createDialog(CurrentListActivity.DIALOG_PRICE_EDIT).show();
			break;
		case R.id.action_copy:
		case R.id.action_move: {
			// The ids are copied because the selection map is replaced when the mode ends.
			activity.selectedIds = new ArrayList<Long>(selectedItems.values());
			// The dialog is null when there is no other list; a toast has said so.
			Dialog dialog = activity.createDialog(item.getItemId() == R.id.action_copy
					? CurrentListActivity.DIALOG_COPY_ITEM : CurrentListActivity.DIALOG_MOVE_ITEM);
			if (dialog != null) {
				dialog.show();
			}
			break;
		}
		case R.id.action_delete:
			activity.deleteItems(new ArrayList<Long>(selectedItems.values()));
			break;
		default:
			return false;
		}
		// Ending the mode calls onDestroyActionMode, which clears the selection and redraws the
		// rows.
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Installs a new empty map; a map handed in through setSelectedItems is left as it was.
		setSelectedItems(null);
		notifyDataSetChanged();
	}
}
