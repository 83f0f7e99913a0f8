package com.midato.shopberry.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.util.CurrencyFormatter;

/**
 * Saves the unit price typed in EditProductActivity's unit price dialog; the price follows
 * (price = unit price x quantity).
 */
final class UnitPriceConfirmListener implements DialogInterface.OnClickListener {

	private final EditProductActivity activity;
	private final View view;

	UnitPriceConfirmListener(EditProductActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		double unitPrice = CurrencyFormatter.parseNumber(((EditText) view
				.findViewById(R.id.product_price)).getText().toString());
		// The quantity is read from the product's cursor row as it stands. For example, quantity 2
		// at unit price 1.5 gives a price of 3.
		activity.saveProduct(EditProductActivity.priceValues(
				activity.cursor.getDouble(activity.quantityIndex), unitPrice, 0, false));
	}
}
