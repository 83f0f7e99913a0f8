package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.LoaderManager;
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
import com.midato.shopberry.util.ListDisplayHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The products of the categories that are not hidden, by category then name, those on the list
 * (extra shopping_list) checked. A tap puts the product on the list or takes it off.
 */
public class AddProductToListActivity extends Activity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private long shoppingListId;
	private final Set<Long> productIds = new HashSet<Long>();
	private ProductsActivity.ProductAdapter adapter;
	private ListDisplayHelper photoLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shoppingListId = getIntent().getLongExtra("shopping_list", 0);
		ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra("shoppingListProductIds");
		if (ids != null) {
			for (Integer id : ids) {
				productIds.add(id.longValue());
			}
		}
		setContentView(R.layout.products_activity);
		setTitle(R.string.add_products_activity_title);
		photoLoader = new ListDisplayHelper(getApplicationContext());
		adapter = new ProductsActivity.ProductAdapter(this, photoLoader, productIds);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		setResult(RESULT_OK);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		photoLoader.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		photoLoader.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		photoLoader.shutdown();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, ProductColumns.contentUri, ProductColumns.listProjection,
				"product_category.hidden_category=?", new String[] { "0" },
				"product_category.category_title ASC, product.product_name ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (productIds.remove(id)) {
			ShoppingRepository.removeProductFromList(id, shoppingListId);
		} else {
			ShoppingRepository.addProductToListWithMeasure(id, shoppingListId);
			productIds.add(id);
		}
		adapter.notifyDataSetChanged();
	}
}
