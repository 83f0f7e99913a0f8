/*
 * Handles OK in the product's price dialog: it parses the typed price and saves it together with
 * the product's current quantity, read from the activity's cursor at quantityIndex, so the unit
 * price is derived from the two.
 */
package com.midato.shopberry.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.util.CurrencyFormatter;

/**
 * Saves the price typed in EditProductActivity's price dialog; the unit price follows
 * (unit price = price / quantity).
 */
final class PriceConfirmListener implements DialogInterface.OnClickListener {

	private final EditProductActivity activity;
	private final View view;

	PriceConfirmListener(EditProductActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		double price = CurrencyFormatter.parseNumber(((EditText) view
				.findViewById(R.id.product_price)).getText().toString());
		// The activity's cursor must be on the product's row; a quantity of 3 and a typed price of
		// 6 give a unit price of 2.
		activity.saveProduct(EditProductActivity.priceValues(
				activity.cursor.getDouble(activity.quantityIndex), 0, price, true));
	}
}
