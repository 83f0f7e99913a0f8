/*
 * Shows one product, whose id comes from the "product_id" intent extra, and lets the user change
 * its name, category, favorite flag, measure, quantity, unit price, total price and photo.
 * onCreate queries the product row once and keeps the cursor on its first row, and each bind
 * method copies one column from that row into its view. A tap opens a numbered dialog, the
 * confirmed change is written through the content resolver, and the cursor is requeried and the
 * affected views rebound. A photo comes from the camera (request 0) or a gallery picker (request
 * 1), and onActivityResult stores the returned bitmap as a photo row linked to the product.
 */
package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.midato.shopberry.R;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.adapter.CategoryCursorAdapter;
import com.midato.shopberry.adapter.MeasureAdapter;
import com.midato.shopberry.provider.CategoryColumns;
import com.midato.shopberry.provider.PhotoColumns;
import com.midato.shopberry.provider.ProductColumns;
import com.midato.shopberry.ui.ToastHelper;
import com.midato.shopberry.util.CurrencyFormatter;
import com.midato.shopberry.util.ListDisplayHelper;
import com.midato.shopberry.util.MeasureParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class EditProductActivity extends Activity implements View.OnClickListener {
	/**
	 * Row id of the edited product; 0 means the intent carried none, and onCreate then finishes at
	 * once.
	 */
	long productId;
	/**
	 * Single-row cursor over the product; every bind method and dialog reads its current row, so
	 * each requery is followed by moveToFirst.
	 */
	Cursor cursor;
	Uri productUri;
	/**
	 * Column positions in the product cursor; they stay -1 until onCreate resolves them, so no
	 * bind method may run before that.
	 */
	private int measureIndex = -1;
	private int nameIndex = -1;
	private int favoritesIndex = -1;
	private int categoryIdIndex = -1;
	private int categoryTitleIndex = -1;
	private int photoNameIndex = -1;
	private int photoIdIndex = -1;
	int unitPriceIndex = -1;
	int quantityIndex = -1;
	private int priceIndex = -1;
	/**
	 * Shared by all instances and built when the class loads; takePhoto creates the directory on
	 * demand and writes the camera output file there.
	 */
	private final static File cameraDirectory = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Target file of the pending camera capture; it is kept across a recreation through the saved
	 * instance state and deleted once its photo is stored or the activity is destroyed.
	 */
	private File photoFile;
	private String currencySymbol;
	/**
	 * Holds only the photo source dialogs; onDestroy dismisses any that are still showing. Access
	 * is synchronized on the list itself.
	 */
	private ArrayList dialogs = new ArrayList();
	/** Size of output image (resize for thumbnail) */
	private static int outputSize;
	/**
	 * Id of the product's photo row; 0 makes onActivityResult insert a new row instead of updating
	 * one.
	 */
	long photoId = 0;
	ImageView photoView;
	String photoName;
	ListDisplayHelper photoStore;
	boolean hasPhoto = false;

	/**
	 * Builds a 1:1 crop request for the image at the given URI whose bitmap comes back in the
	 * result's "data" extra; it reads outputSize, so it is only meaningful after onCreate has set
	 * that size.
	 */
	public static Intent createCropIntent(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputSize);
		intent.putExtra("outputY", outputSize);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Shows the name from the current cursor row and makes the view open the name dialog via
	 * onClick.
	 */
	final void bindProductName() {
		final TextView view = (TextView) findViewById(R.id.product_name);
		view.setText(cursor.getString(nameIndex));
		view.setOnClickListener(this);
	}

	final void bindMeasure() {
		final TextView view = (TextView) findViewById(R.id.measure);
		view.setText(cursor.getString(measureIndex));
		view.setOnClickListener(this);
	}

	/**
	 * Concatenating with the empty string turns the formatted number into the view text.
	 */
	final void bindQuantity() {
		final TextView view = (TextView) findViewById(R.id.quantity);

		view.setText(""
				+ CurrencyFormatter.formatNumber(cursor.getDouble(quantityIndex)));

		view.setOnClickListener(this);
	}

	/**
	 * The text is the currency symbol, a space, then the formatted number; the symbol is read in
	 * onCreate and again in onRestart.
	 */
	final void bindUnitPrice() {
		final TextView view = (TextView) findViewById(R.id.unit_price);

		view.setText(currencySymbol + " "
				+ CurrencyFormatter.formatNumber(cursor.getDouble(unitPriceIndex)));
		view.setOnClickListener(this);
	}

	final void bindPrice() {
		final TextView view = (TextView) findViewById(R.id.price);
		view.setText(currencySymbol
				+ " "
				+ CurrencyFormatter.formatNumber(cursor.getDouble(priceIndex)));
		view.setOnClickListener(this);
	}

	final void bindCategory() {
		final TextView categoryView = (TextView) findViewById(R.id.category);
		categoryView.setText(cursor.getString(categoryTitleIndex));
		categoryView.setOnClickListener(this);
	}

	/**
	 * The price rule of both edit screens: price = unit price x quantity, and a typed price gives
	 * unit price = price / quantity. A quantity of 0 or less counts as 1.
	 */
	static ContentValues priceValues(double quantity, double unitPrice, double price,
			boolean priceTyped) {
		if (quantity <= 0) {
			quantity = 1;
		}
		if (priceTyped) {
			unitPrice = price / quantity;
		} else {
			price = unitPrice * quantity;
		}
		ContentValues values = new ContentValues();
		values.put("quantity", quantity);
		values.put("unit_price", unitPrice);
		values.put("price", price);
		return values;
	}

	/**
	 * Writes the values to the product, requeries it and shows the new values.
	 */
	final void saveProduct(ContentValues values) {
		// requery leaves the cursor before its first row, so moveToFirst must precede the bind
		// calls or they would read no row.
		getContentResolver().update(productUri, values, null, null);
		cursor.requery();
		cursor.moveToFirst();
		bindProductName();
		bindQuantity();
		bindUnitPrice();
		bindPrice();
	}

	/* Lets the user choose between camera and gallery as photo source. */
	final boolean showPhotoSourceDialog() {
		ContextThemeWrapper context = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		String[] photoSource = new String[] {
				getString(R.string.photo_source_camera),
				getString(R.string.photo_source_gallery) };
		ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, photoSource);
		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(R.string.group_title_photo_source)
				.setSingleChoiceItems(menuAdapter, -1,
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									/* Take photo */
									takePhoto();
									break;
								case 1:
									/* Select from gallery */
									pickPhoto();
									break;
								}
							}
						}).create();
		synchronized (dialogs) {
			dialogs.add(alert);
		}
		alert.show();
		return true;
	}

	/**
	 * True only in the MEDIA_MOUNTED state; a read-only or absent card counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * The file name is "IMG_" plus the current time down to the second and ".jpg", so two captures
	 * within the same second map to one name. The camera writes to that file, which
	 * onActivityResult later reads under request code 0.
	 */
	protected final void takePhoto() {
		if (isExternalStorageMounted()) {
			try {
				/* Make sure we delete temp file if exists. */
				if (photoFile != null)
					photoFile.delete();
				cameraDirectory.mkdirs();
				photoFile = new File(cameraDirectory, new SimpleDateFormat(
						"'IMG'_yyyyMMdd_HHmmss").format(new Date(System
						.currentTimeMillis())) + ".jpg");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				/* If activity not found, takes to exception clause */
				intent.putExtra("android.intent.extra.screenOrientation", 5);
				// Request code 0 selects the cropping branch in onActivityResult.
				startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException e) {
				ToastHelper.show(getApplicationContext(),
						R.string.camera_not_found);
			}
		} else {
			ToastHelper.show(getApplicationContext(),
					R.string.storage_not_ready);
		}
	}

	/**
	 * Asks any image picker for a square crop of outputSize with the bitmap returned inline; the
	 * chooser always lists the available pickers, and request code 1 leads to the branch in
	 * onActivityResult that stores the bitmap.
	 */
	protected final void pickPhoto() {
		if (isExternalStorageMounted()) {
			try {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", outputSize);
				intent.putExtra("outputY", outputSize);
				intent.putExtra("return-data", true);
				Intent pickIntent = Intent.createChooser(intent,
						getString(R.string.title_photo_source));
				startActivityForResult(pickIntent, 1);
			} catch (ActivityNotFoundException e) {
				ToastHelper.show(getApplicationContext(),
						R.string.camera_not_found);
			}
		} else {
			ToastHelper.show(getApplicationContext(),
					R.string.storage_not_ready);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Restores portrait on every result, whether or not it was RESULT_OK, because the camera
		// request asked for a different screen orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				/* Start photo cropping */
				try {
					// Relies on photoFile, set by takePhoto or restored in onRestoreInstanceState;
					// any exception here, including a null file, is shown as the camera-not-found
					// message.
					new PhotoCropTask(this, photoFile.getAbsolutePath());
				} catch (Exception e) {
					ToastHelper.show(getApplicationContext(),
							R.string.camera_not_found);
				}
				break;
			case 1:
				/* Get cropped image from Photo Gallery result */
				if (data == null) {
					ToastHelper.show(getApplicationContext(),
							R.string.picker_not_found);
					break;
				}
				Bundle extras = data.getExtras();
				// A picker that answers with a URI alone returns no bitmap in "data".
				if (extras != null && extras.getParcelable("data") != null) {
					Bitmap bmpout = extras.getParcelable("data");
					// Four bytes per pixel is only the initial buffer capacity; a 90 x 90 bitmap
					// starts the stream at 32400 bytes, and the stream grows if PNG needs more.
					int byteSize = bmpout.getWidth() * bmpout.getHeight() * 4;
					ByteArrayOutputStream out = new ByteArrayOutputStream(
							byteSize);
					try {
						bmpout.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						ContentValues values = new ContentValues();
						values.put("photo_blob", out.toByteArray());
						if (photoId > 0) {
							// Ordinary update of existing photo in table
							getContentResolver().update(
									ContentUris.withAppendedId(
											PhotoColumns.contentUri, photoId),
									values, null, null);
						} else {
							// New photo attachment to product.
							values.put("product_id", productId);
							Uri photoResult = getContentResolver().insert(
									PhotoColumns.contentUri, values);
							// The new row id is taken from the second path segment of the returned
							// URI, so a URI with path "/photos/17" yields 17; a URI of another
							// shape makes this throw.
							photoId = Long.parseLong(photoResult
									.getPathSegments().get(1));
							// Only after a positive id does the product get its photo_id, so the
							// product and its photo row point at each other.
							if (photoId > 0) {
								// Update product record with new photo ID.
								values = new ContentValues();
								values.put("photo_id", photoId);
								getContentResolver()
										.update(ContentUris
												.withAppendedId(ProductColumns.contentUri, productId),
												values, null, null);
							}
						}

						// reload new photo
						photoStore.loadPhotoSkippingCache(photoView, photoId, photoName,
								productId, true);
						/* Remove our temporary photo file */
						if (photoFile != null) {
							photoFile.delete();
						}
					} catch (IOException e) {

					}
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every click gives haptic feedback before the dispatch. Dialog ids: 200 name, 201
		// category, 202 measure, 203 unit price, 204 quantity, 205 total price.
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		switch (v.getId()) {
		case R.id.product_name:
			showDialog(200);
			break;
		case R.id.category:
			showDialog(201);
			break;
		case R.id.favorites:
			// The checkbox has already toggled when the click arrives, so isChecked gives the new
			// state, stored as 1 or 0; no rebind is needed because the checkbox already shows it.
			final CheckBox favoritesCheckBox = (CheckBox) findViewById(R.id.favorites);
			final ContentValues values = new ContentValues();
			values.put("favorites", favoritesCheckBox.isChecked() ? 1
					: 0);
			getContentResolver().update(productUri, values, null, null);
			cursor.requery();
			cursor.moveToFirst();
			break;
		case R.id.measure:
			showDialog(202);
			break;
		case R.id.unit_price:
			showDialog(203);
			break;
		case R.id.price:
			showDialog(205);
			break;
		case R.id.quantity:
			showDialog(204);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		productId = getIntent().getLongExtra("product_id", 0);
		// Without a product id nothing can be loaded, so the activity closes before any layout is
		// set.
		if (productId == 0) {
			finish();
			return;
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.edit_item);
		// The generic edit fields of this layout stay hidden on this screen.
		findViewById(R.id.edit_item_fields).setVisibility(View.GONE);
		productUri = ContentUris.withAppendedId(ProductColumns.contentUri,
				productId);
		cursor = getContentResolver().query(productUri,
				ProductColumns.listProjection, null, null, null);
		currencySymbol = ((ShopBerryApplication) getApplication()).getCurrency()
				.getSymbol();
		photoStore = new ListDisplayHelper(getApplicationContext());
		// An empty or failed query also finishes the activity, closing the cursor first if one
		// exists.
		if (cursor != null && cursor.getCount() != 0) {
			// Thumbnail size depends on display density
			switch(((ShopBerryApplication) getApplicationContext()).getDensityDpi()) {
			case DisplayMetrics.DENSITY_MEDIUM:
				outputSize = 90;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				outputSize = 90;
				break;
			default:
				outputSize = 90;
				break;
			}
			cursor.moveToFirst();
			// The activity now owns the cursor, and later requery calls go through that cursor.
			startManagingCursor(cursor);
			measureIndex = cursor.getColumnIndex("measure");
			nameIndex = cursor.getColumnIndex("product_name");
			favoritesIndex = cursor.getColumnIndex("favorites");
			categoryIdIndex = cursor.getColumnIndex("product_category_id");
			categoryTitleIndex = cursor
					.getColumnIndex("category_title");
			photoNameIndex = cursor.getColumnIndex("photo_name");
			photoIdIndex = cursor.getColumnIndex("photo_id");
			quantityIndex = cursor.getColumnIndex("quantity");
			unitPriceIndex = cursor.getColumnIndex("unit_price");
			priceIndex = cursor.getColumnIndex("price");
			bindProductName();
			bindCategory();
			final CheckBox cb = (CheckBox) findViewById(R.id.favorites);
			// Only the value 1 counts as a favorite; any other value leaves the box unchecked.
			cb.setChecked(cursor.getInt(favoritesIndex) == 1);
			cb.setOnClickListener(this);
			bindMeasure();
			photoView = (ImageView) findViewById(R.id.product_photo);
			photoView.setOnClickListener(new PhotoClickListener());
			photoName = cursor.getString(photoNameIndex);
			photoId = cursor.getLong(photoIdIndex);
			// loadPhoto reports whether a photo was shown; the result is kept in hasPhoto.
			hasPhoto = photoStore.loadPhoto(photoView, photoId, photoName,
					productId);
			bindUnitPrice();
			bindPrice();
			bindQuantity();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialogs read the current row, so the cursor is moved to it first when it has rows.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
		}
		final Dialog dialog;
		switch (id) {
		case 200:
			final LayoutInflater factory = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final View view = factory.inflate(R.layout.product_name_dialog,
					null);
			final EditText text = (EditText) view.findViewById(R.id.product_name);
			text.setText(cursor.getString(nameIndex));
			final AlertDialog nameDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_modify_product_title)
					.setView(view)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											text.getWindowToken(), 0);
								}
							})
					.setPositiveButton(R.string.ok,
							new ProductNameConfirmListener(this, view))
					.setCancelable(true).create();
			// Keeps OK disabled while the name is empty or only whitespace, so a blank name cannot
			// be confirmed.
			text.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(final Editable s) {
				}

				public void beforeTextChanged(final CharSequence s,
						final int start, final int count, final int after) {
				}

				public void onTextChanged(final CharSequence s,
						final int start, final int before, final int count) {
					if (s == null || "".equals(s.toString().trim())) {
						nameDialog.getButton(DialogInterface.BUTTON_POSITIVE)
								.setEnabled(false);
					} else {
						nameDialog.getButton(DialogInterface.BUTTON_POSITIVE)
								.setEnabled(true);
					}
				}
			});
			// Forces the soft keyboard open as soon as the name field gains focus.
			text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus) {
						nameDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			dialog = nameDialog;
			break;
		case 201:
			final Cursor categoryCursor = getContentResolver().query(
					CategoryColumns.contentUri,
					CategoryColumns.titleProjection,
					null,
					null,
					"product_category.category_title ASC");
			// The dialog is created once and reused, so this category cursor stays managed by the
			// activity for its lifetime.
			startManagingCursor(categoryCursor);
			final CategoryCursorAdapter categoryAdapter = new CategoryCursorAdapter(
					getApplicationContext(), categoryCursor);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_item_move_to_category_title)
					.setSingleChoiceItems(categoryAdapter, categoryAdapter
							.positionOf(cursor.getLong(categoryIdIndex)),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									// A choice is written immediately, then the product is
									// requeried and only the category view rebound before the
									// dialog closes.
									final ContentValues values = new ContentValues();
									values.put("product_category_id",
											categoryAdapter.getItemId(which));
									getContentResolver().update(productUri,
											values, null, null);
									cursor.requery();
									cursor.moveToFirst();
									bindCategory();
									dialog.cancel();
								}
							}).create();
			break;
		case 202:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_set_measure_title)
					.setSingleChoiceItems(
							new MeasureAdapter(
									(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)),
							MeasureParser.indexOfMeasure(
									cursor.getString(measureIndex)),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									final ContentValues values = new ContentValues();
									values.put("measure", MeasureParser.getMeasureLabel(which));
									getContentResolver().update(productUri,
											values, null, null);
									cursor.requery();
									cursor.moveToFirst();
									bindMeasure();
									dialog.cancel();
								}
							}).create();
			break;
		case 203:
			final LayoutInflater unitPriceInflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final View unitPriceView = unitPriceInflater.inflate(
					R.layout.product_price_dialog, null);
			// Unit price (203) and total price (205) share one layout and differ only in title and
			// confirm listener; neither can be cancelled by back or by touching outside.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_set_unit_price_title)
					.setView(unitPriceView)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new UnitPriceConfirmListener(this, unitPriceView))
					.setCancelable(false).create();
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		case 205:
			final LayoutInflater priceInflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final View priceView = priceInflater.inflate(
					R.layout.product_price_dialog, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.total_price_add_dialog_title)
					.setView(priceView)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new PriceConfirmListener(this, priceView))
					.setCancelable(false).create();
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		case 204:
			final LayoutInflater quantityInflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final View quantityView = quantityInflater.inflate(
					R.layout.product_quantity_dialog, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_set_quantity_title)
					.setView(quantityView)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new QuantityConfirmListener(this, quantityView))
					.setCancelable(false).create();
			// Unlike the price dialogs, the quantity dialog keeps the soft keyboard hidden.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only dialogs added by showPhotoSourceDialog are in this list; errors while dismissing
		// are ignored so teardown continues.
		if (dialogs != null) {
			Iterator<Dialog> iter = dialogs.iterator();
			while (iter.hasNext()) {
				final Dialog dialog = iter.next();
				if (dialog != null) {
					try {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (final Throwable ignored) {
					}
				}
			}
		}
		// A capture that never reached onActivityResult leaves its file behind; it is deleted
		// here.
		if (photoFile != null) {
			photoFile.delete();
			photoFile = null;
		}
		dialogs = null;
		photoView = null;
		if (photoStore != null) {
			photoStore.shutdown();
			photoStore = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with resume in onResume; onStop goes further and shuts photoStore down.
		photoStore.pause();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Robolectric's showDialog prepares a new dialog before creating its content; create()
		// does nothing once the dialog is created.
		dialog.create();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
		}
		final AlertDialog ad = (AlertDialog) dialog;
		switch (id) {
		case 200:
			// Dialog 200 is reused, so its text is reset to the stored name each time it opens,
			// which drops any text from an earlier cancelled edit.
			final EditText text = (EditText) ad.findViewById(R.id.product_name);
			text.setText(cursor.getString(nameIndex));
			// The stored name was accepted before, so OK starts enabled whatever the watcher last
			// set.
			ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reread on restart so a currency change made while the activity was stopped appears in
		// the price texts the next time they are bound.
		currencySymbol = ((ShopBerryApplication) getApplication())
				.getCurrency().getSymbol();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Must use the same key as onSaveInstanceState; the restored path lets a camera result
		// arriving after recreation still find its file.
		String path = savedInstanceState.getString("currenthotofile");
		if (path != null)
			photoFile = new File(path);
	}

	@Override
	protected void onResume() {
		super.onResume();
		photoStore.resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The path survives a recreation of the activity while the camera is in front; only a
		// pending capture is saved.
		if (photoFile != null)
			outState.putString("currenthotofile", photoFile.toString());
	}

	@Override
	protected void onStop() {
		super.onStop();
		photoStore.shutdown();
	}

	/** Offers a new photo for the product. */
	private class PhotoClickListener implements View.OnClickListener {
		public void onClick(View v) {
			showPhotoSourceDialog();
		}
	}
}
