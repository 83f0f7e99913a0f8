/*
 * Hides the keyboard, trims the typed text and passes it to the activity's saveItem as the comment
 * column. The view given at construction must contain the item_comment field.
 */
package com.midato.shopberry.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.midato.shopberry.R;

/**
 * Saves the comment typed in EditShoppingListItemActivity's comment dialog.
 */
final class CommentSaveListener implements DialogInterface.OnClickListener {

	private final EditShoppingListItemActivity activity;
	private final View view;

	CommentSaveListener(EditShoppingListItemActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EditText text = (EditText) view.findViewById(R.id.item_comment);
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(text.getWindowToken(), 0);
		ContentValues values = new ContentValues();
		// Trimming turns a comment of only spaces into an empty string, which is still saved.
		values.put("comment", text.getText().toString().trim());
		activity.saveItem(values);
	}
}
