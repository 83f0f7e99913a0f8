package com.midato.shopberry.activity;

import android.view.View;

/**
 * OK of the default list dialog (500); it does the same work as AddListListener.
 */
final class AddDefaultListListener extends AddListListener {

	/**
	 * Only the type differs; onClick is final in AddListListener.
	 */
	AddDefaultListListener(ShoppingListsActivity activity, View view) {
		super(activity, view);
	}
}
