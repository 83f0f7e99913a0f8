/*
 * Lists every product sorted by name, using a CursorLoader on ProductColumns.contentUri and
 * binding the rows with the nested ProductAdapter. Photos come from a ListDisplayHelper that is
 * resumed, paused and shut down along with the activity. A tap opens EditProductActivity for the
 * row's id. A long press starts a contextual action mode whose delete action passes every checked
 * id to ShoppingRepository.deleteProducts. checkedIds is called once, in onCreate, and decides
 * whether the rows show check boxes.
 */
package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ProductColumns;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.util.ListDisplayHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * All products with photo and category. A tap edits the product; the contextual action deletes
 * the selected products (and their items on the lists).
 */
public class ProductsActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {

	ListView listView;
	ProductAdapter adapter;
	/**
	 * Created in onCreate and shared with the adapter, which asks it for each row's photo.
	 */
	private ListDisplayHelper photoLoader;

	/**
	 * The product ids the rows show checked; null: no check boxes.
	 */
	Set<Long> checkedIds() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products_activity);
		setTitle(R.string.products_activity_title);
		photoLoader = new ListDisplayHelper(getApplicationContext());
		// The adapter starts without a cursor; onLoadFinished supplies one. The set returned by
		// checkedIds is kept for the adapter's lifetime.
		adapter = new ProductAdapter(this, photoLoader, checkedIds());
		listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		// Modal multiple choice lets a long press start the action mode handled by this activity;
		// getCheckedItemIds works because CursorAdapter reports stable ids.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		// After a configuration change, loader 0 reconnects to its existing cursor instead of
		// querying again.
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
				null, null, "product.product_name ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor; unlike changeCursor,
		// swapCursor does not close the old cursor.
		adapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, EditProductActivity.class);
		// The id is the row's _id, which CursorAdapter returns as the item id.
		intent.putExtra("product_id", id);
		startActivity(intent);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.products_contextual, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False: the menu inflated in onCreateActionMode needs no update.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() != R.id.action_delete) {
			return false;
		}
		List<Long> productIds = new ArrayList<Long>();
		// getCheckedItemIds returns a primitive long array, so the ids are boxed into a list for
		// the repository.
		for (long id : listView.getCheckedItemIds()) {
			productIds.add(id);
		}
		ShoppingRepository.deleteProducts(productIds);
		// Finishing the mode ends the selection.
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
	}

	/**
	 * Rows of ProductColumns.listProjection: photo, name and category. With a set of checked
	 * product ids (AddProductToListActivity) each row also shows whether its product is in it.
	 */
	static final class ProductAdapter extends CursorAdapter {

		private final Activity activity;
		private final ListDisplayHelper photoLoader;
		private final Set<Long> checkedIds;

		ProductAdapter(Activity activity, ListDisplayHelper photoLoader, Set<Long> checkedIds) {
			super(activity, null, 0);
			this.activity = activity;
			this.photoLoader = photoLoader;
			this.checkedIds = checkedIds;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			// The id is read once and used both for the photo request and for the checked state.
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			((TextView) view.findViewById(R.id.product_name)).setText(cursor.getString(cursor
					.getColumnIndex("product_name")));
			((TextView) view.findViewById(R.id.category)).setText(cursor.getString(cursor
					.getColumnIndex("category_title")));
			photoLoader.loadPhoto((ImageView) view.findViewById(R.id.product_photo),
					cursor.getLong(cursor.getColumnIndex("photo_id")),
					cursor.getString(cursor.getColumnIndex("photo_name")), id);
			// Without a set, the check box is left as the layout inflates it. With a set, every
			// bind resets the box, so a recycled row shows the current membership.
			if (checkedIds != null) {
				CheckBox checked = (CheckBox) view.findViewById(R.id.checked);
				checked.setVisibility(View.VISIBLE);
				checked.setChecked(checkedIds.contains(id));
			}
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The row is inflated without being attached, so the list view adds it itself.
			return activity.getLayoutInflater().inflate(R.layout.product_list_item, parent, false);
		}
	}
}
