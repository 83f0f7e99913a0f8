/*
 * Saves the label typed into a text input dialog. The label is trimmed, and when it is not blank
 * it goes to the shared repository with the activity's selectedCategoryId. The soft keyboard is
 * then hidden and the dialog cancelled.
 */
package com.midato.shopberry.activity;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingRepository;

/**
 * The click listener of the CategoriesActivity's text input dialog
 */
final class AddCategoryClickListener implements DialogInterface.OnClickListener {

	final CategoriesActivity activity;
	/**
	 * The view of the text input dialog
	 */
	private View dialogView;
	
	/**
	 * Constructor
	 */
	private AddCategoryClickListener(CategoriesActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Constructor
	 */
	public AddCategoryClickListener(CategoriesActivity activity, View view) {
		this(activity);
		// The dialog view must be set before any click, because onClick looks up the label field
		// in it each time.
		dialogView = view; 
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EditText text = (EditText) dialogView.findViewById(R.id.item_label);
		String title = text.getText().toString();
		title = title != null ? title.trim() : title;
		// A whitespace-only entry such as "  " trims to empty, so nothing is saved and the
		// keyboard and dialog are left as they are.
		if (title != null && !"".equals(title)) {
			ShoppingRepository repository = ShoppingRepository.getInstance();
			repository.saveCategory(title, activity.selectedCategoryId);
			InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(text.getWindowToken(), 0);
			dialog.cancel();
		}
	}
	
}
