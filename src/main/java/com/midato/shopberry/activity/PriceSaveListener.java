/*
 * Handles OK in a list item's price dialog: it parses the price typed in the item_unit_price field
 * and saves it through saveItem, with the quantity taken from the activity's cursor.
 */
package com.midato.shopberry.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.util.CurrencyFormatter;

/**
 * Saves the price typed in EditShoppingListItemActivity's price dialog; the unit price follows
 * (unit price = price / quantity).
 */
final class PriceSaveListener implements DialogInterface.OnClickListener {

	private final EditShoppingListItemActivity activity;
	private final View view;

	PriceSaveListener(EditShoppingListItemActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		double price = CurrencyFormatter.parseNumber(((EditText) view
				.findViewById(R.id.item_unit_price)).getText().toString());
		// This uses the same priceValues as the product screen, so both screens derive the values
		// the same way; a quantity of 4 and a price of 10 give a unit price of 2.5.
		activity.saveItem(EditProductActivity.priceValues(
				activity.cursor.getDouble(activity.quantityColumn), 0, price, true));
	}
}
