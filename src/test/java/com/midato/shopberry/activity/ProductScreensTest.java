/*
 * Robolectric tests cover adding products to a list, product search with suggestions, and the
 * products, favourites and categories screens. Loaders and query handlers deliver rows
 * asynchronously, so most checks go through settle, which idles every looper until a condition
 * holds. Activities are chained by reading each started intent and building the target with it.
 * ActivityController pause/stop and restart/resume mimic leaving a screen and coming back, so the
 * screen reloads its data. The search test installs shadows so the searchable comes from the
 * manifest's meta-data and filter results arrive after the tap, as on a device.
 */
package com.midato.shopberry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.R;
import com.midato.shopberry.provider.ProductColumns;
import com.midato.shopberry.provider.ShoppingListItemContract;
import com.midato.shopberry.provider.ShoppingRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The product screens, each reached from the app's start. */
public class ProductScreensTest extends AppTestCase {
	/**
	 * The application context used for resolver queries and updates in the instance helpers.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Runs the loopers until the condition holds (loaders and query handlers work off the main thread). */
	static void settle(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds. Each round idles every looper, then sleeps 5 ms so background loader
		// threads can finish. 300 rounds add about 1.5 s of sleep before giving up.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			Thread.sleep(5);
		}
		// A condition that never held fails here rather than leaving later assertions to fail on
		// stale rows.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Same as the history tests' helper: asserts the next started activity's class and builds it
	 * with the intent that was recorded.
	 */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Reads a TextView's text inside a row.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The texts of view id in the list's rows. */
	static List<String> names(ListView list, int id) {
		// getView with a null convert view inflates a fresh row for each position, so rows not on
		// screen are read too.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), id));
		}
		return names;
	}

	/**
	 * The product names of the list's items in the provider's default order; tests compare them
	 * against lists in insertion order.
	 */
	private List<String> itemNames(long listId) {
		List<String> names = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(ShoppingListItemContract.CONTENT_URI, new String[] { "product_name" },
				"list_id=?", new String[] { String.valueOf(listId) }, null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	/**
	 * Reads the row's check box from a freshly built row view.
	 */
	private static boolean checked(ListView list, int position) {
		return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checked)).isChecked();
	}

	/** The list screen of the list, once its unchecked rows are in. */
	static ActivityController<CurrentListActivity> currentList(long listId, int rows) throws InterruptedException {
		// The list id goes in the "shopping_list" extra; settle waits until the unchecked adapter
		// holds exactly the given number of rows.
		ActivityController<CurrentListActivity> controller = Robolectric.buildActivity(CurrentListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CurrentListActivity.class)
						.putExtra("shopping_list", listId)).setup();
		settle(() -> controller.get().uncheckedAdapter.getCount() == rows);
		return controller;
	}

	@Test
	public void addProductsChecksListedProductsAndTogglesThem() throws Exception {
		// Apple is put on the list first, so the add screen shows it checked and Bagels unchecked.
		long listId = ShoppingRepository.findOrCreateList(context, "Market", true);
		long apple = ShoppingRepository.findOrCreateProduct("Apple", null, 0, null);
		ShoppingRepository.addProductToListWithMeasure(apple, listId);
		ActivityController<CurrentListActivity> controller = currentList(listId, 1);
		CurrentListActivity current = controller.get();
		current.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shopping_list_add_products));
		ShadowActivity.IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
		// The list screen is paused and stopped while the add screen is in front, as in real
		// navigation.
		controller.pause().stop();
		Activity add = Robolectric.buildActivity(AddProductToListActivity.class, started.intent).setup().get();
		final ListView list = add.findViewById(R.id.list);
		settle(() -> list.getAdapter().getCount() > 0);
		List<String> shown = names(list, R.id.product_name);
		int applePos = shown.indexOf("Apple");
		int bagelsPos = shown.indexOf("Bagels");
		assertTrue(checked(list, applePos));
		assertFalse(checked(list, bagelsPos));

		// Each tap toggles a product: Bagels is added to the list, Apple is removed, leaving only
		// Bagels.
		list.performItemClick(null, bagelsPos, list.getAdapter().getItemId(bagelsPos));
		list.performItemClick(null, applePos, list.getAdapter().getItemId(applePos));
		assertEquals(Arrays.asList("Bagels"), itemNames(listId));
		assertTrue(checked(list, bagelsPos) && !checked(list, applePos));
		// Finishing the add screen reports RESULT_OK.
		add.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		// The list screen gets the result and comes back to the front; after the reload its only
		// unchecked row is Bagels.
		shadowOf(current).receiveResult(started.intent, Activity.RESULT_OK, null);
		controller.restart().resume();
		settle(() -> current.uncheckedAdapter.getCount() == 1
				&& "Bagels".equals(names(current.uncheckedListView, R.id.item_name).get(0)));
	}

	/** The system's search service: the searchable of the activity's meta-data. */
	@Implements(SearchManager.class)
	public static class SearchService {
		/**
		 * Builds the SearchableInfo from the activity's meta-data through PackageManager, so the
		 * SearchView gets the app's suggestion settings.
		 */
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
			Context context = RuntimeEnvironment.getApplication();
			return SearchableInfo.getActivityMetaData(context,
					context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA), 0);
		}
	}

	/** Filter results arrive later, as on Android (Robolectric filters at once, before a tap is handled). */
	@Implements(Filter.class)
	public static class LaterFilter extends ShadowFilter {
		/**
		 * Posts the real filtering to the main looper, so results arrive only when the looper is
		 * idled, after the tap has been handled.
		 */
		@Implementation
		protected void filter(CharSequence constraint, Filter.FilterListener listener) {
			new Handler(Looper.getMainLooper()).post(() -> super.filter(constraint, listener));
		}
	}

	/** The suggestions' filter, named too: a filter made under other tests keeps their shadow otherwise. */
	@Implements(className = "android.widget.CursorFilter", isInAndroidSdk = false)
	public static class LaterCursorFilter extends LaterFilter {
	}

	@Test
	@Config(shadows = { SearchService.class, LaterFilter.class, LaterCursorFilter.class })
	public void searchSuggestsProductsAndPutsTheChosenOrANewOneOnTheList() throws Exception {
		// The list starts empty; each search adds one product to it.
		long listId = ShoppingRepository.findOrCreateList(context, "Market", true);
		CurrentListActivity current = currentList(listId, 0).get();
		// The window manager shows the window (Robolectric leaves it hidden); suggestions need it.
		current.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		MenuItem searchItem = shadowOf(current).getOptionsMenu().findItem(R.id.menu_item_shopping_list_search_products);
		searchItem.expandActionView();
		shadowOf(Looper.getMainLooper()).idle();
		final SearchView search = (SearchView) searchItem.getActionView();
		search.setQuery("ban", false);
		settle(() -> search.getSuggestionsAdapter().getCount() == 1);
		Cursor suggestions = search.getSuggestionsAdapter().getCursor();
		suggestions.moveToFirst();
		assertEquals("Banana", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));

		// The SearchView's text field is looked up by the framework's "search_src_text" id.
		// Calling its item-click listener with the cursor's first column as id is how a suggestion
		// tap arrives.
		AutoCompleteTextView field = search.findViewById(search.getResources().getIdentifier("search_src_text", "id", "android"));
		field.getOnItemClickListener().onItemClick(null, null, 0, suggestions.getLong(0));
		searched(current);
		assertEquals(Arrays.asList("Banana"), itemNames(listId));

		searchItem.expandActionView();
		// Submitting the typed name adds the product by name, without a suggestion.
		search.setQuery("Quinoa", true);
		searched(current);
		assertEquals(Arrays.asList("Banana", "Quinoa"), itemNames(listId));

		// A name no product has: the provider's fallback row (id 0) offers it, and choosing it creates it.
		searchItem.expandActionView();
		shadowOf(Looper.getMainLooper()).idle();
		search.setQuery("Kale", false);
		// The fallback row is the only suggestion and has id 0; choosing it creates Kale.
		settle(() -> search.getSuggestionsAdapter().getCount() == 1
				&& search.getSuggestionsAdapter().getItemId(0) == 0);
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
		searched(current);
		assertEquals(Arrays.asList("Banana", "Quinoa", "Kale"), itemNames(listId));
	}

	/**
	 * The search result is handled by SearchProductsActivity, which finishes as soon as it has
	 * added the product.
	 */
	private static void searched(Activity current) {
		assertTrue(next(current, SearchProductsActivity.class).isFinishing());
	}

	/** Selects the rows of a multi-choice list and runs the contextual action as its menu would. */
	static ActionMode contextual(ListView list, int action, int... positions) {
		// Checking rows in a multi-choice-modal list starts its action mode, which the list keeps
		// in the private mChoiceActionMode field. performIdentifierAction runs the menu item's
		// handler. The mode is returned so a caller can finish it when the action leaves it open.
		for (int position : positions) {
			list.setItemChecked(position, true);
		}
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertTrue(mode.getMenu().performIdentifierAction(action, 0));
		return mode;
	}

	/**
	 * A launcher screen run through setup, the start of every navigation below.
	 */
	static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@Test
	public void productsListsAllEditsOnTapAndDeletesWithTheirItems() throws Exception {
		long listId = ShoppingRepository.findOrCreateList(context, "Market", true);
		// Bagels goes on a list so the test can check that deleting the product also deletes its
		// item.
		long bagels = ShoppingRepository.findOrCreateProduct("Bagels", null, 0, null);
		ShoppingRepository.addProductToListWithMeasure(bagels, listId);
		HomeActivity home = home();
		home.findViewById(R.id.home_products_icon).performClick();
		ProductsActivity products = next(home, ProductsActivity.class);
		final ListView list = products.findViewById(R.id.list);
		// The screen lists 11 products, Allspice first, each with its category; Bagels shows
		// "Bakery".
		settle(() -> list.getAdapter().getCount() == 11);
		List<String> shown = names(list, R.id.product_name);
		assertEquals("Allspice", shown.get(0));
		int bagelsPos = shown.indexOf("Bagels");
		assertEquals("Bakery", text(list.getAdapter().getView(bagelsPos, null, list), R.id.category));

		// A tap opens the edit screen for that product id.
		list.performItemClick(null, bagelsPos, bagels);
		assertEquals(bagels, next(products, EditProductActivity.class).productId);

		// Deleting Bagels and Apple together drops the count from 11 to 9 and removes Bagels' item
		// from the list.
		contextual(list, R.id.action_delete, bagelsPos, shown.indexOf("Apple"));
		settle(() -> list.getAdapter().getCount() == 9);
		assertFalse(names(list, R.id.product_name).contains("Bagels"));
		assertTrue(itemNames(listId).isEmpty());
	}

	private static ActivityController<FavoritesActivity> favoritesFrom(BaseDrawerActivity screen) {
		// The home button opens a dialog of screens, and its item 2 starts FavoritesActivity.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(FavoritesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FavoritesActivity.class, intent).setup();
	}

	@Test
	public void favoritesShowTheEmptyViewThenPhotosEditOnTapAndAreRemoved() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.home_shopping_lists_icon).performClick();
		// With no favourites, the loading view goes away and the empty view stays visible.
		final FavoritesActivity none = favoritesFrom(next(home, ShoppingListsActivity.class)).get();
		settle(() -> none.findViewById(R.id.list_empty).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());

		long apple = ShoppingRepository.findOrCreateProduct("Apple", null, 0, null);
		ContentValues favorite = new ContentValues();
		favorite.put("favorites", 1);
		// Apple and Banana are flagged as favourites directly in the provider.
		for (String name : new String[] { "Apple", "Banana" }) {
			context.getContentResolver().update(product(ShoppingRepository.findOrCreateProduct(name, null, 0, null)),
					favorite, null, null);
		}
		ActivityController<FavoritesActivity> controller = favoritesFrom(none);
		FavoritesActivity favorites = controller.get();
		final ListView list = favorites.findViewById(R.id.list);
		settle(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.GONE, favorites.findViewById(R.id.empty).getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Apple", text(row, R.id.product_name));
		// The photo is a layer drawable whose first layer is made from the product's drawable
		// resource.
		assertEquals(R.drawable.p_apple, shadowOf(((LayerDrawable) row.findViewById(R.id.product_photo)
				.getBackground()).getDrawable(0)).getCreatedFromResId());

		// Tap: the edit screen, where Apple stops being a favourite; back, the list follows.
		list.performItemClick(row, 0, apple);
		// The favourites screen is stopped while the edit screen toggles Apple's favourite flag
		// off; after restart it reloads with one row.
		controller.pause().stop();
		next(favorites, EditProductActivity.class).findViewById(R.id.favorites).performClick();
		controller.restart().resume();
		settle(() -> list.getAdapter().getCount() == 1);

		// Removing the last favourite brings back the empty view, and the repository then reports
		// no favourites.
		contextual(list, R.id.action_remove_favorites, 0);
		settle(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.empty).getVisibility());
		assertFalse(ShoppingRepository.hasFavorites());
	}

	/** A column of the row. */
	static String value(Uri row, String column) {
		// Reads the single column of the first row; the row must exist, because moveToFirst's
		// result is not checked.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(row, new String[] { column }, null, null, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	/**
	 * The content URI of one product, as value and update expect it.
	 */
	static Uri product(long productId) {
		return ContentUris.withAppendedId(ProductColumns.contentUri, productId);
	}

	/**
	 * The categories screen is reached from the launcher through the info screen's
	 * about_categories entry.
	 */
	private static CategoriesActivity categories() {
		HomeActivity home = home();
		home.findViewById(R.id.home_settings_icon).performClick();
		InfoActivity info = next(home, InfoActivity.class);
		info.findViewById(R.id.about_categories).performClick();
		return next(info, CategoriesActivity.class);
	}

	/** The name dialog's OK with the given name. */
	private static void name(String title) {
		// Idles first so the dialog just requested is showing before its text field is filled and
		// OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.item_label)).setText(title);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The products the add-products screen offers, opened from the list screen. */
	private static List<String> addable(long listId) throws InterruptedException {
		// Builds a new list screen and add screen each call, so the offered products reflect the
		// current state of the categories.
		CurrentListActivity current = currentList(listId, 0).get();
		current.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shopping_list_add_products));
		AddProductToListActivity add = next(current, AddProductToListActivity.class);
		final ListView list = add.findViewById(R.id.list);
		settle(() -> list.getAdapter().getCount() > 0);
		return names(list, R.id.product_name);
	}

	@Test
	public void categoriesAreAddedRenamedHiddenShownAndDeleted() throws Exception {
		long listId = ShoppingRepository.findOrCreateList(context, "Market", true);
		CategoriesActivity categories = categories();
		final ListView list = categories.findViewById(R.id.list);
		// Six categories exist at first; a blank name keeps the dialog open, and "Frozen" then
		// makes seven.
		settle(() -> list.getAdapter().getCount() == 6);
		shadowOf(categories).clickMenuItem(R.id.menu_add_category);
		name("  ");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		name("Frozen");
		settle(() -> names(list, R.id.item_label).contains("Frozen"));

		// Renaming through the contextual action titles the dialog "Rename Frozen" and keeps the
		// count at seven.
		contextual(list, R.id.action_rename, names(list, R.id.item_label).indexOf("Frozen"));
		assertEquals("Rename Frozen", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		name("Frozen food");
		settle(() -> names(list, R.id.item_label).contains("Frozen food"));
		assertEquals(7, list.getAdapter().getCount());

		int fruit = names(list, R.id.item_label).indexOf("Fruit and vegetables");
		// Hiding Fruit and vegetables removes Apple from the add screen; the hidden row switches
		// to view type 1, and a second toggle shows it again.
		contextual(list, R.id.action_hide_unhide, fruit);
		assertEquals("The category was hidden", ShadowToast.getTextOfLatestToast());
		assertFalse(addable(listId).contains("Apple"));
		settle(() -> list.getAdapter().getItemViewType(fruit) == 1);
		contextual(list, R.id.action_hide_unhide, fruit);
		assertEquals("The category is shown again", ShadowToast.getTextOfLatestToast());
		assertTrue(addable(listId).contains("Apple"));

		int frozen = names(list, R.id.item_label).indexOf("Frozen food");
		// Peas goes into Frozen food so the test can see where it lands when that category is
		// deleted.
		long peas = ShoppingRepository.findOrCreateProduct("Peas", null, list.getAdapter().getItemId(frozen), null);
		// Bakery is a system category: the delete is refused, so the action mode stays open and is
		// finished by hand.
		contextual(list, R.id.action_delete, names(list, R.id.item_label).indexOf("Bakery")).finish();
		assertEquals("A system category cannot be deleted", ShadowToast.getTextOfLatestToast());
		// Deleting Frozen food brings the count back to six, and its product Peas falls back to
		// the "Other" category.
		contextual(list, R.id.action_delete, frozen);
		assertEquals("The category was deleted", ShadowToast.getTextOfLatestToast());
		settle(() -> list.getAdapter().getCount() == 6);
		assertTrue(names(list, R.id.item_label).contains("Bakery"));
		assertEquals("Other", value(product(peas), "category_title"));
	}
}
