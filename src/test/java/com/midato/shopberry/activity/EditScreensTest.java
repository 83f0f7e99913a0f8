/*
 * Robolectric tests that drive the product edit screen and the shopping list item edit screen
 * through their field dialogs, then check both the text on screen and the stored rows. Small
 * helpers reach the product edit screen from home through the products screen, open a field's
 * dialog, type and confirm, or pick an entry from a list dialog. Stored values are read back with
 * helpers shared from ProductScreensTest. Dialog buttons hand their clicks to listeners through
 * the main looper, so confirming idles that looper before anything is asserted.
 */
package com.midato.shopberry.activity;

import static com.midato.shopberry.activity.ProductScreensTest.contextual;
import static com.midato.shopberry.activity.ProductScreensTest.currentList;
import static com.midato.shopberry.activity.ProductScreensTest.home;
import static com.midato.shopberry.activity.ProductScreensTest.names;
import static com.midato.shopberry.activity.ProductScreensTest.next;
import static com.midato.shopberry.activity.ProductScreensTest.product;
import static com.midato.shopberry.activity.ProductScreensTest.settle;
import static com.midato.shopberry.activity.ProductScreensTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.util.MeasureParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The product and item edit screens, reached from the products screen and the list screen. */
public class EditScreensTest extends AppTestCase {
	/**
	 * The Robolectric application, used to build intents and to create lists through the
	 * repository.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** The product's edit screen, from a tap on the products screen. */
	private static EditProductActivity editProduct(String name) throws InterruptedException {
		HomeActivity home = home();
		home.findViewById(R.id.home_products_icon).performClick();
		ActivityController<ProductsActivity> products = Robolectric.buildActivity(ProductsActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		final ListView list = products.get().findViewById(R.id.list);
		// The products load into the adapter, so the name lookup waits until the adapter holds
		// rows; an empty adapter would give no position for the name.
		settle(() -> list.getAdapter().getCount() > 0);
		// The row is found by its displayed product name, and its adapter id is passed with the
		// click as a real tap would.
		int position = names(list, R.id.product_name).indexOf(name);
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		products.pause().stop(); // under the edit screen
		return next(products.get(), EditProductActivity.class);
	}

	private static double total(long listId) {
		// The list row's total_price column comes back as text and is parsed; for example, one
		// item of quantity 3 at unit price 2 reads 6.0.
		return Double.parseDouble(value(ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId), "total_price"));
	}

	private static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static BitmapDrawable shown(EditProductActivity edit) {
		// The photo view's background is a layer drawable whose first layer holds the product
		// bitmap, 48 px wide before any photo is stored.
		return (BitmapDrawable) ((LayerDrawable) edit.photoView.getBackground()).getDrawable(0);
	}

	private static AlertDialog open(Activity screen, int field) {
		screen.findViewById(field).performClick();
		// The latest dialog is taken as the one the click opened, so each field click must show
		// exactly one new dialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens the field's dialog, types the text and confirms. */
	private static void type(Activity screen, int field, int input, String text) {
		AlertDialog dialog = open(screen, field);
		((EditText) dialog.findViewById(input)).setText(text);
		ok(dialog);
	}

	/** OK: the dialog hands the click to its listener through the main looper. */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void choose(Activity screen, int field, int position) {
		// Clicks the entry at that position in the field's list dialog; position 1 of the category
		// dialog is "Drinks".
		shadowOf(open(screen, field)).clickOnItem(position);
	}

	@Test
	public void productIsEditedFieldByFieldWithThePriceRule() throws Exception {
		EditProductActivity edit = editProduct("Bagels");
		long bagels = edit.productId;
		assertEquals("Bagels", shown(edit, R.id.product_name));
		assertEquals("Bakery", shown(edit, R.id.category));
		AlertDialog name = open(edit, R.id.product_name);
		((EditText) name.findViewById(R.id.product_name)).setText("  ");
		// Two spaces count as blank, so the OK button is disabled as soon as the text is set.
		assertFalse(name.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		ok(name); // a blank name is refused even if OK is reached
		// Read from the stored product row, not the screen, to show nothing was written.
		assertEquals("Bagels", value(product(bagels), "product_name"));
		type(edit, R.id.product_name, R.id.product_name, "Sesame bagels");
		choose(edit, R.id.category, 1);
		// One click sets favorites, stored as "1".
		edit.findViewById(R.id.favorites).performClick();
		choose(edit, R.id.measure, 1);
		assertEquals("Sesame bagels", shown(edit, R.id.product_name));
		assertEquals("Drinks", shown(edit, R.id.category));
		assertEquals("1", value(product(bagels), "favorites"));
		assertEquals(MeasureParser.getMeasureLabel(1), shown(edit, R.id.measure));
		assertEquals(MeasureParser.getMeasureLabel(1), value(product(bagels), "measure"));

		// No quantity yet: it counts as 1.
		type(edit, R.id.unit_price, R.id.product_price, "2.5");
		// Unit price 2.5 with the quantity taken as 1 gives a price of 2.50.
		assertEquals("1.00", shown(edit, R.id.quantity));
		assertEquals("$ 2.50", shown(edit, R.id.price));
		// Price follows quantity: 4 × 2.50 = 10.00.
		type(edit, R.id.quantity, R.id.product_quantity, "4");
		assertEquals("$ 10.00", shown(edit, R.id.price));
		// Setting the price keeps the quantity and derives the unit price: 6 / 4 = 1.50.
		type(edit, R.id.price, R.id.product_price, "6");
		assertEquals("$ 1.50", shown(edit, R.id.unit_price));
		assertEquals("4.00", shown(edit, R.id.quantity));
		assertEquals("$ 6.00", shown(edit, R.id.price));
	}

	@Test
	public void galleryPhotoIsStoredAndShownAndTheCameraPhotoIsCropped() throws Exception {
		// With storage mounted the gallery entry starts a picker instead of the "storage is not
		// ready" toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final EditProductActivity edit = editProduct("Bagels");
		assertEquals(48, shown(edit).getBitmap().getWidth());
		// In the photo dialog, entry 1 starts the gallery picker and entry 0 the camera.
		shadowOf(open(edit, R.id.product_photo)).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		Bitmap photo = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
		// The picker's answer carries the bitmap in the "data" extra.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The photo stored for the product (90 px), read back, replaces its drawable (48 px).
		assertTrue(Long.parseLong(value(product(edit.productId), "photo_id")) > 0);
		// The drawable is replaced only after the stored photo is read back, so the test waits for
		// the 90 px width.
		settle(() -> shown(edit).getBitmap().getWidth() == 90);

		shadowOf(open(edit, R.id.product_photo)).clickOnItem(0);
		ShadowActivity.IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
		// The camera answers with no data; the image is expected at the EXTRA_OUTPUT uri it was
		// given.
		shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop request opens the same uri the camera wrote to.
		assertEquals(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
		// The cropped image returns under the gallery pick's request code, so it is handled like a
		// picked photo.
		assertEquals(pick.requestCode, crop.requestCode);
	}

	@Test
	public void photoActionsReportMissingStorageCameraAndPickerResult() throws Exception {
		EditProductActivity edit = editProduct("Bagels");
		shadowOf(open(edit, R.id.product_photo)).clickOnItem(1);
		// Storage is not mounted yet, so the gallery entry only shows a toast.
		assertEquals("The storage is not ready", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(open(edit, R.id.product_photo)).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		// An OK result with no data at all is reported as a missing picker.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, null);
		assertEquals("No application can pick a photo", ShadowToast.getTextOfLatestToast());
		// A picker that answers with a URI and no bitmap leaves the photo as it was.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")).putExtra("orientation", 0));
		// Intents must now resolve to a registered activity, and none handles the camera intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a device without a camera app
		shadowOf(open(edit, R.id.product_photo)).clickOnItem(0);
		assertEquals("No camera found", ShadowToast.getTextOfLatestToast());
		// None of these actions stored a photo, so the product row has no photo_id.
		assertEquals(null, value(product(edit.productId), "photo_id"));
	}

	@Test
	public void editScreensCloseWithoutTheirRow() {
		// finish() in onCreate: Android goes straight to onDestroy, so only create() runs here.
		Intent noProduct = new Intent(context, EditProductActivity.class);
		// No product_id extra at all.
		assertTrue(Robolectric.buildActivity(EditProductActivity.class, noProduct).create().get().isFinishing());
		Intent goneProduct = new Intent(noProduct).putExtra("product_id", 999L);
		// An id with no product row behind it.
		assertTrue(Robolectric.buildActivity(EditProductActivity.class, goneProduct).create().get().isFinishing());
		Intent goneItem = new Intent(context, EditShoppingListItemActivity.class).putExtra("shopping_list_item_id", 999L)
				.putExtra("shopping_list_id", ShoppingRepository.findOrCreateList(context, "Market", true));
		// A real list, so only the missing item row makes the screen finish.
		assertTrue(Robolectric.buildActivity(EditShoppingListItemActivity.class, goneItem).create().get().isFinishing());
	}

	@Test
	public void listItemIsEditedAndTheListTotalFollows() throws Exception {
		long listId = ShoppingRepository.findOrCreateList(context, "Market", true);
		// Bagels is added once, so the list total equals this single item's price.
		ShoppingRepository.addProductToListWithMeasure(ShoppingRepository.findOrCreateProduct("Bagels", null, 0, null), listId);
		ActivityController<CurrentListActivity> list = currentList(listId, 1);
		CurrentListActivity current = list.get();
		// Runs the edit action from the contextual menu on the first unchecked row.
		contextual(current.uncheckedListView, R.id.action_edit, 0);
		list.pause().stop(); // under the edit screen
		EditShoppingListItemActivity edit = next(current, EditShoppingListItemActivity.class);
		assertEquals("Bagels", shown(edit, R.id.edit_item_product_name));
		// An item with no comment shows "Comment".
		assertEquals("Comment", shown(edit, R.id.item_comment));

		type(edit, R.id.item_comment, R.id.item_comment, "Sesame");
		choose(edit, R.id.item_measure, 1);
		// Quantity 3 at unit price 2 gives a price of 6.00, and the list total becomes 6.
		type(edit, R.id.item_quantity, R.id.dialog_quantity, "3");
		type(edit, R.id.item_unit_price, R.id.item_unit_price, "2");
		assertEquals("Sesame", shown(edit, R.id.item_comment));
		assertEquals(MeasureParser.getMeasureLabel(1), shown(edit, R.id.item_measure));
		assertEquals("3.00", shown(edit, R.id.item_quantity));
		assertEquals("$ 6.00", shown(edit, R.id.item_price));
		assertEquals(6.0, total(listId), 0.001);
		// Setting the price keeps quantity 3 and derives the unit price 7.5 / 3 = 2.50; the list
		// total follows to 7.5.
		type(edit, R.id.item_price, R.id.item_unit_price, "7.5");
		assertEquals("$ 2.50", shown(edit, R.id.item_unit_price));
		assertEquals(7.5, total(listId), 0.001);
	}
}
