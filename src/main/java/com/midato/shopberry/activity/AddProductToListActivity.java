/*
 * Reads the list id and the ids of the products already on it from the intent, then lets
 * ProductsActivity build the screen. The id set is the checked state the base class reads through
 * checkedIds. Each tap changes the list in the repository, updates the set to match, and redraws
 * the rows.
 */
package com.midato.shopberry.activity;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ProductColumns;
import com.midato.shopberry.provider.ShoppingRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The products of the categories that are not hidden, by category then name, those on the list
 * (extra shopping_list) checked. A tap puts the product on the list or takes it off.
 */
public class AddProductToListActivity extends ProductsActivity {

	private long shoppingListId;
	private final Set<Long> productIds = new HashSet<Long>();

	@Override
	Set<Long> checkedIds() {
		return productIds;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		shoppingListId = getIntent().getLongExtra("shopping_list", 0);
		// The Integer extras are widened to long because onItemClick gets long ids, and a set of
		// Integer keys would never match them. A missing extra leaves the set empty, so no row
		// starts checked.
		ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra("shoppingListProductIds");
		if (ids != null) {
			for (Integer id : ids) {
				productIds.add(id.longValue());
			}
		}
		super.onCreate(savedInstanceState);
		setTitle(R.string.add_products_activity_title);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// RESULT_OK is set once, at the start, so the caller gets it however the screen is closed.
		setResult(RESULT_OK);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, ProductColumns.contentUri, ProductColumns.listProjection,
				"product_category.hidden_category=?", new String[] { "0" },
				"product_category.category_title ASC, product.product_name ASC");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// remove returns true only when the product was checked, so this one call both tests the
		// state and unchecks it.
		if (productIds.remove(id)) {
			ShoppingRepository.removeProductFromList(id, shoppingListId);
		} else {
			ShoppingRepository.addProductToListWithMeasure(id, shoppingListId);
			productIds.add(id);
		}
		adapter.notifyDataSetChanged();
	}
}
