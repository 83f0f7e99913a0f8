package com.midato.shopberry.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingRepository;

/**
 * OK of the new list dialog (505): creates a list with the typed title, or finds the list that
 * already has it, and hides the keyboard.
 */
class AddListListener implements DialogInterface.OnClickListener {

	final ShoppingListsActivity activity;
	final View view;

	AddListListener(ShoppingListsActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EditText text = (EditText) view.findViewById(R.id.dialogfield);
		ShoppingRepository.findOrCreateList(activity, text.getText().toString(), true);
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The field's window token names the dialog's window, the one showing the keyboard.
		manager.hideSoftInputFromWindow(text.getWindowToken(), 0);
	}
}
