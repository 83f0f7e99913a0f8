package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.midato.shopberry.provider.ShoppingRepository;

/**
 * The searchable of the list screen's product search. A submitted search or a chosen suggestion
 * (its product name comes as the extra data; the fallback row carries the typed term) puts that
 * product on the list of extra shopping_list_id, creating the product when it is new.
 */
public class SearchProductsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// A chosen suggestion carries the product name as extra data. A typed search has none,
			// so the query text is used.
			String name = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
			if (name == null) {
				name = intent.getStringExtra(SearchManager.QUERY);
			}
			long productId = ShoppingRepository.findOrCreateProduct(name, null, 0, null);
			ShoppingRepository.addProductToListWithMeasure(productId,
					intent.getLongExtra("shopping_list_id", 0));
		}
		// This activity has no screen of its own. It finishes on every intent, including
		// non-search actions.
		finish();
	}
}
