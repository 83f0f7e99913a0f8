/*
 * Handles OK in a list item's quantity dialog: it parses the dialog_quantity field and saves it
 * through saveItem, together with the item's current unit price from the activity's cursor.
 */
package com.midato.shopberry.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.util.CurrencyFormatter;

/**
 * Saves the quantity typed in EditShoppingListItemActivity's quantity dialog; the price
 * follows (price = unit price x quantity).
 */
final class QuantitySaveListener implements DialogInterface.OnClickListener {

	private final EditShoppingListItemActivity activity;
	private final View view;

	QuantitySaveListener(EditShoppingListItemActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		double quantity = CurrencyFormatter.parseNumber(((EditText) view
				.findViewById(R.id.dialog_quantity)).getText().toString());
		// This shares EditProductActivity.priceValues with the product screen; a unit price of 2
		// and a quantity of 3 give a price of 6.
		activity.saveItem(EditProductActivity.priceValues(
				quantity, activity.cursor.getDouble(activity.unitPriceColumn), 0, false));
	}
}
