package com.midato.shopberry.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingListItemContract;
import com.midato.shopberry.util.CurrencyFormatter;

/**
 * OK button of the quantity dialog (R.layout.dialog_quantity): saves the quantity and the price of
 * the selected item and recalculates the list's total.
 */
final class QuantityDialogListener implements DialogInterface.OnClickListener {

	final CurrentListActivity activity;
	private final View view;

	QuantityDialogListener(CurrentListActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		double quantity = CurrencyFormatter.parseNumber(
				((EditText) view.findViewById(R.id.item_quantity)).getText().toString());
		double price = CurrencyFormatter.parseNumber(
				((EditText) view.findViewById(R.id.item_price)).getText().toString());
		// A quantity of 0 or less counts as 1, and a negative price as 0, as in PriceEditListener.
		if (quantity <= 0) {
			// This also keeps the division below from dividing by zero.
			quantity = 1;
		}
		if (price < 0) {
			price = 0;
		}
		ContentValues values = new ContentValues();
		values.put("quantity", quantity);
		values.put("price", price);
		// For example, quantity 3 and price 4.50 give a unit price of 1.50.
		values.put("unit_price", price / quantity);
		activity.getContentResolver().update(
				ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, activity.selectedItemId),
				values, null, null);
		// This runs after the item update, so the list total includes the new price.
		activity.getContentResolver().update(
				ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI,
						activity.shoppingListId), null, null, null);
		// Only the list whose view has an adapter set is requeried. The requery is synchronous, so
		// updateTotals reads the new rows.
		if (activity.uncheckedListView.getAdapter() != null) {
			activity.uncheckedAdapter.refreshList();
		} else {
			activity.checkedAdapter.refreshList();
		}
		activity.updateTotals();
	}
}
