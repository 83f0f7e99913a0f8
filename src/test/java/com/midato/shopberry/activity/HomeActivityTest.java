/*
 * Robolectric tests cover the launcher screen: the gallery of dashboard lists, putting lists on
 * and off the dashboard, and the four icons. setUp creates a "Picnic" list holding one Apple item,
 * and each test decides which lists are on the dashboard before starting the screen. The count and
 * started helpers come from ShoppingListsActivityTest: count checks rows matching a selection, and
 * started checks the next started activity. Every navigation from this screen also finishes it,
 * which the tests assert.
 */
package com.midato.shopberry.activity;

import static com.midato.shopberry.activity.ShoppingListsActivityTest.count;
import static com.midato.shopberry.activity.ShoppingListsActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingRepository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher screen: the dashboard gallery of lists, adding a list to it, and the icons.
 */
public class HomeActivityTest extends AppTestCase {
	/**
	 * Set in setUp, so each test gets a fresh application context.
	 */
	private Context context;
	/**
	 * Id of the Picnic list, which has one unchecked Apple item.
	 */
	private long picnic;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		picnic = ShoppingRepository.findOrCreateList(context, "Picnic", true);
		ShoppingRepository.addProductToListWithMeasure(ShoppingRepository.findOrCreateProduct("Apple", null, 0, null), picnic);
	}

	/** Puts the list on the dashboard (1) or, with id 0, takes every list off it (0). */
	private void dashboard(long listId) {
		// The flag is 1 for a real id and 0 otherwise.
		ContentValues values = new ContentValues();
		values.put("dashboard", listId > 0 ? 1 : 0);
		// With id 0 the update targets the whole list table with no selection, clearing the flag
		// on every list.
		context.getContentResolver().update(listId > 0 ? ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId)
				: ShoppingListContract.CONTENT_URI, values, null, null);
	}

	private HomeActivity start() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * Three dashboard lists ordered by title put Picnic at position 1. Gallery children cover only
	 * the visible positions, so the child index is offset by the first visible position. "0/1"
	 * means none of its one item is checked. The tap starts the list screen with Picnic's id and
	 * finishes the launcher.
	 */
	@Test
	public void theGalleryShowsTheDashboardListsAndATapOpensOne() {
		// The seeded lists are on the dashboard; by title: Household, Picnic, Weekly groceries.
		dashboard(picnic);
		HomeActivity home = start();
		Gallery gallery = home.findViewById(R.id.home_gallery);
		assertEquals(3, gallery.getCount());
		assertEquals(picnic, gallery.getItemIdAtPosition(1));
		View cell = gallery.getChildAt(1 - gallery.getFirstVisiblePosition());
		assertEquals("Picnic", ((TextView) cell.findViewById(R.id.dashboard_item_title)).getText());
		assertEquals("0/1", ((TextView) cell.findViewById(R.id.dashboard_item_count)).getText());
		gallery.performItemClick(cell, 1, picnic);
		assertEquals(picnic, started(home, CurrentListActivity.class).getLongExtra("shopping_list", 0));
		assertTrue(home.isFinishing());
	}

	@Test
	public void aLongPressTakesTheListOffTheDashboard() {
		// The dashboard is cleared first so Picnic is its only entry, at position 0.
		dashboard(0);
		dashboard(picnic);
		HomeActivity home = start();
		Gallery gallery = home.findViewById(R.id.home_gallery);
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getSelectedView(), 0, picnic);
		assertEquals(0, count("dashboard=1 AND _id=?", String.valueOf(picnic)));
		assertEquals(0, gallery.getCount());
		home.findViewById(R.id.home_gallery_add).performClick();
		// With Picnic off, the add dialog offers all three lists again.
		assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
	}

	@Test
	public void anEmptyDashboardOffersTheListsToAdd() {
		// With nothing on the dashboard, the empty view shows and the add dialog lists all three
		// lists.
		dashboard(0);
		HomeActivity home = start();
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_gallery_empty_view).getVisibility());
		home.findViewById(R.id.home_gallery_add).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, dialog.getListView().getCount());
		// Dialog item 1 is the one whose choice puts Picnic on the dashboard, as the next
		// assertion checks.
		shadowOf(dialog).clickOnItem(1);
		assertEquals(1, count("dashboard=1 AND _id=?", String.valueOf(picnic)));
		assertEquals(1, ((Gallery) home.findViewById(R.id.home_gallery)).getCount());
		assertEquals(context.getString(R.string.toast_shopping_list_added_to_dashboard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFourIconsOpenListsHistoryProductsAndInfo() {
		// Icons and screens are parallel arrays; a fresh launcher is built each round because
		// every click finishes it.
		int[] icons = { R.id.home_shopping_lists_icon, R.id.home_history_icon, R.id.home_products_icon, R.id.home_settings_icon };
		Class<?>[] screens = { ShoppingListsActivity.class, AllHistoryActivity.class, ProductsActivity.class, InfoActivity.class };
		for (int i = 0; i < icons.length; i++) {
			HomeActivity home = start();
			home.findViewById(icons[i]).performClick();
			started(home, screens[i]);
			assertTrue(home.isFinishing());
		}
	}
}
