package com.midato.shopberry.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * The categories (_id, category_title) as single choice rows, for the category dialog of
 * EditProductActivity.
 */
public final class CategoryCursorAdapter extends CursorAdapter {

	public CategoryCursorAdapter(Context context, Cursor cursor) {
		// Automatic requery is off; the owner supplies a new cursor when the categories change.
		super(context, cursor, false);
	}

	/**
	 * The position of the category with the given id, or -1 when no row has it.
	 */
	public final int positionOf(long categoryId) {
		Cursor cursor = getCursor();
		// getItemId reads the cursor's _id at row i. The result is -1 when no row matches, so no
		// category appears checked.
		for (int i = 0; i < cursor.getCount(); i++) {
			if (getItemId(i) == categoryId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The row's root is itself a TextView (CheckedTextView), so no findViewById is needed. The
	 * column is looked up by name for every row.
	 */
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(cursor.getColumnIndex("category_title")));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(
				android.R.layout.simple_list_item_single_choice, parent, false);
	}
}
