/*
 * Tests barcode scanning on the current list screen through Robolectric. Before each test, setUp
 * creates the target list, makes the add task's background work run inline and starts a local
 * lookup HTTP server, whose URL it writes to the app preferences so lookups reach it. The helpers
 * then register a scanner app, open the screen, start a scan from the menu and hand back a scanner
 * result. Each test idles the main looper to deliver the add task's result, then checks the toast,
 * the stored items and any activity started.
 */
package com.midato.shopberry.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.R;
import com.midato.shopberry.activity.CurrentListActivity;
import com.midato.shopberry.activity.EditProductActivity;
import com.midato.shopberry.provider.ShoppingListItemContract;
import com.midato.shopberry.provider.ShoppingRepository;
import com.sun.net.httpserver.HttpServer;

import lookup.ProductLookupServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Barcode scanning from the current list screen: the scanner app is a resolve info for its intent,
 * its answer a result with SCAN_RESULT; the lookup service is the stand-in server in stubs/.
 */
public class BarcodeScanTest extends AppTestCase {
	private Context context;
	/**
	 * Id of the list every scan adds to; open() passes it as the shopping_list extra and items()
	 * filters by it.
	 */
	private long listId;
	/**
	 * A fresh lookup server for each test; stopServer shuts it down, and one test also stops it
	 * early so the lookup fails.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Creates or reuses the list named Scanned.
		listId = ShoppingRepository.findOrCreateList(context, "Scanned", false);
		// The add task runs its background work at once; its result still waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Android answers true since API 14; Robolectric's default is false.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setBackgroundDataSetting(true);
		// Port 0 takes any free port, and the URL written below reads the real port back from
		// getAddress(). The server reads its data file by a relative path, so tests must run from
		// the project folder.
		server = ProductLookupServer.start(0);
		// commit() writes synchronously, so the URL is stored before any lookup reads it. The
		// trailing slash matches the server's single "/" context.
		context.getSharedPreferences("shopBerry", Context.MODE_PRIVATE).edit().putString(
				ProductLookup.PREF_LOOKUP_URL,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
	}

	@After
	public void stopServer() {
		// Zero delay closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Makes the package manager resolve the scan intent to a capture activity. The screen checks
	 * this to decide whether to show the scan item and enable the button.
	 */
	private void installScanner() {
		ResolveInfo info = new ResolveInfo();
		info.isDefault = true;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.zxing.client.android";
		info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(ScanSupport.ACTION_SCAN), info);
	}

	private CurrentListActivity open() {
		// setup() runs the activity through create, start and resume. Idling afterwards runs work
		// the screen posted to the main looper before the test inspects it.
		CurrentListActivity activity = Robolectric.buildActivity(CurrentListActivity.class,
				new Intent(context, CurrentListActivity.class).putExtra("shopping_list", listId)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts the scan from the menu and answers it with this barcode, as the scanner app would. */
	private CurrentListActivity scan(String barcode) {
		installScanner();
		CurrentListActivity activity = open();
		// Selecting the item starts the scan request, and getNextStartedActivity takes it off the
		// queue. receiveResult delivers the answer through onActivityResult with that request's
		// code. The add result is still pending on return: callers idle the looper themselves, and
		// cancelHidesTheProgressPanel relies on that to see the open panel.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shopping_list_scan_barcode));
		ShadowActivity shadow = shadowOf(activity);
		Intent request = shadow.getNextStartedActivity();
		shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", barcode)
				.putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		return activity;
	}

	/** The comments of the list's items of this product, one per item. */
	private List<String> items(long productId) {
		List<String> comments = new ArrayList<>();
		Cursor c = context.getContentResolver().query(ShoppingListItemContract.CONTENT_URI,
				new String[] { "comment" }, "list_id=? AND product_id=?",
				new String[] { String.valueOf(listId), String.valueOf(productId) }, null);
		// An item without a comment yields a null entry, so a list holding one null means exactly
		// one item with no comment.
		while (c.moveToNext()) {
			comments.add(c.getString(0));
		}
		c.close();
		return comments;
	}

	@Test
	public void withAScannerTheMenuItemAndTheEmptyViewButtonStartIt() {
		installScanner();
		CurrentListActivity activity = open();
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(shadow.getOptionsMenu().findItem(R.id.menu_item_shopping_list_scan_barcode).isVisible());
		shadow.clickMenuItem(R.id.menu_item_shopping_list_scan_barcode);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(ScanSupport.ACTION_SCAN, started.intent.getAction());
		// The menu item and the empty-view button must start the scan with the same request code,
		// 49374.
		assertEquals(49374, started.requestCode);

		// The button only exists in the empty-list view, and the scanned list is empty here.
		View button = activity.findViewById(R.id.scanBarcodeId);
		assertTrue(button.isShown() && button.isEnabled());
		button.performClick();
		assertEquals(49374, shadow.getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void withoutAScannerTheItemIsHiddenTheButtonDisabledAndAStartReported() {
		// As on a device, starting an intent nothing answers throws ActivityNotFoundException.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		CurrentListActivity activity = open();
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_shopping_list_scan_barcode).isVisible());
		// Without a scanner the button stays in the layout but is disabled.
		assertFalse(activity.findViewById(R.id.scanBarcodeId).isEnabled());
		// Calling the handler directly bypasses the hidden item, so this checks that the handler
		// itself reports the missing scanner and starts nothing.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shopping_list_scan_barcode));
		assertEquals(context.getString(R.string.message_scan_not_enabled), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aKnownBarcodePutsItsProductOnTheList() {
		// The product already exists with this barcode, so no lookup is needed.
		long productId = ShoppingRepository.findOrCreateProduct("Oat milk", null, 0, "4001234567890");
		scan("4001234567890");
		// Delivers the add task's result, which waits on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.addproduct_duplicate_item), ShadowToast.getTextOfLatestToast());
		// The product ends up on the list exactly once, with no comment.
		assertEquals(Arrays.asList((String) null), items(productId));
	}

	@Test
	public void anUnknownBarcodeIsLookedUpAddedAndOpenedForEditing() {
		CurrentListActivity activity = scan("5000159484695");
		shadowOf(Looper.getMainLooper()).idle();
		// A positive id shows the scan created a product carrying this barcode.
		long productId = ShoppingRepository.findProductIdByBarcode("5000159484695");
		assertTrue(productId > 0);
		// The item's comment comes from the lookup answer.
		assertEquals(Arrays.asList("Chocolate biscuit bar, 50 g"), items(productId));
		// The new product is then opened in EditProductActivity by its id.
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditProductActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(productId, edit.getLongExtra("product_id", 0));
	}

	@Test
	public void aBarcodeTheServiceDoesNotKnowOrAServiceFailureGivesTheErrorToast() {
		// The server answers 404 for barcodes missing from its data file.
		scan("1111111111116");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.addproduct_error), ShadowToast.getTextOfLatestToast());
		// A failed lookup creates no product; 0 means the barcode was not found.
		assertEquals(0, ShoppingRepository.findProductIdByBarcode("1111111111116"));

		// With the server stopped, the next lookup cannot connect and must give the same toast.
		// Resetting the toasts first keeps the earlier toast from satisfying the check.
		server.stop(0);
		ShadowToast.reset();
		scan("5449000000996");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.addproduct_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineOrRoamingAnUnknownBarcodeGivesTheNoNetworkToast() {
		// No active network at all.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		scan("5449000000996");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.addproduct_error_no_network), ShadowToast.getTextOfLatestToast());

		// Only wifi or a mobile network at home counts as online.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Mobile is connected but roaming, which still counts as no network.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		ShadowToast.reset();
		scan("5449000000996");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.addproduct_error_no_network), ShadowToast.getTextOfLatestToast());
		// Nothing is created while offline.
		assertEquals(0, ShoppingRepository.findProductIdByBarcode("5449000000996"));
	}

	@Test
	public void cancelHidesTheProgressPanel() {
		// The looper has not been idled, so the add task's result is still undelivered and its
		// progress panel is up.
		CurrentListActivity activity = scan("8000500310427");
		View cancel = activity.findViewById(R.id.cancel);
		// The progress panel is taken to be the cancel button's parent view.
		View panel = (View) cancel.getParent();
		assertEquals(View.VISIBLE, panel.getVisibility());
		cancel.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, panel.getVisibility());
		// After cancelling, neither the result toast nor the edit screen appears.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
