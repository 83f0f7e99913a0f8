/*
 * Fills the action bar spinner with the shopping lists from a cursor and acts on a pick. A
 * different list id becomes the current list: it is written into the activity's intent and the
 * "shberyprefs" preferences, both item adapters are emptied, and both item queries run again.
 * findPositionById turns a list id back into a spinner row.
 */
package com.midato.shopberry.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.midato.shopberry.provider.ShoppingListContract;

/**
 * Adapter of the action bar spinner that switches between shopping lists. The cursor holds the
 * rows of ShoppingListContract.ALARM_PROJECTION.
 */
final class ShoppingListSpinnerAdapter extends CursorAdapter implements AdapterView.OnItemSelectedListener {

	final CurrentListActivity activity;
	/**
	 * Column indexes are read once from the first cursor, so any later cursor must have the same
	 * columns.
	 */
	final int idColumn;
	final int titleColumn;
	final int dateColumn;

	ShoppingListSpinnerAdapter(CurrentListActivity activity, Cursor cursor) {
		super(activity, cursor, false);
		this.activity = activity;
		idColumn = cursor.getColumnIndex(ShoppingListContract._ID);
		titleColumn = cursor.getColumnIndex(ShoppingListContract.TITLE);
		dateColumn = cursor.getColumnIndex(ShoppingListContract.EXPIRED_TIME);
	}

	/**
	 * Position of the list with the given id, or 0 when no row has it.
	 */
	final int findPositionById(long id) {
		// Walks the rows from 0 until moveToPosition fails, which leaves the cursor on the match
		// or past the end; a null cursor or no match gives 0.
		Cursor cursor = getCursor();
		for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
			if (cursor.getLong(idColumn) == id) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Uses the action bar's themed context rather than the given one, so the rows take the
		// action bar's theme.
		return LayoutInflater.from(activity.getActionBar().getThemedContext()).inflate(
				android.R.layout.simple_spinner_item, parent, false);
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(activity.getActionBar().getThemedContext()).inflate(
				android.R.layout.simple_spinner_dropdown_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(titleColumn));
	}

	/**
	 * Another list switches the screen to it and is stored as the current list.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// CursorAdapter.getItem moves the cursor to the position and returns it.
		Cursor cursor = (Cursor) getItem(position);
		activity.currentListName = cursor.getString(titleColumn);
		// Picking the list already shown updates only the name.
		if (id != activity.shoppingListId) {
			activity.shoppingListId = id;
			activity.getIntent().putExtra("shopping_list", id);
			activity.getSharedPreferences("shberyprefs", Context.MODE_PRIVATE).edit()
					.putLong("current_list_id", id).commit();
			// Both adapters are emptied and their selections dropped before the queries start, so
			// no row of the old list stays visible or selected.
			activity.checkedAdapter.changeCursor(null);
			activity.checkedAdapter.setSelectedItems(null);
			activity.uncheckedAdapter.changeCursor(null);
			activity.uncheckedAdapter.setSelectedItems(null);
			// UncheckedQueryHandler displays its result only while this flag is set.
			activity.showingUnchecked = true;
			activity.startUncheckedQuery();
			activity.startCheckedQuery();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
