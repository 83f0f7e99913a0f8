/*
 * Drives CurrentListActivity through Robolectric against the real provider. Each test builds its
 * data through ShoppingRepository or the content resolver before the screen opens. Helpers then
 * idle every looper so the query handlers deliver their results, and act on the screen by clicks,
 * synthetic touches, action-mode menus or lifecycle calls. The outcome is read back from the
 * provider, the tab labels, the started intents and the latest toast.
 */
package com.midato.shopberry.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchableInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.ContactsStandIn;
import com.midato.shopberry.SmsServiceStandIn;
import com.midato.shopberry.R;
import com.midato.shopberry.bluetooth.BluetoothDeviceListActivity;
import com.midato.shopberry.provider.CategoryColumns;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingListHistoryContract;
import com.midato.shopberry.provider.ShoppingListItemContract;
import com.midato.shopberry.provider.ShoppingListStore;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.util.CurrencyFormatter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

/** The current list screen, run from the app's start on a list "Party" of Apple (fruit) and Bagels (bakery). */
public class CurrentListActivityTest extends AppTestCase {
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by open and used later for lifecycle calls, tab access and started intents.
	 */
	ActivityController<CurrentListActivity> controller;
	/**
	 * Ids of the list "Party" and its two items, created anew for each test.
	 */
	long listId, apple, bagels;

	@Before
	public void setUp() {
		// AsyncTasks such as SmsSendTask run their background work at once on the calling thread
		// instead of on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		listId = ShoppingRepository.findOrCreateList(context, "Party", false);
		// Apple: quantity 2 at price 3.0, so its unit price is 1.5. Bagels: 1 at 2.5.
		apple = item("Apple", 2, 3.0);
		bagels = item("Bagels", 1, 2.5);
	}

	long item(String product, double quantity, double price) {
		// The unit price is derived as price / quantity.
		return ShoppingRepository.addItemToList(ShoppingRepository.findOrCreateProduct(product, null, 0, null),
				null, quantity, price, price / quantity, null, listId);
	}

	void check(long itemId) {
		ContentValues v = new ContentValues();
		v.put("checked", 1);
		// Sets the checked column directly through the provider, so the item is already in the
		// basket when the screen opens.
		context.getContentResolver().update(ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, itemId), v, null, null);
	}

	void pref(String key, Object value) {
		if (value instanceof Boolean) {
			// Booleans go in as booleans; any other value is cast to String, as the list settings
			// are stored as strings ("1", "2").
			context.getSharedPreferences("shopBerry", 0).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			context.getSharedPreferences("shopBerry", 0).edit().putString(key, (String) value).commit();
		}
	}

	long storedListId() {
		// Reads the list id that ShoppingListSpinnerAdapter writes; 0 when nothing is stored.
		return context.getSharedPreferences("shberyprefs", 0).getLong("current_list_id", 0);
	}

	/** Idles every looper (the main one and the query handlers' worker) a few rounds. */
	static void settle() {
		// One round of idling can post work to another looper, such as a query result sent back to
		// the main thread, so five rounds let such chains finish.
		for (int i = 0; i < 5; i++) {
			for (Looper l : ShadowLooper.getAllLoopers()) {
				shadowOf(l).idle();
			}
		}
	}

	/** Lets a row animation run to its end, then settles. */
	static void animate() {
		// 500 ms outlasts AnimatedItemView's 300 ms animation, so its end listener fires and
		// crosses off, restores or removes the item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle();
	}

	CurrentListActivity open(Intent intent) {
		// setup runs create, start, post-create, resume and visible; the list queries finish only
		// in settle.
		controller = Robolectric.buildActivity(CurrentListActivity.class, intent).setup();
		settle();
		return controller.get();
	}

	CurrentListActivity open() {
		// Opens on "Party" through the same extra the spinner adapter writes.
		return open(new Intent().putExtra("shopping_list", listId));
	}

	/** Product names of a list's items ("items", "checked_items", "unchecked_items"), by name. */
	String names(long list, String which) {
		// Items come from the list's sub-URI, sorted by product name, so the comparisons do not
		// depend on insertion order. They are joined with commas and give "" for no rows.
		Cursor c = context.getContentResolver().query(Uri.withAppendedPath(ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, list), which),
				new String[] { "product_name" }, null, null, "product.product_name ASC");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			s.append(s.length() == 0 ? "" : ",").append(c.getString(0));
		}
		c.close();
		return s.toString();
	}

	double value(long itemId, String column) {
		Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, itemId),
				new String[] { column }, null, null, null);
		// Fails the test when the item row is gone.
		assertTrue(c.moveToFirst());
		double v = c.getDouble(0);
		c.close();
		return v;
	}

	static View row(ListView list, long itemId) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows on screen have a child view; child i holds position firstVisible + i.
			if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == itemId) {
				return list.getChildAt(i);
			}
		}
		// The item has no visible row.
		throw new AssertionError("no row " + itemId);
	}

	static void click(ListView list, long itemId) {
		View row = row(list, itemId);
		// The click only starts the row animation; the item changes when animate lets it end.
		list.performItemClick(row, list.getPositionForView(row), itemId);
		animate();
	}

	/** Two x values: a double tap at the first; four: a horizontal fling through them. */
	static void touch(ListView list, long itemId, int... xs) {
		View row = row(list, itemId);
		long t = SystemClock.uptimeMillis();
		// Every event is at the row's vertical middle, so a fling has no vertical drift.
		int y = row.getTop() + row.getHeight() / 2;
		boolean tap = xs.length == 2;
		int[] actions = tap ? new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }
				: new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Tap: down/up at 0-10 ms and again at 100-110 ms, all at xs[0], close enough for
		// GestureDetector to report a double tap. Fling: four points over 50 ms; for
		// 10,150,290,300 the finger travels 290 px horizontally and 0 vertically.
		int[] times = tap ? new int[] { 0, 10, 100, 110 } : new int[] { 0, 20, 40, 50 };
		for (int i = 0; i < 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + times[i], actions[i], tap ? xs[0] : xs[i], y, 0));
		}
		animate();
	}

	/** Selects the items (contextual action mode) and clicks the action. */
	static void action(ListView list, int actionId, long... itemIds) {
		for (long id : itemIds) {
			for (int p = 0; p < list.getCount(); p++) {
				// Each matching position is checked, which starts the list's contextual action
				// mode.
				if (list.getItemIdAtPosition(p) == id) {
					list.setItemChecked(p, true);
				}
			}
		}
		// The action mode is not reachable from outside, so it is read from ListView's private
		// field.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		// performIdentifierAction answers true only when the menu has an item with that id.
		assertTrue(mode.getMenu().performIdentifierAction(actionId, 0));
	}

	void selectTab(int tab) {
		controller.get().getActionBar().getTabAt(tab).select();
		settle();
	}

	Intent started() {
		// Pops the next started intent, or null when none is left; each call consumes one.
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	String startedClass() {
		return started().getComponent().getClassName();
	}

	String text(int tab, int id) {
		// Each tab's custom view holds its count or total label.
		return ((TextView) controller.get().getActionBar().getTabAt(tab).getCustomView().findViewById(id)).getText().toString();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensTheListOfTheExtraElseTheStoredOneElseTheFirst() {
		// The extra picks the list and is stored as the current one.
		assertEquals(listId, open().shoppingListId);
		assertEquals(listId, storedListId());
		// Without an extra, the stored list is reopened.
		assertEquals("Party", open(new Intent()).currentListName);
		context.getSharedPreferences("shberyprefs", 0).edit().clear().commit();
		// With nothing stored, the first list opens. "Household" is expected without being created
		// here, so it is in the fresh database.
		assertEquals("Household", open(new Intent()).currentListName);
		assertEquals(controller.get().shoppingListId, storedListId());
	}

	@Test
	public void withoutAnyListTheListsScreenOpens() {
		// Every list is deleted, so there is nothing to show.
		context.getContentResolver().delete(ShoppingListContract.CONTENT_URI, null, null);
		CurrentListActivity a = open(new Intent());
		assertEquals(ShoppingListsActivity.class.getName(), startedClass());
		assertTrue(a.isFinishing());
	}

	@Test
	public void theSpinnerSwitchesToAnotherList() {
		long weekly = ShoppingRepository.findOrCreateList(context, "Weekly groceries", true);
		ShoppingRepository.addProductToListWithMeasure(ShoppingRepository.findOrCreateProduct("Bacon", null, 0, null), weekly);
		CurrentListActivity a = open();
		Spinner spinner = (Spinner) a.getActionBar().getCustomView();
		// Selects through the spinner, so ShoppingListSpinnerAdapter.onItemSelected does the
		// switch.
		spinner.setSelection(((ShoppingListSpinnerAdapter) spinner.getAdapter()).findPositionById(weekly));
		settle();
		assertEquals(weekly, a.shoppingListId);
		assertEquals("Weekly groceries", a.currentListName);
		assertEquals(weekly, storedListId());
		// Only Bacon is on the new list, and both the adapter and tab 0 show it.
		assertEquals(1, a.uncheckedAdapter.getCount());
		assertEquals("1", text(0, R.id.unchecked_items_count));
		// A full stop and restart keeps the new list, because the adapter rewrote the activity's
		// intent extra.
		controller.pause().stop().restart().start().resume();
		assertEquals(weekly, a.shoppingListId);
	}

	@Test
	public void tabsShowTheCountsAndTheBasketTotal() {
		check(bagels);
		CurrentListActivity a = open();
		// With Bagels in the basket: tab 0 counts Apple, tab 1 counts Bagels, and tab 2 totals the
		// basket prices (2.5).
		assertEquals("1", text(0, R.id.unchecked_items_count));
		assertEquals("1", text(1, R.id.already_in_basket_items_count));
		assertEquals(CurrencyFormatter.formatCurrency(2.5), text(2, R.id.checked_items_total));
		assertEquals(1, a.uncheckedListView.getChildCount());
		selectTab(1);
		// Tab 1 swaps the visible list from unchecked to checked.
		assertEquals(View.VISIBLE, a.findViewById(R.id.checked_scroll_view).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.unchecked_scroll_view).getVisibility());
		assertEquals(bagels, a.checkedListView.getItemIdAtPosition(0));
	}

	@Test
	public void nothingLeftToBuyShowsTheEmptyViewWithAddProducts() {
		check(bagels);
		check(apple);
		CurrentListActivity a = open();
		// With no unchecked item, the empty view replaces the unchecked list.
		assertEquals(View.VISIBLE, a.emptyView.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.unchecked_scroll_view).getVisibility());
		a.findViewById(R.id.addProductsId).performClick();
		assertEquals(AddProductToListActivity.class.getName(), startedClass());
	}

	@Test
	public void clickCrossesOffAndClickInTheBasketPutsBack() {
		CurrentListActivity a = open();
		// Clicking an unchecked row crosses the item off.
		click(a.uncheckedListView, apple);
		assertEquals("Apple", names(listId, "checked_items"));
		assertEquals("1", text(1, R.id.already_in_basket_items_count));
		selectTab(1);
		// Clicking a basket row puts the item back, so both items are unchecked again.
		click(a.checkedListView, apple);
		assertEquals("Apple,Bagels", names(listId, "unchecked_items"));
		assertEquals("2", text(0, R.id.unchecked_items_count));
	}

	@Test
	public void swipeCrossesOffAndFlingInTheBasketRemoves() {
		// Cross-off mode "1" is the fling mode of UncheckedSwipeListener.
		pref("shopberry.list.cross_off", "1");
		check(bagels);
		CurrentListActivity a = open();
		// A rightward fling crosses Apple off, joining Bagels in the basket.
		touch(a.uncheckedListView, apple, 10, 150, 290, 300);
		assertEquals("Apple,Bagels", names(listId, "checked_items"));
		selectTab(1);
		// A leftward fling in the basket deletes Bagels from the list altogether, not just from
		// the basket.
		touch(a.checkedListView, bagels, 300, 150, 20, 10);
		assertEquals("Apple", names(listId, "items"));
	}

	@Test
	public void doubleTapCrossesOffAndDoubleTapInTheBasketRemoves() {
		// Cross-off mode "2" is the double tap mode.
		pref("shopberry.list.cross_off", "2");
		check(bagels);
		CurrentListActivity a = open();
		touch(a.uncheckedListView, apple, 100, 100);
		assertEquals("Apple,Bagels", names(listId, "checked_items"));
		selectTab(1);
		// A double tap in the basket deletes the item from the list.
		touch(a.checkedListView, apple, 100, 100);
		assertEquals("Bagels", names(listId, "items"));
	}

	@Test
	public void editOpensTheItemEditor() {
		// Edit sends both the item id and the list id to the editor.
		action(open().uncheckedListView, R.id.action_edit, apple);
		Intent intent = started();
		assertEquals(EditShoppingListItemActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(apple, intent.getLongExtra("shopping_list_item_id", 0));
		assertEquals(listId, intent.getLongExtra("shopping_list_id", 0));
	}

	@Test
	public void quantityDialogSavesQuantityAndPrice() {
		action(open().uncheckedListView, R.id.action_quantity, apple);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView price = (TextView) dialog.findViewById(R.id.item_price);
		// The dialog opens with the current price (3.0).
		assertEquals(CurrencyFormatter.formatNumber(3.0), price.getText().toString());
		((TextView) dialog.findViewById(R.id.item_quantity)).setText("4");
		price.setText("6");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(4, value(apple, "quantity"), 0);
		assertEquals(6, value(apple, "price"), 0);
		// Quantity 4 and price 6 give unit price 6 / 4 = 1.5.
		assertEquals(1.5, value(apple, "unit_price"), 0);
	}

	@Test
	public void priceDialogDerivesTheUnitPrice() {
		action(open().uncheckedListView, R.id.action_price, apple);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView price = (TextView) dialog.findViewById(R.id.price_to_edit);
		assertEquals(CurrencyFormatter.formatNumber(3.0), price.getText().toString());
		price.setText("5");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(5, value(apple, "price"), 0);
		// Price 5 over the unchanged quantity 2 gives unit price 2.5.
		assertEquals(2.5, value(apple, "unit_price"), 0);
		assertEquals(2, value(apple, "quantity"), 0);
	}

	@Test
	public void copyAndMoveToAnotherList() {
		long household = ShoppingRepository.findOrCreateList(context, "Household", true);
		// Weekly groceries is deleted, so Household is the only other list and comes first in the
		// chooser.
		ShoppingRepository.deleteLists(context, new long[] { ShoppingRepository.findOrCreateList(context, "Weekly groceries", true) });
		CurrentListActivity a = open();
		action(a.uncheckedListView, R.id.action_copy, apple);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(context.getString(R.string.items_copied), toast());
		// A copy leaves Apple on Party as well.
		assertEquals("Apple", names(household, "items"));
		// A move takes both items, emptying Party.
		action(a.uncheckedListView, R.id.action_move, apple, bagels);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		assertEquals(context.getString(R.string.items_moved), toast());
		assertEquals("Apple,Bagels", names(household, "items"));
		assertEquals("", names(listId, "items"));
		assertEquals("0", text(0, R.id.unchecked_items_count));
		assertEquals(View.VISIBLE, a.emptyView.getVisibility());
	}

	@Test
	public void copyAndMoveSayWhenThereIsNoOtherList() {
		// Party is left as the only list, so copy and move have no target.
		ShoppingRepository.deleteLists(context, new long[] { ShoppingRepository.findOrCreateList(context, "Weekly groceries", true),
				ShoppingRepository.findOrCreateList(context, "Household", true) });
		CurrentListActivity a = open();
		action(a.uncheckedListView, R.id.action_copy, apple);
		assertEquals(context.getString(R.string.message_no_shoppinglist_to_copy), toast());
		action(a.uncheckedListView, R.id.action_move, apple);
		assertEquals(context.getString(R.string.message_no_shoppinglist_to_move), toast());
		// Neither action changed the list.
		assertEquals("Apple,Bagels", names(listId, "items"));
	}

	@Test
	public void deleteRemovesTheSelectedItems() {
		CurrentListActivity a = open();
		action(a.uncheckedListView, R.id.action_delete, apple, bagels);
		settle();
		assertEquals("", names(listId, "items"));
		assertEquals("0", text(0, R.id.unchecked_items_count));
		assertEquals(View.VISIBLE, a.emptyView.getVisibility());
	}

	@Test
	public void checkoutAsksFirstThenMovesTheBasketToHistory() {
		check(bagels);
		CurrentListActivity a = open();
		// Selecting the total tab starts checkout, which first asks for confirmation.
		selectTab(2);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.dialog_checkout_and_delete_message), shadowOf(question).getTitle().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(context.getString(R.string.checkoutlist_success), toast());
		// Only the basket item (Bagels) leaves the list; Apple stays.
		assertEquals("Apple", names(listId, "items"));
		Cursor history = context.getContentResolver().query(ShoppingListHistoryContract.CONTENT_URI, new String[] { "title", "total_items" }, null, null, null);
		assertTrue(history.moveToFirst());
		assertEquals("Party", history.getString(0));
		// One history row, titled after the list, records the one checked-out item.
		assertEquals(1, history.getInt(1));
		history.close();
		assertEquals("0", text(1, R.id.already_in_basket_items_count));
		// After checkout the screen returns to the first tab.
		assertEquals(0, a.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void crossingOffTheLastItemChecksOutAtOnceWhenConfirmIsOff() {
		pref("shopberry.list.confirm_checkout", false);
		check(bagels);
		CurrentListActivity a = open();
		// Crossing off Apple leaves nothing unchecked; with confirmation off, checkout runs at
		// once and takes both items.
		click(a.uncheckedListView, apple);
		assertEquals(context.getString(R.string.checkoutlist_success), toast());
		assertEquals("", names(listId, "items"));
		assertEquals(View.VISIBLE, a.emptyView.getVisibility());
	}

	@Test
	public void shareByEmailOpensAChooserWithTheListText() {
		open().onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shopping_list_send_as_email));
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Apple") && text.contains("Bagels"));
		// The subject ends with the list's title.
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Party"));
	}

	@Test
	public void shareBySmsSendsTheListToThePickedContact() throws Exception {
		ContactsStandIn.register();
		// ContactsStandIn answers the picked phone row and the lookup by number; SmsServiceStandIn
		// lets SmsManager divide and send.
		SmsServiceStandIn.register();
		CurrentListActivity a = open();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shopping_list_contacts));
		Intent pick = started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns a phone row URI as the picked contact; ContactsStandIn answers any such URI with
		// its one row.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
		settle();
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(ContactsStandIn.NUMBER, sms.getDestinationAddress());
		String message = String.join("", sms.getParts());
		assertTrue(message.startsWith(ShoppingListStore.SMS_PREFIX));
		// Joining the parts undoes divideMessage. After the prefix comes the compressed export,
		// which decompresses to the list's export.
		assertEquals(ShoppingListStore.exportList(listId), ShoppingListStore.decompress(message.substring(ShoppingListStore.SMS_PREFIX.length())));
		// Firing the "sent" broadcast with RESULT_OK produces the shared-via-SMS toast.
		sms.getSentIntents().get(0).send(context, Activity.RESULT_OK, null);
		settle();
		assertEquals(context.getString(R.string.message_shared_via_sms), toast());
	}

	@Test
	public void shareByBluetoothWritesTheExportToThePeer() throws Exception {
		String address = "00:11:22:33:44:55";
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName("Peer");
		CurrentListActivity a = open();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shopping_list_export_via_bluetooth));
		Intent enable = started();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// Approves the Bluetooth enable request, which leads on to the device picker.
		shadowOf(a).receiveResult(enable, Activity.RESULT_OK, null);
		Intent picker = started();
		assertEquals(BluetoothDeviceListActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS, address));
		// The connection runs on its own thread, so the test polls for up to 100 × 20 ms, about
		// two seconds, for state 3.
		for (int i = 0; i < 100 && a.bluetoothService.getState() != 3; i++) {
			Thread.sleep(20);
		}
		settle();
		assertEquals(context.getString(R.string.message_state_connected), toast());
		BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(a.bluetoothService, "connectedThread"), "socket");
		DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		// The export is framed as a 4-byte big-endian length followed by that many bytes.
		byte[] sent = new byte[in.readInt()];
		in.readFully(sent);
		assertEquals(ShoppingListStore.exportList(listId), new String(sent));
		// Stops the service's threads so they do not outlive the test.
		a.bluetoothService.stop();
	}

	@Test
	public void shareByNfcPushesTheListAsNdefMessage() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		CurrentListActivity a = open();
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(a);
		// The activity is registered as the NDEF push callback.
		assertSame(a, shadowOf(nfc).getNdefPushMessageCallback());
		NdefMessage message = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(null);
		// The one record's type is the app's NFC MIME string, and its payload is the export.
		assertEquals(context.getString(R.string.mime_nfc_export), new String(message.getRecords()[0].getType()));
		assertEquals(ShoppingListStore.exportList(listId), new String(message.getRecords()[0].getPayload()));
		shadowOf(nfc).setEnabled(true);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shopping_list_export_via_nfc));
		// Android Beam is gone from this platform: the menu item leads to its settings.
		assertEquals(Settings.ACTION_NFCSHARING_SETTINGS, started().getAction());
	}

	@Test
	public void sharingIsRefusedWhenEveryItemIsChecked() {
		check(apple);
		check(bagels);
		CurrentListActivity a = open();
		for (int id : new int[] { R.id.menu_item_shopping_list_contacts, R.id.menu_item_shopping_list_export_via_bluetooth }) {
			// The toasts are reset for each action, so the latest toast belongs to that action
			// alone.
			ShadowToast.reset();
			a.onOptionsItemSelected(new RoboMenuItem(id));
			assertEquals(context.getString(R.string.message_list_fully_checked), toast());
			// A long duration, as ToastHelper uses for errors.
			assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		}
		// Neither action started an activity.
		assertNull(started());
	}

	@Test
	public void addProductsOpensThePickerAndTheListShowsWhatCameBack() {
		CurrentListActivity a = open();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shopping_list_add_products));
		Intent picker = started();
		assertEquals(AddProductToListActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(listId, picker.getLongExtra("shopping_list", 0));
		// The picker receives the ids of the two products already on the list.
		assertEquals(2, picker.getIntegerArrayListExtra("shoppingListProductIds").size());
		controller.pause();
		// Bacon is added while the screen is paused, as the picker would add it.
		ShoppingRepository.addProductToListWithMeasure(ShoppingRepository.findOrCreateProduct("Bacon", null, 0, null), listId);
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, null);
		controller.resume();
		settle();
		// The returned result and the resume bring the new item into the list.
		assertEquals(3, a.uncheckedAdapter.getCount());
		assertEquals("3", text(0, R.id.unchecked_items_count));
	}

	@Test
	public void searchStartsTheProductSearchForThisList() throws Exception {
		CurrentListActivity a = open();
		MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.menu_item_shopping_list_search_products);
		item.expandActionView();
		SearchView searchView = (SearchView) item.getActionView();
		// The host's search service is missing: stand in with the searchable info it reads from the manifest.
		ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, SearchProductsActivity.class), PackageManager.GET_META_DATA);
		searchView.setSearchableInfo(ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
				ClassParameter.from(Context.class, context), ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0)));
		searchView.setQuery("Bacon", true);
		Intent search = started();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(SearchProductsActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Bacon", search.getStringExtra("query"));
		// The search carries the current list's id to the search screen.
		assertEquals(listId, search.getLongExtra("shopping_list_id", 0));
	}

	@Test
	public void settingsOpensThePreferences() {
		open().onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shopping_list_preferences));
		assertEquals(PreferencesActivity.class.getName(), startedClass());
	}

	@Test
	public void theDrawerStartsTheChosenSection() {
		assertTrue(open().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		// Home opens the section chooser; its third entry starts FavoritesActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(FavoritesActivity.class.getName(), startedClass());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureOfTheScreenWithThePinnedCategoryHeader() throws Exception {
		item("Banana", 3, 1.2);
		item("Baguette", 1, 1.8);
		// The four fruits are filed under "Fruit and vegetables", so the list has rows of more
		// than one category.
		Cursor fruit = context.getContentResolver().query(CategoryColumns.contentUri, null, "category_title=?", new String[] { "Fruit and vegetables" }, null);
		assertTrue(fruit.moveToFirst());
		for (String name : new String[] { "Pear", "Plum", "Cherry", "Lemon" }) {
			ShoppingRepository.addProductToListWithMeasure(ShoppingRepository.findOrCreateProduct(name, null, fruit.getLong(fruit.getColumnIndex("_id")), null), listId);
		}
		fruit.close();
		check(bagels);
		CurrentListActivity a = open();
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/current_list.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The header view is private to PinnedHeaderListView and is read by reflection.
		TextView pinned = ((View) ReflectionHelpers.getField(a.uncheckedListView, "pinnedHeader")).findViewById(R.id.category_header);
		// The first visible row belongs to Bakery.
		assertEquals("Bakery", pinned.getText().toString());
		a.uncheckedListView.setSelection(3);
		settle();
		// The header is filled in dispatchDraw, so the screen is drawn again after scrolling
		// before its text is read.
		root.draw(new Canvas(bitmap));
		assertTrue(a.uncheckedListView.getFirstVisiblePosition() > 0);
		// After scrolling, the header follows the new first visible row's category.
		assertEquals("Fruit and vegetables", pinned.getText().toString());
	}
}
