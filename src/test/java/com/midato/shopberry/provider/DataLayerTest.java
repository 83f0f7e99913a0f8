/*
 * Checks the data layer through the ContentResolver against the database seeded at start, mixing
 * ShoppingRepository and ShoppingListStore calls with raw inserts, updates and deletes. Helpers
 * count rows at a URI, read one column of the first row, and wrap the repository's product and
 * item calls. Each test builds its own lists and products, then checks the rows, counters and side
 * effects left behind. Counters such as total_items and checked_items live on the list row and are
 * checked after repository calls and after the provider's recalculate URI.
 */
package com.midato.shopberry.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.util.DatabaseBackup;
import com.midato.shopberry.util.Measure;
import com.midato.shopberry.util.MeasureParser;
import com.midato.shopberry.util.UnitNormalizer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The data layer as the app joins it: the Application from the manifest, the provider at its
 * authority, the seeded database, ShoppingRepository and ShoppingListStore.
 */
public class DataLayerTest extends AppTestCase {
	private Context context;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}

	/**
	 * No args passes null selection args, so count(uri, null) counts every row.
	 */
	private int count(Uri uri, String selection, String... args) {
		Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Returns the named column of the first row as a string and fails if the URI returns no rows;
	 * numbers come back as text, hence comparisons like "2".
	 */
	private String value(Uri uri, String column) {
		Cursor c = resolver.query(uri, new String[] { column }, null, null, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	private long product(String name) {
		// No measure, category 0 and no barcode; an existing name returns the existing product, as
		// product("Apple") does against the seed.
		return ShoppingRepository.findOrCreateProduct(name, null, 0, null);
	}

	private long item(long productId, long listId) {
		// Adding a product already on the list returns the same item id and raises its quantity,
		// as the item test shows.
		return ShoppingRepository.addProductToListWithMeasure(productId, listId);
	}

	private Uri list(long listId) {
		return ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId);
	}

	@Test
	public void databaseIsSeededFromTheDataFiles() {
		assertTrue(context instanceof ShopBerryApplication);
		// The seed files give 6 categories and 11 products.
		assertEquals(6, count(CategoryColumns.contentUri, null));
		assertEquals("Other", value(CategoryColumns.defaultUri, "category_title"));
		// codeProjection puts the category code at index 1.
		Cursor code = resolver.query(CategoryColumns.defaultUri, CategoryColumns.codeProjection, null, null, null);
		assertTrue(code.moveToFirst());
		assertEquals("other", code.getString(1));
		code.close();
		assertEquals(11, count(ProductColumns.contentUri, null));
		// The seed's "kg" is stored in the units of the locale: pounds in the US.
		assertEquals(1, count(ProductColumns.contentUri, "product_name=? AND photo_name=? AND measure=?",
				"Apple", "p_apple", "lb"));
		// ALARM_PROJECTION gives the title at 1, the due time at 2 and the alarm types at 4;
		// Household has no due date (0) and no alarm types, Weekly groceries is due later with
		// types 1,3.
		Cursor c = resolver.query(ShoppingListContract.CONTENT_URI, ShoppingListContract.ALARM_PROJECTION,
				null, null, "title");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Household", c.getString(1));
		assertEquals(0, c.getLong(2));
		assertEquals("", c.getString(4));
		c.moveToNext();
		assertEquals("Weekly groceries", c.getString(1));
		assertTrue(c.getLong(2) > System.currentTimeMillis());
		assertEquals("1,3", c.getString(4));
		c.close();
	}

	@Test
	public void measuresAreLoadedAtStart() {
		List measures = MeasureParser.getMeasures();
		// Eleven measures, so getMeasureLabel(11) is past the end and gives null.
		assertEquals(11, measures.size());
		assertEquals("kg", MeasureParser.getMeasureLabel(1));
		assertNull(MeasureParser.getMeasureLabel(11));
		// " PCS" maps to ea and "Box " to box, with spaces and case dropped; the repeated call
		// gives the same value.
		assertEquals("ea", UnitNormalizer.getInstance().normalizeUnit(" PCS"));
		assertEquals("lb", UnitNormalizer.getInstance().normalizeUnit("lb"));
		assertEquals("box", UnitNormalizer.getInstance().normalizeUnit("Box "));
		assertEquals("box", UnitNormalizer.getInstance().normalizeUnit("Box "));
		assertEquals("pieces", ((Measure) measures.get(0)).getName());
	}

	@Test
	public void listsAreFoundOrCreatedWithDueDateAndAlarms() {
		long id = ShoppingRepository.findOrCreateList(context, "Party", true);
		assertTrue(id > 0);
		// Lookup ignores case and surrounding spaces; a blank title gives 0.
		assertEquals(id, ShoppingRepository.findOrCreateList(context, " party ", true));
		assertEquals(0, ShoppingRepository.findOrCreateList(context, " ", true));
		assertTrue(Long.parseLong(value(list(id), "expired_time")) > System.currentTimeMillis());
		assertEquals("1,3", value(list(id), "alarm_time"));
		// The default alarm types 1,3 leave alarm rows stored for the new list.
		assertTrue(count(AlarmNotificationColumns.contentUri, "owner_id=?", String.valueOf(id)) > 0);

		context.getSharedPreferences("shopBerry", 0).edit()
				.putString("shopberry.expired_list.auto_due_period", "0").commit();
		// With the due period set to 0 and false as the flag, a second list titled Party is made,
		// with no due date and no alarm rows.
		long noDue = ShoppingRepository.findOrCreateList(context, "Party", false);
		assertTrue(noDue != id);
		assertEquals("0", value(list(noDue), "expired_time"));
		assertEquals(0, count(AlarmNotificationColumns.contentUri, "owner_id=?", String.valueOf(noDue)));

		assertTrue(ShoppingRepository.renameList("Picnic", id));
		assertEquals("Picnic", value(list(id), "title"));
		// Both lists are deleted in one call from an id array.
		assertTrue(ShoppingRepository.deleteLists(context, new long[] { id, noDue }));
		assertEquals(0, count(list(id), null));
	}

	@Test
	public void categoriesAreAddedRenamedAndDeletedIntoTheDefault() {
		// Id 0 creates a category and a real id renames it; findOrCreateCategory on a name
		// differing only in case from Frozen returns 0.
		ShoppingRepository.saveCategory("Frozen", 0);
		Cursor c = resolver.query(CategoryColumns.contentUri, CategoryColumns.titleProjection,
				"category_title=?", new String[] { "Frozen" }, null);
		assertTrue(c.moveToFirst());
		long frozen = c.getLong(0);
		c.close();
		assertEquals(0, ShoppingRepository.findOrCreateCategory("frozen"));
		ShoppingRepository.saveCategory("Ice", frozen);
		assertEquals("Ice", value(ContentUris.withAppendedId(CategoryColumns.contentUri, frozen), "category_title"));

		// The barcode 400 finds the same product as the name does.
		long pizza = ShoppingRepository.findOrCreateProduct("Pizza", "PCS", frozen, "400");
		assertEquals(pizza, ShoppingRepository.findProductIdByBarcode("400"));
		assertEquals(pizza, product("Pizza"));
		// Deleting a category moves its products to the default category, Other.
		assertTrue(ShoppingRepository.deleteCategory(frozen));
		String other = value(CategoryColumns.defaultUri, "_id");
		assertEquals(other, value(ContentUris.withAppendedId(ProductColumns.contentUri, pizza), "product_category_id"));
	}

	@Test
	public void itemsAreAddedIncrementedCheckedOutAndRestoredFromHistory() {
		long listId = ShoppingRepository.findOrCreateList(context, "Market", true);
		long bread = product("Bread");
		long milk = product("Milk");
		// Milk gets a price of 2.5; Bread has none.
		ContentValues price = new ContentValues();
		price.put("price", 2.5);
		price.put("unit_price", 2.5);
		resolver.update(ContentUris.withAppendedId(ProductColumns.contentUri, milk), price, null, null);

		long breadItem = item(bread, listId);
		// The second add of Bread returns the same item, now with quantity 2.
		assertEquals(breadItem, item(bread, listId));
		assertEquals("2", value(ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, breadItem), "quantity"));
		long milkItem = ShoppingRepository.addProductToListNoMeasure(milk, listId);
		// The no-measure variant stores pcs as the item's measure.
		assertEquals("pcs", value(ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, milkItem), "measure"));
		// total_items counts the two items, and total_price is 2.5 since Bread adds nothing.
		assertEquals("2", value(list(listId), "total_items"));
		assertEquals("2.5", value(list(listId), "total_price"));
		// Nothing is checked yet, so checkout refuses and returns false.
		assertFalse(ShoppingRepository.checkoutList(listId));

		ContentValues checked = new ContentValues();
		checked.put("checked", 1);
		checked.put("quantity", 1.5);
		resolver.update(ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, milkItem), checked, null, null);
		// After the raw update checks Milk with quantity 1.5, the recalculate URI brings
		// checked_items to 1.
		resolver.update(ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, listId), null, null, null);
		assertEquals("1", value(list(listId), "checked_items"));
		assertFalse(ShoppingRepository.isListUncheckedEmpty(listId));

		// Checkout moves the checked Milk into history, leaving only Bread on the list.
		assertTrue(ShoppingRepository.checkoutList(listId));
		assertEquals(1, count(ShoppingListItemContract.CONTENT_URI, "list_id=?", String.valueOf(listId)));
		Cursor h = resolver.query(ShoppingListHistoryContract.CONTENT_URI, ShoppingListHistoryContract.PROJECTION_ALL,
				null, null, null);
		assertTrue(h.moveToFirst());
		long historyId = h.getLong(0);
		h.close();
		String text = ShoppingRepository.buildHistoryText(historyId);
		h = resolver.query(ShoppingListItemHistoryContract.CONTENT_URI, ShoppingListItemHistoryContract.PROJECTION_ID_PRODUCT,
				null, null, null);
		assertTrue(h.moveToFirst());
		Uri historyItem = ContentUris.withAppendedId(ShoppingListItemHistoryContract.CONTENT_URI, h.getLong(0));
		h.close();
		// The single-item history URI with PROJECTION_WITH_CATEGORY joins the product name and its
		// category title.
		h = resolver.query(historyItem, ShoppingListItemHistoryContract.PROJECTION_WITH_CATEGORY, null, null, null);
		assertTrue(h.moveToFirst());
		assertEquals("Milk", h.getString(h.getColumnIndex("product_name")));
		assertEquals("Other", h.getString(h.getColumnIndex("category_title")));
		h.close();
		// The history text carries the list title, the product and quantity times unit price to
		// two decimals: 1.5 x 2.50.
		assertTrue(text, text.contains("Market") && text.contains("Milk") && text.contains("1.5 x 2.50"));

		// With Bread removed, nothing unchecked remains, and restoring the history puts Milk back
		// on the list.
		assertTrue(ShoppingRepository.removeProductFromList(bread, listId));
		assertTrue(ShoppingRepository.isListUncheckedEmpty(listId));
		assertTrue(ShoppingRepository.restoreHistoryToList(historyId, listId));
		assertEquals(1, count(ShoppingListItemContract.CONTENT_URI, "list_id=? AND product_id=?",
				String.valueOf(listId), String.valueOf(milk)));
		assertTrue(ShoppingRepository.clearHistory());
		assertEquals(0, count(ShoppingListHistoryContract.CONTENT_URI, null));
	}

	@Test
	public void listsAreCopiedMovedSharedAndItemsDeleted() {
		long listId = ShoppingRepository.findOrCreateList(context, "Source", true);
		long tea = item(product("Tea"), listId);
		long jam = item(product("Jam"), listId);
		// Builds the share text from labels and the list; it must name the list and both products.
		String share = ShoppingRepository.buildListShareText(listId, "Price", "Shopping list", null, "Modified", null);
		assertTrue(share, share.contains("Source") && share.contains("Tea") && share.contains("Jam"));

		// The copy gets both items and its own total_items.
		long copy = ShoppingRepository.copyListToNewList(context, "Copy", listId);
		assertEquals(2, count(ShoppingListItemContract.CONTENT_URI, "list_id=?", String.valueOf(copy)));
		assertEquals("2", value(list(copy), "total_items"));
		// Moving Jam from Source to Copy leaves Source with Tea only.
		assertTrue(ShoppingRepository.copyItemToList(tea, copy));
		assertTrue(ShoppingRepository.moveItemToList(jam, copy, listId));
		assertEquals(1, count(ShoppingListItemContract.CONTENT_URI, "list_id=?", String.valueOf(listId)));

		// moveUncheckedToNewList takes no source list id; afterwards Source is empty and the new
		// Moved list holds two items with total_items matching.
		long moved = ShoppingRepository.moveUncheckedToNewList(context, "Moved");
		assertEquals(0, count(ShoppingListItemContract.CONTENT_URI, "list_id=?", String.valueOf(listId)));
		assertEquals(2, count(ShoppingListItemContract.CONTENT_URI, "list_id=?", String.valueOf(moved)));
		assertEquals("2", value(list(moved), "total_items"));

		Cursor c = resolver.query(ShoppingListItemContract.CONTENT_URI, ShoppingListItemContract.PROJECTION_LIST_ID,
				"list_id=?", new String[] { String.valueOf(moved) }, null);
		c.moveToFirst();
		List<Long> ids = Arrays.asList(c.getLong(0));
		c.close();
		// Deleting one of Moved's items by id leaves one.
		assertTrue(ShoppingRepository.deleteItemsFromList(ids, moved));
		assertEquals(1, count(ShoppingListItemContract.CONTENT_URI, "list_id=?", String.valueOf(moved)));
		// Lists deleted through the collection URI take their items with them.
		assertEquals(1, resolver.delete(ShoppingListContract.CONTENT_URI, "_id=?", new String[] { String.valueOf(moved) }));
		assertEquals(0, count(ShoppingListItemContract.CONTENT_URI, "list_id=?", String.valueOf(moved)));
	}

	@Test
	public void productsFavoritesAndDeletion() {
		// The seed has no favorite products.
		assertFalse(ShoppingRepository.hasFavorites());
		long soap = product("Soap");
		long listId = ShoppingRepository.findOrCreateList(context, "Bath", true);
		item(soap, listId);
		ContentValues fav = new ContentValues();
		fav.put("favorites", 1);
		// Setting favorites to 1 by a raw update is enough for hasFavorites and for favoritesUri
		// to return the product.
		resolver.update(ContentUris.withAppendedId(ProductColumns.contentUri, soap), fav, null, null);
		assertTrue(ShoppingRepository.hasFavorites());
		assertEquals(1, count(ProductColumns.favoritesUri, null));
		// Deleting a product also removes its item from the Bath list.
		assertTrue(ShoppingRepository.deleteProducts(Arrays.asList(soap)));
		assertEquals(0, count(ContentUris.withAppendedId(ProductColumns.contentUri, soap), null));
		assertEquals(0, count(ShoppingListItemContract.CONTENT_URI, "list_id=?", String.valueOf(listId)));
	}

	@Test
	public void searchSuggestionsMatchOrOfferTheTypedTerm() {
		// The typed text follows search_suggest_query/ in the path; ban matches Banana only.
		Cursor c = resolver.query(Uri.withAppendedPath(ProductColumns.contentUri, "search_suggest_query/ban"),
				null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Banana", c.getString(c.getColumnIndex("suggest_text_1")));
		c.close();
		// With no match, a single row offers the typed term itself, with intent data id 0.
		c = resolver.query(Uri.withAppendedPath(ProductColumns.contentUri, "search_suggest_query/zzz"),
				null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("0", c.getString(c.getColumnIndex("suggest_intent_data_id")));
		assertEquals("zzz", c.getString(c.getColumnIndex("suggest_text_1")));
		c.close();
	}

	@Test
	public void duplicateItemsAreMergedByTheProvider() {
		long listId = ShoppingRepository.findOrCreateList(context, "Dup", true);
		long salt = product("Salt");
		ContentValues v = new ContentValues();
		v.put("list_id", listId);
		v.put("product_id", salt);
		v.put("checked", 0);
		v.put("quantity", 1);
		// Two identical raw inserts leave two rows for the same product until the
		// REMOVE_DUPLICATES_URI delete, after which one unchecked item remains.
		resolver.insert(ShoppingListItemContract.CONTENT_URI, v);
		resolver.insert(ShoppingListItemContract.CONTENT_URI, v);
		resolver.delete(ContentUris.withAppendedId(ShoppingListContract.REMOVE_DUPLICATES_URI, listId), null, null);
		assertEquals(1, count(ShoppingListItemContract.CONTENT_URI, "list_id=?", String.valueOf(listId)));
		assertEquals(1, count(Uri.withAppendedPath(list(listId), "unchecked_items"), null));
		assertEquals(0, count(Uri.withAppendedPath(list(listId), "checked_items"), null));
	}

	@Test
	public void photosAlarmsAndCategoryCountsThroughTheProvider() {
		ContentValues photo = new ContentValues();
		photo.put("product_id", product("Apple"));
		// A photo row without photo_blob is rejected with SQLException.
		try {
			resolver.insert(PhotoColumns.contentUri, photo);
			fail("a photo needs its blob");
		} catch (SQLException expected) {
		}
		photo.put("photo_blob", new byte[] { 1, 2, 3 });
		Uri photoUri = resolver.insert(PhotoColumns.contentUri, photo);
		// The returned item URI updates and deletes exactly that photo row.
		photo.put("photo_blob", new byte[] { 4 });
		assertEquals(1, resolver.update(photoUri, photo, null, null));
		assertEquals(1, resolver.delete(photoUri, null, null));
		assertEquals(0, count(PhotoColumns.contentUri, null));

		ContentValues alarm = new ContentValues();
		// Owner 99 gets one row a second in the past and one 100 seconds ahead; pendingUri and
		// expiredUri split them by notify_time against now.
		alarm.put("owner_id", 99);
		alarm.put("owner_type", 1);
		alarm.put("notify_time", System.currentTimeMillis() - 1000);
		resolver.insert(AlarmNotificationColumns.contentUri, alarm);
		alarm.put("notify_time", System.currentTimeMillis() + 100000);
		resolver.insert(AlarmNotificationColumns.contentUri, alarm);
		assertEquals(1, count(AlarmNotificationColumns.pendingUri, "owner_id=?", "99"));
		assertEquals(1, count(AlarmNotificationColumns.expiredUri, "owner_id=?", "99"));
		// deleteAllAlarms leaves one of the two rows for owner 99.
		ShoppingRepository.deleteAllAlarms();
		assertEquals(1, count(AlarmNotificationColumns.contentUri, "owner_id=?", "99"));

		Cursor c = resolver.query(ProductColumns.categoriesUri, ProductColumns.countByCategoryProjection,
				null, null, null);
		assertEquals(6, c.getCount());
		// Scans to the Fruit and vegetables row; without one the cursor would end past the last
		// row and getInt would fail.
		while (c.moveToNext() && !"Fruit and vegetables".equals(c.getString(0))) {
		}
		assertEquals(3, c.getInt(1));
		c.close();
	}

	@Test
	public void listIsExportedCompressedAndImportedIntoANewList() {
		long listId = ShoppingRepository.findOrCreateList(context, "Export", true);
		item(product("Apple"), listId);
		item(product("Olives"), listId);
		String json = ShoppingListStore.exportList(listId);
		String packed = ShoppingListStore.compress(json);
		// compress and decompress round-trip the export exactly.
		assertEquals(json, ShoppingListStore.decompress(packed));
		// importList makes a new list from the JSON with the given text in its notes.
		long imported = ShoppingListStore.importList(context, ShoppingListStore.decompress(packed), "from test");
		assertTrue(imported > 0 && imported != listId);
		assertEquals(2, count(ShoppingListItemContract.CONTENT_URI, "list_id=?", String.valueOf(imported)));
		assertTrue(value(list(imported), "notes").contains("from test"));
	}

	@Test
	public void databaseIsBackedUpAndRestored() {
		long listId = ShoppingRepository.findOrCreateList(context, "Kept", true);
		// The backup is taken before the delete, so restoring it brings Kept back.
		String path = DatabaseBackup.exportDatabase();
		assertNotNull(path);
		ShoppingRepository.deleteLists(context, new long[] { listId });
		assertEquals(0, count(list(listId), null));
		RestoreResult result = ShopBerryDatabaseHelper.getInstance(context).restoreBackup();
		assertTrue(result.restored);
		assertEquals(1, count(list(listId), null));
	}
}
