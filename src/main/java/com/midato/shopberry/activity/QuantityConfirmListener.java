/*
 * Handles OK in the product's quantity dialog: it parses the typed quantity and saves it together
 * with the product's current unit price from the activity's cursor, so the price is derived from
 * the two.
 */
package com.midato.shopberry.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.util.CurrencyFormatter;

/**
 * Saves the quantity typed in EditProductActivity's quantity dialog; the price follows
 * (price = unit price x quantity).
 */
final class QuantityConfirmListener implements DialogInterface.OnClickListener {

	private final EditProductActivity activity;
	private final View view;

	QuantityConfirmListener(EditProductActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		double quantity = CurrencyFormatter.parseNumber(((EditText) view
				.findViewById(R.id.product_quantity)).getText().toString());
		// The price is passed as 0 and the flag as false; a unit price of 1.5 and a quantity of 4
		// give a price of 6.
		activity.saveProduct(EditProductActivity.priceValues(quantity,
				activity.cursor.getDouble(activity.unitPriceIndex), 0, false));
	}
}
