/*
 * Handles OK in the list rename dialog: it asks ShoppingRepository to give list listId the typed
 * title, shows lists_title_taken when the call returns false, and hides the keyboard in both
 * cases.
 */
package com.midato.shopberry.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.ui.ToastHelper;

/**
 * OK of the rename dialog (525): gives the list the typed title; a title another list has is
 * refused with an error toast.
 */
final class RenameListListener implements DialogInterface.OnClickListener {

	private final ShoppingListsActivity activity;
	private final View view;
	private final long listId;

	RenameListListener(ShoppingListsActivity activity, View view, long listId) {
		this.activity = activity;
		this.view = view;
		this.listId = listId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EditText text = (EditText) view.findViewById(R.id.dialogfield);
		// The typed text is passed as it stands, without trimming.
		if (!ShoppingRepository.renameList(text.getText().toString(), listId)) {
			ToastHelper.showErrorToast(activity.getApplicationContext(), R.string.lists_title_taken);
		}
		// This runs after the rename attempt, so the keyboard closes whether or not the title was
		// accepted.
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(text.getWindowToken(), 0);
	}
}
