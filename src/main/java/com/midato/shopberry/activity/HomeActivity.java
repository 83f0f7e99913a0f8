/*
 * Dashboard screen with four navigation icons and a gallery of shopping lists whose dashboard flag
 * is 1, sorted by title. setContentView triggers onContentChanged, which finds the gallery and
 * wires the icons, so the gallery exists before onCreate attaches the adapter. Each icon opens its
 * own screen and finishes this one. The add button shows dialog 229, which lists the lists whose
 * flag is 0; picking one sets its flag to 1 and refreshes the gallery.
 */
package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Gallery;

import com.flurry.android.FlurryAgent;
import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.ui.ToastHelper;

public class HomeActivity extends Activity  {
	
	/**
	 * Four drawable ids in a public array; nothing in this class reads it.
	 */
	public static final int[] ICONS = new int[] { 
		R.drawable.list_grocery_dark, 
		R.drawable.list_empty_dark,
		R.drawable.favorites,
		R.drawable.shopping_cart
	};

	private Gallery gallery;
	DashboardAdapter adapter;
	private View emptyView;
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// This runs inside setContentView, so these lookups and listeners are in place before
		// onCreate continues.
		gallery = (Gallery) findViewById(R.id.home_gallery);
		emptyView = findViewById(R.id.home_gallery_empty_view);
		gallery.setEmptyView(emptyView);
		final View shoppingListsView = findViewById(R.id.home_shopping_lists_icon);
		shoppingListsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each icon swaps its background and gives haptic feedback. It then starts its
				// target and finishes this activity, so Back does not return to the dashboard.
				v.setBackgroundResource(R.drawable.item_empty_holo);
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				Intent intent = new Intent(HomeActivity.this, ShoppingListsActivity.class);
				startActivity(intent);
				finish();
			}
		});
		final View historyView = findViewById(R.id.home_history_icon);
		historyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setBackgroundResource(R.drawable.item_empty_holo);
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				Intent intent = new Intent(HomeActivity.this, AllHistoryActivity.class);
				startActivity(intent);
				finish();
			}
		});
		final View productsView = findViewById(R.id.home_products_icon);
		productsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setBackgroundResource(R.drawable.item_empty_holo);
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				Intent intent = new Intent(HomeActivity.this, ProductsActivity.class);
				startActivity(intent);
				finish();
			}
		});
		final View settingsView = findViewById(R.id.home_settings_icon);
		settingsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setBackgroundResource(R.drawable.item_empty_holo);
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				Intent intent = new Intent(HomeActivity.this, InfoActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.home );
		// The selection keeps only lists flagged for the dashboard, and the managed cursor follows
		// the activity lifecycle.
		Cursor cursor = managedQuery(ShoppingListContract.CONTENT_URI, 
				ShoppingListContract.PROJECTION_SHORT, 
				"dashboard=?", 
				new String[] { "1" }, 
				"title ASC");
		startManagingCursor(cursor);
		adapter = new DashboardAdapter(this);
		adapter.changeCursor(cursor);
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(adapter);
		gallery.setOnItemLongClickListener(adapter);
		findViewById(R.id.home_gallery_add).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(229);
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 229:
			// The query runs when the dialog is first built. The activity keeps that dialog, and
			// no onPrepareDialog here queries again.
			final Cursor cursor = getContentResolver().query(ShoppingListContract.CONTENT_URI, 
					ShoppingListContract.TITLE_PROJECTION, 
					"dashboard=?", 
					new String[] { "0" }, 
					"title ASC");
			startManagingCursor(cursor);
			// When every list is already on the dashboard, or the query gives nothing, the dialog
			// shows only its empty title.
			if (cursor == null || cursor.getCount() == 0) {
				dialog = new AlertDialog.Builder(this).setTitle(R.string.home_gallery_dialog_title_empty).create();
			} else {
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.home_gallery_dialog_title_list)
				.setSingleChoiceItems(cursor, -1, "title", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContentValues values = new ContentValues();
						values.put("dashboard", 1);
						// which is the tapped row. For example, which 1 moves to the second title
						// and updates that list by its _id. A failed move changes nothing and
						// leaves the dialog open.
						if (cursor.moveToPosition(which)) {
							getContentResolver().update(ShoppingListContract.CONTENT_URI, 
									values, 
									"_id=?", 
									new String[] { "" + cursor.getLong(cursor.getColumnIndex("_id")) });
							adapter.refresh();		
							dialog.dismiss();
							ToastHelper.show(getApplicationContext(), R.string.toast_shopping_list_added_to_dashboard);
						}
					}
				}).create();
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The gallery drops the adapter, and the adapter gets a null cursor, before the references
		// are cleared.
		gallery.setAdapter(null);
		gallery = null;
		adapter.changeCursor(null);
		adapter = null;
		emptyView = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics failures of any kind are caught and ignored here and in onStop.
		try {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.onPageView();
		} catch (Throwable e) {}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			FlurryAgent.onEndSession(this);
		} catch (Throwable e) {}
	}
	
}
