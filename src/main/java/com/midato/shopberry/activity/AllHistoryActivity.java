/*
 * Queries the history provider newest first with a managed cursor and binds each row's title,
 * checkout time, item count and total price. A tap builds the history text for that row's id. It
 * also offers to restore those products into the list whose id is stored in the shberyprefs
 * preferences under current_list_id. Clearing relies on provider notification to refresh the list.
 * Up starts a fresh Home and finishes this screen.
 */
package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.shopberry.R;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.provider.ShoppingListHistoryContract;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.ui.ToastHelper;
import com.midato.shopberry.util.CurrencyFormatter;
import com.midato.shopberry.util.DateFormats;

import java.util.Date;

/**
 * Lists the checked-out shopping lists. A tap shows the list's history text and can put its
 * products back on the current list; the menu clears the history.
 */
public class AllHistoryActivity extends Activity implements AdapterView.OnItemClickListener {

	private CursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_history_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// managedQuery ties the cursor to this activity's lifecycle, which is why it is never
		// closed here.
		final Cursor cursor = managedQuery(ShoppingListHistoryContract.CONTENT_URI,
				ShoppingListHistoryContract.PROJECTION_ALL, null, null, "checked_out_time DESC");
		adapter = new CursorAdapter(this, cursor) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return getLayoutInflater().inflate(R.layout.all_history_row, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				((TextView) view.findViewById(R.id.history_title)).setText(
						cursor.getString(cursor.getColumnIndex("title")));
				((TextView) view.findViewById(R.id.history_date)).setText(DateFormats.formatDateTime(
						new Date(cursor.getLong(cursor.getColumnIndex("checked_out_time")))));
				((TextView) view.findViewById(R.id.history_items)).setText(getString(R.string.total_items)
						+ ": " + cursor.getInt(cursor.getColumnIndex("total_items")));
				((TextView) view.findViewById(R.id.history_total)).setText(getString(R.string.list_total_price)
						+ ": " + CurrencyFormatter.formatCurrency(cursor.getDouble(cursor.getColumnIndex("total_price"))));
			}
		};
		final ListView listView = (ListView) findViewById(R.id.history_list);
		// The empty view shows in the list's place while the history cursor has no rows.
		listView.setEmptyView(findViewById(R.id.history_empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
		// The message is the full history text for the tapped row, built when the row is tapped.
		// id is final so the restore listener below can still use it after this method returns.
		new AlertDialog.Builder(this)
				.setTitle(R.string.history_title)
				.setMessage(ShoppingRepository.buildHistoryText(id))
				.setPositiveButton(R.string.history_restore, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The current list is the one CurrentListActivity last showed.
						final long listId = ShopBerryApplication.getInstance()
								.getSharedPreferences("shberyprefs", Context.MODE_PRIVATE).getLong("current_list_id", 0);
						// 0 is both the stored value for no list and the default when the key is
						// absent, so either case stops before anything is restored.
						if (listId == 0) {
							ToastHelper.showError(getApplicationContext(), R.string.select_list_first);
						} else if (ShoppingRepository.restoreHistoryToList(id, listId)) {
							ToastHelper.show(getApplicationContext(), R.string.history_restored);
						} else {
							ToastHelper.showError(getApplicationContext(), R.string.history_restore_failed);
						}
					}
				})
				.setNegativeButton(R.string.ok, null)
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.all_history_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home finishes itself when it starts this screen, so up goes back to a new Home.
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			return true;
		case R.id.menu_clear_history:
			// The provider notifies the history cursor, which requeries the list.
			if (ShoppingRepository.clearHistory()) {
				// A false result shows no toast, so a clear that fails leaves the screen
				// unchanged.
				ToastHelper.show(getApplicationContext(), R.string.history_cleared);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
