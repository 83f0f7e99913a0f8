/*
 * Tests the home-screen widget through Robolectric's shadow AppWidgetManager. place creates a
 * widget instance, configure opens the configure screen for it, and pick taps a list row so the
 * choice is stored and the widget drawn. broadcast sends provider intents and drains the main
 * looper. market builds the Market list with two items, one checked, and the tests then check the
 * stored list id, the configure screen's result and the views the manager holds for each widget.
 */
package com.midato.shopberry.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.R;
import com.midato.shopberry.activity.CurrentListActivity;
import com.midato.shopberry.activity.HomeActivity;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingListItemContract;
import com.midato.shopberry.provider.ShoppingRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget as a launcher host places, configures, updates, taps and deletes it. */
public class WidgetTest extends AppTestCase {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

	private int place() {
		// Creates a widget instance backed by ShoppingListWidgetProvider and the widget layout,
		// and returns its id.
		return shadowOf(manager).createWidget(ShoppingListWidgetProvider.class, R.layout.widget);
	}

	private ShoppingListWidgetConfigure configure(int widgetId) {
		// Puts the widget id in the configure intent, as a launcher does; the screen reads it to
		// know which widget it sets up.
		return Robolectric.buildActivity(ShoppingListWidgetConfigure.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
				.setup().get();
	}

	/** Configures the widget with the list at this position of the configure screen. */
	private ShoppingListWidgetConfigure pick(int widgetId, int position) {
		ShoppingListWidgetConfigure screen = configure(widgetId);
		ListView lists = screen.findViewById(R.id.widget_listview);
		// Passes no row view; the screen receives the position and the adapter's item id.
		lists.performItemClick(null, position, lists.getAdapter().getItemId(position));
		return screen;
	}

	private void broadcast(String action, int... widgetIds) {
		// Targets the provider class and sends the ids under EXTRA_APPWIDGET_IDS. Idling lets the
		// receiver run before the test reads the views.
		context.sendBroadcast(new Intent(action).setClass(context, ShoppingListWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long market() {
		long listId = ShoppingRepository.findOrCreateList(context, "Market", true);
		ShoppingRepository.addProductToListWithMeasure(ShoppingRepository.findOrCreateProduct("Tea", null, 0, null), listId);
		long jam = ShoppingRepository.addProductToListWithMeasure(ShoppingRepository.findOrCreateProduct("Jam", null, 0, null), listId);
		ContentValues v = new ContentValues();
		v.put("checked", 1);
		// Checks Jam by updating its item row.
		context.getContentResolver().update(ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, jam), v, null, null);
		// Asks the provider to recalculate the list's checked count, which gives the "1/2" the
		// tests read (one of two items checked).
		context.getContentResolver().update(ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, listId), null, null, null);
		return listId;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private int icon(int widgetId) {
		// Returns the resource id the widget's image drawable was created from.
		ImageView image = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widget_img);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void configureListsTheListsAndPickingOneDrawsTheWidget() {
		long listId = market();
		int widgetId = place();
		ShoppingListWidgetConfigure screen = configure(widgetId);
		ListView lists = screen.findViewById(R.id.widget_listview);
		// Three rows: Market plus two lists that existed before the test.
		assertEquals(3, lists.getAdapter().getCount());
		View row = lists.getAdapter().getView(1, null, lists);
		assertEquals("Market", text(row, R.id.widget_list_title));
		assertEquals("1/2", text(row, R.id.widget_list_count));
		assertTrue(text(row, R.id.widget_list_due_date).startsWith("Due: "));

		// Tapping a row stores the choice, returns RESULT_OK with the widget id and finishes,
		// which is the result a launcher needs to keep the widget.
		lists.performItemClick(row, 1, lists.getAdapter().getItemId(1));
		assertEquals(listId, ShoppingListWidgetConfigure.getListId(context, widgetId));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(screen.isFinishing());
		View widget = shadowOf(manager).getViewFor(widgetId);
		assertEquals("Market", text(widget, R.id.widget_list_title));
		assertEquals("1/2", text(widget, R.id.widget_list_count));
		// The icon is picked by list id modulo the icon count; for example, id 7 with four icons
		// takes ICONS[3].
		assertEquals(HomeActivity.ICONS[(int) (listId % HomeActivity.ICONS.length)], icon(widgetId));
	}

	@Test
	public void configureWithoutListsCancels() {
		Cursor c = context.getContentResolver().query(ShoppingListContract.CONTENT_URI, new String[] { "_id" }, null, null, null);
		long[] ids = new long[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			ids[i] = c.getLong(0);
		}
		c.close();
		// Removes every list so the configure screen has nothing to offer.
		ShoppingRepository.deleteLists(context, ids);
		ShoppingListWidgetConfigure screen = configure(place());
		assertEquals("There are no shopping lists", ShadowToast.getTextOfLatestToast());
		// RESULT_CANCELED tells the launcher the widget was not configured.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void updateDrawsEachConfiguredWidgetWithItsDueIcon() {
		long listId = market();
		int first = place();
		int second = place();
		// The first widget shows Market at row 1; the second shows whatever list is at row 2.
		pick(first, 1);
		pick(second, 2);
		ContentValues v = new ContentValues();
		v.put("title", "Market now");
		// Due one hour from now.
		v.put("expired_time", System.currentTimeMillis() + 3600000);
		context.getContentResolver().update(ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId), v, null, null);
		// One update broadcast carrying both ids must redraw each widget from its own stored list.
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, first, second);
		assertEquals("Market now", text(shadowOf(manager).getViewFor(first), R.id.widget_list_title));
		// With the list due within the hour, the shopping_list icon replaces the id-based one.
		assertEquals(R.drawable.shopping_list, icon(first));
		assertEquals("Weekly groceries", text(shadowOf(manager).getViewFor(second), R.id.widget_list_title));
	}

	@Test
	public void tapOpensTheWidgetsList() {
		long listId = market();
		int widgetId = place();
		pick(widgetId, 1);
		// Clicking the widget's list area fires its click intent, which the application records as
		// a started activity.
		shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widget_list).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CurrentListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(listId, started.getLongExtra("shopping_list", 0));
	}

	@Test
	public void deletingAWidgetClearsOnlyItsChoice() {
		long listId = market();
		int gone = place();
		int kept = place();
		pick(gone, 1);
		pick(kept, 1);
		// The delete broadcast carries a single EXTRA_APPWIDGET_ID, not the id array that
		// broadcast() sends.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, ShoppingListWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, gone));
		shadowOf(Looper.getMainLooper()).idle();
		// 0 means no list is stored for the deleted widget, while the other widget keeps the same
		// list.
		assertEquals(0, ShoppingListWidgetConfigure.getListId(context, gone));
		assertEquals(listId, ShoppingListWidgetConfigure.getListId(context, kept));
	}
}
