package com.midato.shopberry.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;

import com.midato.shopberry.R;
import com.midato.shopberry.util.NetworkChecker;
import com.midato.shopberry.provider.ProductColumns;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.ui.ToastHelper;

/**
 * Asynchronous task to add a new product with a barcode.
 * The task will 
 * 1) look up the barcode id in the local database
 * 2) if found, add the product item to the list (result -1)
 * 3) if no product found, look up barcode id online if network available
 * 4) if found online, add the product and its item to the local list (result is the product ID)
 */
final class AddProductTask extends AsyncTask<String, Void, Long> {
	
	/**
	 * Guards barcode, which is written on the background thread and read by getBarcode from other
	 * threads.
	 */
	private final Object lock = new Object();
	/**
	 * The current running activity
	 */
	final CurrentListActivity activity;
	/**
	 * The barcode ID
	 */
	private String barcode;
	/**
	 * Constructor
	 */
	AddProductTask(CurrentListActivity activity) {
	    this.activity = activity;
	}
	/**
	 * Add product by barcode
	 * @param barcode the barcode ID
	 */
	private Long addProductByBarcode(String... barcode) {

		Log.d("Shopberry Activity [ShoppingList]", "Start AddProductTask: doInBackground");

	    try
	    {
	    	synchronized (lock) {
		    	this.barcode = barcode[0];
			}
		    // 1. search locally
		    ShoppingRepository repository = ShoppingRepository.getInstance();
		    long productId = repository.findProductIdByBarcode(this.barcode);
		    // A non-positive ID means the barcode is not stored locally.
		    if (productId <= 0) {
		    	// 2. search online if online
		    	if (NetworkChecker.getInstance().isOnline(activity.getApplicationContext())) {
		        	// 3. perform online lookup and set relevant fields
		        	ProductColumns foundProduct = com.midato.shopberry.scan.ProductLookup.create(activity.getApplicationContext(), "all").findByBarcode(this.barcode);
		        	if (foundProduct != null) {
		        		// Zero is passed as the category ID for a product found online.
		        		long rowProductId = repository.findOrCreateProduct(foundProduct.getProductName(), null, 0L, foundProduct.getBarcode());
		        		if (rowProductId > 0L) {
		        			long rowItemId = repository.addItemToList(rowProductId, null, 1, 0, 0, foundProduct.getDescription(), activity.shoppingListId);
		        			if (rowItemId > 0L) {
		        				// A positive result tells onPostExecute to open the edit screen
		        				// for the new product.
		        				productId = rowProductId;
		        			} else {
		        				// -2 marks any failure to store the product or its list item.
		        				productId = -2L;
		        			}
		        		} else {
		            		productId = -2L;
		        		}
		        	} else {
		        		productId = -2L;
		        	}
			    } else {
			    	// -3 means no network, so the online lookup was skipped.
			    	productId = -3L;
			    }
			} else {
				long rowItemId = repository.addProductToListWithMeasure(productId, activity.shoppingListId);
				if (rowItemId > 0L) {
					// no error
					productId = -1L;
				} else {
					productId = -2L;
				}
			}
		    return productId;
	    } catch (Throwable tr) {
	    	Log.e("Shopberry Activity [ShoppingList]", "Can not find product with barcode ID=" + this.barcode);
	    	Log.e("Shopberry Activity [ShoppingList]", String.valueOf(tr.getMessage()));
	    } finally {
	    	Log.d("Shopberry Activity [ShoppingList]", "Stop AddProductTask: doInBackground");
	    }
	    // Reached only after an exception, which is reported as the general error -2.
	    return -2L;
	}
	/**
	 * @return the barcode
	 */
	public final String getBarcode() {
		synchronized (lock) {
			return barcode;
		}
	}
	@Override
	public final Long doInBackground(String... barcode) {
		return addProductByBarcode(barcode);
	}
	@Override
	public final void onCancelled() {
		// Hides the progress panel the same way a finished task does.
		activity.displayUncheckedList(activity.progressPanel);
	}
	@Override
	public final void onPostExecute(Long result) {
		Log.d("Shopberry Activity [ShoppingList]", "onPostExecute result=" + result);
		activity.displayUncheckedList(activity.progressPanel);
		// Result codes: above 0 new product ID, -1 added from the local store, -2 error, -3 no
		// network.
		if (result > 0) {
			// go into the edit screen for this product
        	activity.collapseSearch();
        	Intent intent = new Intent();
        	intent.setClass(activity, EditProductActivity.class);
        	intent.putExtra("product_id", result);
        	activity.startActivity(intent);
        } else if (result == -1L) {
        	// no error
        	ToastHelper.showMessage(activity.getApplicationContext(), R.string.addproduct_duplicate_item);
        	// refresh both lists
        	if (activity.uncheckedAdapter != null) {
        		activity.uncheckedAdapter.refreshList();
        	}
        	if (activity.checkedAdapter != null) {
        		activity.checkedAdapter.refreshList();
        	}
        	// update the item counts and totals
        	activity.updateTotals();
			activity.displayUncheckedList();
		} else if (result == -3L) {
			ToastHelper.showError(activity.getApplicationContext(), R.string.addproduct_error_no_network);
		} else if (result == -2L) {
			ToastHelper.showError(activity.getApplicationContext(), R.string.addproduct_error);
		}
	}
	@Override
	public final void onPreExecute() {
		// The progress panel is inflated from its stub only once and reused by later tasks through
		// progressPanel.
		if (activity.progressPanel == null) {
			ViewStub panelStub = (ViewStub) activity.findViewById(R.id.progress_panel_bottom);
			activity.progressPanel = panelStub.inflate();
			ProgressBar bar = (ProgressBar) activity.progressPanel.findViewById(R.id.panel_progress);
			bar.setIndeterminate(true);
			View cancel = activity.progressPanel.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					activity.cancelAddProductTask();
				}
			});
		}
		activity.showView(activity.progressPanel);
	}
	
}
