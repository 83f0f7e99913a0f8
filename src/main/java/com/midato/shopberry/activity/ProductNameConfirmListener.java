/*
 * Handles OK in the product's name dialog: it trims the typed name, hides the soft keyboard and
 * saves the name only when something remains after trimming.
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
 * Saves the name typed in EditProductActivity's name dialog; a blank name is refused.
 */
final class ProductNameConfirmListener implements DialogInterface.OnClickListener {

	private final EditProductActivity activity;
	private final View view;

	ProductNameConfirmListener(EditProductActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		EditText text = (EditText) view.findViewById(R.id.product_name);
		// Trimming makes a name of only spaces count as blank.
		String name = text.getText().toString().trim();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(text.getWindowToken(), 0);
		// The keyboard is hidden before this check, so it closes even when a blank name is
		// ignored; a saved change carries only product_name.
		if (!"".equals(name)) {
			ContentValues values = new ContentValues();
			values.put("product_name", name);
			activity.saveProduct(values);
		}
	}
}
