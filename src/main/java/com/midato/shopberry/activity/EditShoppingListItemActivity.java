/*
 * Shows one shopping list item and lets the user edit its comment, quantity, measure, unit price
 * and price, each in its own dialog. onCreate reads the item id and list id from the launching
 * intent and queries a single-row cursor that holds the item with its product fields. It resolves
 * the column indexes once and fills the text views through the bind methods. Tapping a field maps
 * its view id to a dialog id. onCreateDialog builds each dialog once, and onPrepareDialog refills
 * it from the cursor each time it opens. Writes go through the content resolver; the cursor is
 * then requeried and the affected views are bound again.
 */
package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.midato.shopberry.R;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.adapter.MeasureAdapter;
import com.midato.shopberry.provider.ProductColumns;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingListItemContract;
import com.midato.shopberry.util.CurrencyFormatter;
import com.midato.shopberry.util.ListDisplayHelper;
import com.midato.shopberry.util.MeasureParser;

public class EditShoppingListItemActivity extends Activity implements View.OnClickListener {

	/**
	 * Column indexes into cursor stay at -1 until onCreate resolves them. getColumnIndex also
	 * returns -1 for a column that is absent from the projection.
	 */
	private int commentColumn = -1;
	int unitPriceColumn = -1;
	private int measureColumn = -1;
	int quantityColumn = -1;
	private int productNameColumn = -1;
	int productIdColumn = -1;
	private int photoIdColumn = -1;
	private int photoNameColumn = -1;
	private int priceColumn = -1;

	private ListDisplayHelper photoLoader;
	/**
	 * The item row, read by every bind method, dialog preparer and save path. After each requery
	 * it must be moved back to the first row before it is read.
	 */
	Cursor cursor;
	/**
	 * Id of the owning list, used here only to ask for the list's total price to be recalculated
	 * after a save.
	 */
	long shoppingListId;
	Uri itemUri;

	/**
	 * Prefixed, with a space, to both price fields; onRestart loads it again.
	 */
	private String currencySymbol;

	/**
	 * Comment
	 */
	final void bindComment() {
		// The hint string replaces the comment when the text comes out null or equal to the empty
		// string, so the field always has something to tap.
		final TextView commentView = (TextView) findViewById(R.id.item_comment);
		commentView.setText(cursor.getString(commentColumn));
		if (commentView.getText() == null
				|| "".equals(commentView.getText())) {
			commentView.setText(R.string.items_comment_hint);
		}
		commentView.setOnClickListener(this);
		commentView.setClickable(true);
	}

	/**
	 * Quantity
	 */
	final void bindQuantity() {
		final TextView quantityView = (TextView) findViewById(R.id.item_quantity);
		quantityView
				.setText(""
						+ CurrencyFormatter.formatNumber(
								cursor.getDouble(quantityColumn)));
		quantityView.setOnClickListener(this);
	}

	/**
	 * Measure
	 */
	final void bindMeasure() {
		final TextView measureView = (TextView) findViewById(R.id.item_measure);
		measureView.setText(cursor.getString(measureColumn));
		measureView.setOnClickListener(this);
	}

	/**
	 * Unit price
	 */
	final void bindUnitPrice() {
		final TextView unitPriceView = (TextView) findViewById(R.id.item_unit_price);
		unitPriceView.setText(currencySymbol
				+ " "
				+ CurrencyFormatter.formatNumber(
						cursor.getDouble(unitPriceColumn)));
		unitPriceView.setOnClickListener(this);
	}

	/**
	 * Price
	 */
	final void bindPrice() {
		final TextView priceView = (TextView) findViewById(R.id.item_price);
		priceView.setText(currencySymbol
				+ " "
				+ CurrencyFormatter.formatNumber(
						cursor.getDouble(priceColumn)));
		priceView.setOnClickListener(this);
	}

	/**
	 * Writes the values to the item, and quantity and prices also to its product as the new
	 * defaults; recalculates the list's total, requeries and shows the new values.
	 */
	final void saveItem(ContentValues values) {
		// The item is updated first. The product gets the same map only when the map holds a price
		// key, so every key in it, not only price, is also written to the product row named by
		// productIdColumn.
		getContentResolver().update(itemUri, values, null, null);
		if (values.containsKey("price")) {
			getContentResolver().update(ContentUris.withAppendedId(ProductColumns.contentUri,
					cursor.getLong(productIdColumn)), values, null, null);
		}
		// An update with null values on this list's recalculation URI makes the provider recompute
		// the list total. It runs after the item write, so the new price is included.
		getContentResolver().update(ContentUris.withAppendedId(
				ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI, shoppingListId), null, null, null);
		// requery leaves the cursor before its first row, so moveToFirst is needed before the bind
		// methods read columns. Measure is not rebound here; the measure dialog rebinds it itself.
		cursor.requery();
		cursor.moveToFirst();
		bindComment();
		bindQuantity();
		bindUnitPrice();
		bindPrice();
	}


	@Override
	public void onClick(View v) {
		// Haptic feedback is enabled on the view first, because performHapticFeedback does nothing
		// on a view where it is disabled.
		v.setHapticFeedbackEnabled(true);
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		// The view-to-dialog ids are 100 for unit price, 101 for quantity, 102 for measure, 104
		// for comment and 105 for price. onCreateDialog and onPrepareDialog switch on the same
		// numbers; any other view does nothing.
		switch (v.getId()) {
		case R.id.item_unit_price: {
			showDialog(100);
			break;
		}
		case R.id.item_measure: {
			showDialog(102);
			break;
		}
		case R.id.item_quantity: {
			showDialog(101);
			break;
		}
		case R.id.item_comment: {
			showDialog(104);
			break;
		}
		case R.id.item_price: {
			showDialog(105);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent fromIntent = getIntent();
		// Both extras default to 0, so a missing extra fails the positive check below and the
		// activity finishes without showing anything.
		long id = fromIntent.getLongExtra("shopping_list_item_id", 0);
		shoppingListId = fromIntent.getLongExtra("shopping_list_id", 0);
		if (id > 0 && shoppingListId > 0) {
			photoLoader = new ListDisplayHelper(getApplicationContext());
			currencySymbol = ((ShopBerryApplication) getApplication())
					.getCurrency().getSymbol();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.edit_item);
			findViewById(R.id.edit_product_fields).setVisibility(View.GONE);
			// get shopping list item
			itemUri = ContentUris.withAppendedId(
					ShoppingListItemContract.CONTENT_URI, id);
			cursor = getContentResolver().query(itemUri,
					ShoppingListItemContract.PROJECTION_PRODUCT, null, null,
					null);
			// A null or empty cursor means the item row is gone, so the cursor is closed and the
			// activity finishes.
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				startManagingCursor(cursor);
				// prepare needed columns
				commentColumn = cursor.getColumnIndex("comment");
				unitPriceColumn = cursor.getColumnIndex("unit_price");
				measureColumn = cursor.getColumnIndex("measure");
				quantityColumn = cursor.getColumnIndex("quantity");
				productNameColumn = cursor
						.getColumnIndex("product_name");
				productIdColumn = cursor.getColumnIndex("product_id");
				photoIdColumn = cursor.getColumnIndex("photo_id");
				photoNameColumn = cursor.getColumnIndex("photo_name");
				priceColumn = cursor.getColumnIndex("price");
				// bind items
				bindComment();
				bindQuantity();
				bindMeasure();
				bindUnitPrice();
				bindPrice();

				final TextView productNameView = (TextView) findViewById(R.id.edit_item_product_name);
				final ImageView imageView = (ImageView) findViewById(R.id.edit_item_product_photo);
				photoLoader.loadPhoto(imageView,
						cursor.getInt(photoIdColumn),
						cursor.getString(photoNameColumn),
						cursor.getInt(productIdColumn));

				productNameView.setText(cursor.getString(productNameColumn));
			} else { // requested item no longer exists
				if (cursor != null) {
					cursor.close();
				}
				finish();
			}
		} else { // Activity called without needed extra parameters
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog dialog;
		LayoutInflater inflater;
		View dialogLayout;
		// Dialogs built here are kept by the activity and reused. Their fields are filled in
		// onPrepareDialog, not here.
		switch (id) {
		case 104: { // comment
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater
					.inflate(R.layout.dialog_edit_product_comment, null);

			final EditText text = (EditText) layout
					.findViewById(R.id.item_comment);
			builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.items_comment_dialog_title)
					.setView(layout)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								// Cancel only hides the soft keyboard opened for the comment.
								// Because setCancelable is false, Back does not close this dialog;
								// only its buttons do.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
											.hideSoftInputFromWindow(
													text.getWindowToken(), 0);

								}
							})
					.setPositiveButton(R.string.ok,
							new CommentSaveListener(this, layout))
					.setCancelable(false);

			final AlertDialog commentDialog = builder.create();

			// When the comment field gains focus, the dialog window forces the soft keyboard
			// visible so typing can start at once.
			text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						commentDialog.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}

				}
			});
			return commentDialog;
		}
		case 101: { // quantity
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			dialogLayout = inflater.inflate(
					R.layout.dialog_edit_product_quantity, null);
			builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.items_quantity_dialog_edit_item)
					.setView(dialogLayout)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new QuantitySaveListener(this,
									dialogLayout)).setCancelable(false);

			dialog = builder.create();
			// The quantity dialog keeps the keyboard hidden, while both price dialogs ask for it
			// to be visible.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			return dialog;
		}
		case 100: { // unit price
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Unit price and price inflate the same layout, so both dialogs hold an
			// item_unit_price field, which onPrepareDialog fills for id 100 and for id 105.
			dialogLayout = inflater.inflate(R.layout.dialog_edit_product_unit_price,
					null);
			builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.items_unit_price_dialog_title)
					.setView(dialogLayout)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new UnitPriceSaveListener(this,
									dialogLayout)).setCancelable(false);

			dialog = builder.create();

			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			return dialog;
		}
		case 105: { // price
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			dialogLayout = inflater.inflate(R.layout.dialog_edit_product_unit_price,
					null);
			builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.items_price_dialog_title)
					.setView(dialogLayout)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new PriceSaveListener(this,
									dialogLayout)).setCancelable(false);

			dialog = builder.create();

			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			return dialog;
		}
		case 102: { // measures
			AlertDialog.Builder adb = new AlertDialog.Builder(this)
					.setTitle(R.string.items_measure_dialog_title);

			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			MeasureAdapter adapter = new MeasureAdapter(factory);
			// The index of the current measure preselects its row; it is read once, when the
			// dialog is first built.
			dialog = adb
					.setSingleChoiceItems(adapter,
							MeasureParser.indexOfMeasure(
									cursor.getString(measureColumn)),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A choice writes that row's measure label straight to the
									// item and bypasses saveItem, so no product update or total
									// recalculation follows. The cursor is then requeried and
									// repositioned, and only the measure view is rebound.
									ContentValues values = new ContentValues();
									values.put(
											"measure",
											MeasureParser.getMeasureLabel(
													which));
									getContentResolver().update(itemUri,
											values, null, null);
									cursor.requery();
									cursor.moveToFirst();
									bindMeasure();
									dialog.cancel();
								}

							}).create();
			return dialog;
		}
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// photoLoader is still null when onCreate finished early for missing extras.
		if (photoLoader != null) {
			photoLoader.shutdown();
			photoLoader = null;
		}
		itemUri = null;
		// The empty-row path in onCreate may already have closed the cursor, hence the isClosed
		// check.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		photoLoader.pause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Robolectric's showDialog prepares a new dialog before creating its content; create()
		// does nothing once the dialog is created.
		dialog.create();
		EditText text;
		switch (id) {
		case 104: {
			text = (EditText) dialog.findViewById(R.id.item_comment);
			text.setText(cursor.getString(commentColumn));
			break;
		}
		case 101: { // quantity
			text = (EditText) dialog.findViewById(R.id.dialog_quantity);
			// The current measure is appended to the title after a comma, for example ", kg" when
			// the stored measure is kg.
			double value = cursor.getDouble(quantityColumn);
			dialog.setTitle(getString(R.string.items_quantity_dialog_edit_item)
					+ ", " + cursor.getString(measureColumn));
			text.setText(CurrencyFormatter.formatNumber(value));
			// Text formatted as exactly 0.00 is replaced by an empty field, so the user types into
			// a blank box; any other text is put back unchanged.
			text.setText("0.00".equals(text.getText().toString()) ? "" : text
					.getText());
			break;
		}
		case 100: { // unit price
			text = (EditText) dialog.findViewById(R.id.item_unit_price);
			double value = cursor.getDouble(unitPriceColumn);
			text.setText(CurrencyFormatter.formatNumber(value));
			text.setText("0.00".equals(text.getText().toString()) ? "" : text
					.getText());
			break;
		}
		case 105: { // price
			text = (EditText) dialog.findViewById(R.id.item_unit_price);
			double value = cursor.getDouble(priceColumn);
			text.setText(CurrencyFormatter.formatNumber(value));
			text.setText("0.00".equals(text.getText().toString()) ? "" : text
					.getText());
			break;
		}
		case 102: { // measures
			// Nothing is refilled; the selection was fixed when the dialog was built.
			break;
		}
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Nothing is rebound here, so a changed symbol appears only on the next bindUnitPrice or
		// bindPrice call.
		currencySymbol = ((ShopBerryApplication) getApplication())
				.getCurrency().getSymbol();
	}

	@Override
	protected void onResume() {
		super.onResume();
		photoLoader.resume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The photo loader is shut down on every stop, and onDestroy shuts it down again before
		// dropping it.
		photoLoader.shutdown();
	}
}
