package com.midato.shopberry.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.util.CurrencyFormatter;

/**
 * Saves the unit price typed in EditShoppingListItemActivity's unit price dialog; the price
 * follows (price = unit price x quantity).
 */
final class UnitPriceSaveListener implements DialogInterface.OnClickListener {

	private final EditShoppingListItemActivity activity;
	private final View view;

	UnitPriceSaveListener(EditShoppingListItemActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		double unitPrice = CurrencyFormatter.parseNumber(((EditText) view
				.findViewById(R.id.item_unit_price)).getText().toString());
		// This uses the same price rule as EditProductActivity. For example, quantity 4 at unit
		// price 1.5 gives a price of 6.
		activity.saveItem(EditProductActivity.priceValues(
				activity.cursor.getDouble(activity.quantityColumn), unitPrice, 0, false));
	}
}
