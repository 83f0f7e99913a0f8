/*
 * Handles the confirm click of a price-editing dialog. It reads the typed price from the dialog's
 * view and divides it by the selected item's quantity to get a unit price. It then writes price,
 * unit price and quantity to the shopping list item and, in a second update, to the item's product
 * through the content resolver. Between the two writes it asks the provider to recalculate the
 * list's total price. It then refreshes whichever adapter is on screen and the activity's total.
 * The activity's selectedPosition, selectedItemId and shoppingListId must already point at the row
 * the dialog was opened for.
 */
package com.midato.shopberry.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ProductColumns;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingListItemContract;
import com.midato.shopberry.util.CurrencyFormatter;

final class PriceEditListener implements DialogInterface.OnClickListener {
	final CurrentListActivity activity;
	/**
	 * The dialog's inflated layout, which must contain the price_to_edit field; only the public
	 * constructor sets it.
	 */
	private View view;
	
	private PriceEditListener(CurrentListActivity activity) {
		this.activity = activity;
	}

	public PriceEditListener(CurrentListActivity _activity, View _view) {
		this(_activity);
		this.view = _view;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onClick(DialogInterface dialog, int which) {
		EditText editPriceText = (EditText)view.findViewById(R.id.price_to_edit);
		
		double newPrice = CurrencyFormatter.parseNumber(editPriceText
				.getText()
				.toString());
		
		// Negative input is stored as zero, so a typed -3 becomes a price of 0 and a unit price of
		// 0.
		if(newPrice < 0) {
			newPrice = 0;
		}
		
		// The unchecked list counts as shown when its list view has an adapter. This one flag
		// picks the adapter for both cursor reads and for the final refresh, so all three use the
		// same list and position.
		boolean  uncheckedShown = activity.uncheckedListView.getAdapter() != null;
		
		ContentValues itemVals = new ContentValues();
		
		double quantityItem = 0.0;
		if (uncheckedShown) {
			quantityItem = ((Cursor)activity.uncheckedAdapter.getItem(
					activity.selectedPosition)).getDouble(
							activity.uncheckedAdapter.quantityColumn);
		} else {
			quantityItem = ((Cursor)activity.checkedAdapter.getItem(
					activity.selectedPosition)).getDouble(
							activity.checkedAdapter.quantityColumn);
		}
		
		// A zero or negative quantity divides as 1, so the division below never divides by zero;
		// the stored quantity stays. Example: price 6.00 with quantity 4 gives unit price 1.50.
		double divisor = quantityItem;
		if(divisor <= 0) {
			divisor = 1;
		}
		
		double newUnitPrice = newPrice / divisor;
		
		itemVals.put("price", newPrice);
		itemVals.put("unit_price", newUnitPrice);
		itemVals.put("quantity", quantityItem);
		activity
			.getContentResolver()
			.update(ContentUris.withAppendedId(
					ShoppingListItemContract.CONTENT_URI, 
					activity.selectedItemId), 
					itemVals, 
					null, 
					null);
		
		activity
			.getContentResolver()
			.update(
				ContentUris.withAppendedId(
						ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI, 
				activity.shoppingListId), 
				null,	
				null,		
				null);
		
		// A fresh ContentValues with the same three values is sent to the product row, keyed by
		// the product id read from the selected cursor row.
		itemVals = new ContentValues();
		
		itemVals.put("price", newPrice);
		itemVals.put("unit_price", newUnitPrice);
		itemVals.put("quantity", quantityItem);
		
		long	productId = 0l;
		
		if (uncheckedShown) {
			productId = ((Cursor)activity.uncheckedAdapter.getItem(
						activity.selectedPosition)).getLong(
								activity.uncheckedAdapter.productIdColumn);
		} else {
			productId = ((Cursor)activity.checkedAdapter.getItem(
						activity.selectedPosition)).getLong(
								activity.checkedAdapter.productIdColumn);

		}
		activity
			.getContentResolver()
			.update(
				ContentUris.withAppendedId(
						ProductColumns.contentUri, 
						productId), 
			itemVals,	
			null,		
			null);
		
		if(uncheckedShown) {
			activity.uncheckedAdapter.refreshList();
		} else {
			activity.checkedAdapter.refreshList();
		}
		
		activity.updateTotal();
	}

}
