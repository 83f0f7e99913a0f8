/*
 * Checks out the activity's shopping list on a background thread through the repository. Back on
 * the UI thread it dismisses the loading dialog, and on success it requeries both item lists,
 * shows the unchecked list and displays a toast.
 */
package com.midato.shopberry.activity;

import android.os.AsyncTask;
import android.util.Log;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.ui.ToastHelper;

/**
 * Asynchronous task to check out the current shopping list.
 */
final class CheckoutShoppingListTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * The current running activity
	 */
	final CurrentListActivity activity;
	/**
	 * Constructor
	 */
	CheckoutShoppingListTask(CurrentListActivity activity) {
	    this.activity = activity;
	}
	@Override
	protected final Boolean doInBackground(Void... params) {
		Log.d("Shopberry Activity [ShoppingList]", "CheckoutShoppingListTask: doInBackground()");
		// repository get singleton instance
    	ShoppingRepository repository = ShoppingRepository.getInstance();
		return repository.checkoutList(activity.shoppingListId);
	}
	@Override
	protected final void onPostExecute(Boolean result) {
		Log.d("Shopberry Activity [ShoppingList]", "CheckoutShoppingListTask: onPostExecute()");
		super.onPostExecute(result);
		// The loading dialog is dismissed whatever the result, so a failed checkout ends without
		// any message.
		activity.loadingDialog.dismiss();
		if (result) {
			activity.startUncheckedQuery();
			activity.startCheckedQuery();
			activity.displayUncheckedList();
			ToastHelper.showMessage(activity.getApplicationContext(), R.string.checkoutlist_success);
		}
	}
}
