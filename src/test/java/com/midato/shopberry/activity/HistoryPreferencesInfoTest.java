/*
 * Robolectric tests reach the history, settings and info screens the way a user would. Each test
 * builds HomeActivity, clicks an icon, then builds whichever activity the previous one started,
 * using the intent that activity recorded. Helpers seed lists and products through
 * ShoppingRepository and the content resolver. Assertions read back toasts, dialogs, adapter rows
 * and the "shopBerry" shared preferences. Clicks on preferences and dialog buttons post their work
 * to the main looper, so tests idle it before they check anything.
 */
package com.midato.shopberry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.R;
import com.midato.shopberry.provider.ProductColumns;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingListItemContract;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.util.ShareLinks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** History, settings and info screens, each reached from the launcher. */
public class HistoryPreferencesInfoTest extends AppTestCase {
	/**
	 * The application context, shared by the resolver queries and the preference reads below.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Takes the intent the activity started last, asserts that it targets cls, and runs the target
	 * through setup with that same intent so its extras arrive. If nothing was started, the intent
	 * is null and the getComponent call throws.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Starts a fresh launcher screen, taps the given icon and returns the screen it opened.
	 */
	private static <T extends Activity> T fromHome(int icon, Class<T> cls) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(icon).performClick();
		return next(home, cls);
	}

	/**
	 * The settings screen has no launcher icon; it is reached through the info screen's
	 * about_settings entry.
	 */
	private static PreferencesActivity settings() {
		InfoActivity info = fromHome(R.id.home_settings_icon, InfoActivity.class);
		info.findViewById(R.id.about_settings).performClick();
		return next(info, PreferencesActivity.class);
	}

	/**
	 * Preferences are not views, so the preference's row is found in the root adapter by identity
	 * and that list row is clicked, which is how PreferenceActivity dispatches a click. The main
	 * looper is then idled so the dialogs and toasts it posts appear. A key missing from the root
	 * adapter fails the test with the key as message.
	 */
	private static void click(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				screen.getListView().performItemClick(null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(key);
	}

	/**
	 * The file the settings screen's values are read from; the restore test writes the current
	 * list id to a different file, "shberyprefs".
	 */
	private SharedPreferences prefs() {
		return context.getSharedPreferences("shopBerry", Context.MODE_PRIVATE);
	}

	/**
	 * Gives Milk a price and unit price of 2.5; the history row's "Total: $2.50" comes from this
	 * single item.
	 */
	private long pricedMilk() {
		long milk = ShoppingRepository.findOrCreateProduct("Milk", null, 0, null);
		ContentValues v = new ContentValues();
		v.put("price", 2.5);
		v.put("unit_price", 2.5);
		context.getContentResolver().update(ContentUris.withAppendedId(ProductColumns.contentUri, milk), v, null, null);
		return milk;
	}

	/** A checked-out list "Market" with Milk (2.50) in the basket; returns the list id. */
	private long checkedOutMarket() {
		// Built step by step: add Milk, mark the item checked, have the provider recount the
		// list's checked items, then check out the list.
		long listId = ShoppingRepository.findOrCreateList(context, "Market", true);
		long item = ShoppingRepository.addProductToListWithMeasure(pricedMilk(), listId);
		ContentValues v = new ContentValues();
		v.put("checked", 1);
		context.getContentResolver().update(ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, item), v, null, null);
		context.getContentResolver().update(ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, listId), null, null, null);
		// Checkout is asserted so that a refused checkout shows up here, not as an empty history
		// later.
		assertTrue(ShoppingRepository.checkoutList(listId));
		return listId;
	}

	/**
	 * Counts the items whose list_id matches; closing in finally releases the cursor even if
	 * getCount throws.
	 */
	private int items(long listId) {
		Cursor c = context.getContentResolver().query(ShoppingListItemContract.CONTENT_URI, null, "list_id=?",
				new String[] { String.valueOf(listId) }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Market is checked out while Household is only created and stored as the current list, so
	 * history holds one row and the restored product goes to Household.
	 */
	@Test
	public void historyShowsCheckedOutListsAndPutsTheirProductsBack() {
		checkedOutMarket();
		long current = ShoppingRepository.findOrCreateList(context, "Household", true);
		context.getSharedPreferences("shberyprefs", Context.MODE_PRIVATE).edit().putLong("current_list_id", current).commit();
		AllHistoryActivity history = fromHome(R.id.home_history_icon, AllHistoryActivity.class);
		ListView list = history.findViewById(R.id.history_list);
		// Household was never checked out, so only Market appears.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Market", text(row, R.id.history_title));
		assertFalse(text(row, R.id.history_date).isEmpty());
		assertEquals("Items: 1", text(row, R.id.history_items));
		assertEquals("Total: $2.50", text(row, R.id.history_total));

		// Tapping the row opens a confirm dialog naming the list and its products; its positive
		// button copies them to the current list.
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("Market") && message.contains("Milk"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The products are back on the current list", ShadowToast.getTextOfLatestToast());
		// One Milk item was restored, so the current list now has one item.
		assertEquals(1, items(current));
	}

	@Test
	public void historyIsCleared() {
		checkedOutMarket();
		AllHistoryActivity history = fromHome(R.id.home_history_icon, AllHistoryActivity.class);
		ListView list = history.findViewById(R.id.history_list);
		assertEquals(1, list.getAdapter().getCount());
		// The clear action runs through the menu; after idling, the same adapter is empty and the
		// empty view is shown.
		shadowOf(history).clickMenuItem(R.id.menu_clear_history);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The history was cleared", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty).getVisibility());
	}

	/**
	 * No current_list_id is written here, so confirming a restore is refused with a prompt.
	 */
	@Test
	public void restoringWithoutACurrentListAsksForOne() {
		checkedOutMarket();
		AllHistoryActivity history = fromHome(R.id.home_history_icon, AllHistoryActivity.class);
		ListView list = history.findViewById(R.id.history_list);
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Select a list first", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opening the settings screen stores every default under its key: string values for list
	 * choices, Booleans for switches.
	 */
	@Test
	public void settingsStoreTheCodesDefaultsUnderItsKeys() {
		settings();
		SharedPreferences prefs = prefs();
		assertEquals("0", prefs.getString("shopberry.list.cross_off", null));
		assertEquals("3", prefs.getString("shopberry.expired_list.auto_due_period", null));
		assertEquals("1,3", prefs.getString("shopberry.expired_list.alarm_time", null));
		for (String key : new String[] { "shopberry.list.confirm_checkout", "shopberry.list.auto_checkout",
				"shopberry.list.display_item_quantity", "shopberry.list.display_item_price",
				"shopberry.list.display_item_comments", "shopberry.lists.display_due_date",
				"shopberry.expired_list.allow_alarm", "shopberry.shared_list.allow_receive_sms" }) {
			assertEquals(key, Boolean.TRUE, prefs.getAll().get(key));
		}
		// The lookup URL has no default, so nothing is stored for it.
		assertNull(prefs.getString("shopberry.lookup.url", null));
	}

	@Test
	public void changedSettingsTakeEffectOnTheList() {
		// Milk is priced and left unchecked, so it shows in the list screen's unchecked rows.
		long listId = ShoppingRepository.findOrCreateList(context, "Market", true);
		ShoppingRepository.addProductToListWithMeasure(pricedMilk(), listId);
		PreferencesActivity screen = settings();
		// The price switch starts true, so one click turns it off.
		click(screen, "shopberry.list.display_item_price");
		click(screen, "shopberry.list.cross_off");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cross-off choice at index 1 is stored as the string "1".
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs().getBoolean("shopberry.list.display_item_price", true));
		assertEquals("1", prefs().getString("shopberry.list.cross_off", null));

		CurrentListActivity current = Robolectric.buildActivity(CurrentListActivity.class,
				new Intent(context, CurrentListActivity.class).putExtra("shopping_list", listId)).setup().get();
		// With cross-off set to "1", the unchecked list has no item click listener.
		assertNull(current.uncheckedListView.getOnItemClickListener());
		// The rows load off the main thread; up to 50 rounds idle every looper until the first row
		// is in.
		for (int i = 0; i < 50 && current.uncheckedAdapter.getCount() == 0; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
		}
		View row = current.uncheckedAdapter.getView(0, null, current.uncheckedListView);
		assertEquals("Milk", text(row, R.id.item_name));
		// With prices turned off, the row's price view is GONE.
		assertEquals(View.GONE, row.findViewById(R.id.item_price).getVisibility());
	}

	@Test
	public void databaseIsBackedUpAndRestoredFromSettings() {
		PreferencesActivity screen = settings();
		long listId = ShoppingRepository.findOrCreateList(context, "Kept", true);
		// The backup is taken while "Kept" exists. Deleting the list afterwards and then restoring
		// must bring it back, so the restore really read the file.
		click(screen, "backup_database");
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("The database was saved to ") && toast.endsWith("shopberry2.db"));
		ShoppingRepository.deleteLists(context, new long[] { listId });
		click(screen, "restore_database");
		assertEquals("The database was restored", ShadowToast.getTextOfLatestToast());
		Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId),
				null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	/**
	 * On a fresh database no backup file exists, so the restore reports that it cannot restore.
	 */
	@Test
	public void restoreWithoutBackupSaysSo() {
		click(settings(), "restore_database");
		assertEquals("Unable to restore the backup", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The info screen shows the version text, and each entry starts its screen; the share entry
	 * opens ShareLinks.shareUrl with ACTION_VIEW.
	 */
	@Test
	public void infoShowsNameAndVersionAndOpensItsEntries() {
		InfoActivity info = fromHome(R.id.home_settings_icon, InfoActivity.class);
		assertEquals("Version 1.0", text(info.getWindow().getDecorView(), R.id.about_version));
		info.findViewById(R.id.about_settings).performClick();
		assertEquals(PreferencesActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		info.findViewById(R.id.about_categories).performClick();
		assertEquals(CategoriesActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		info.findViewById(R.id.about_share).performClick();
		Intent share = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		assertEquals(ShareLinks.shareUrl, share.getDataString());
	}
}
