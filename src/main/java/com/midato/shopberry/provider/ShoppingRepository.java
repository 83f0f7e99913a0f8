/*
 * Reads and writes shopping lists, their items, products, categories, checkout history and list
 * alarms, all through the application's ContentResolver. Each list row keeps derived counters
 * (total items, total price, checked items), and the provider recomputes them through dedicated
 * recalculate URIs. Any method that inserts, moves or deletes item rows fires those recalculations
 * after its own writes, so the counters match the rows. Due periods and alarm settings come from
 * the "shopBerry" SharedPreferences, and scheduleExpiryAlarms turns them into persisted alarms
 * when a list is created. Failures come back as 0, false or null. Some methods catch every
 * Throwable, while others let exceptions from the provider reach the caller.
 */
package com.midato.shopberry.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.midato.shopberry.R;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.util.AlarmScheduler;
import com.midato.shopberry.util.CurrencyFormatter;
import com.midato.shopberry.util.DateFormats;
import com.midato.shopberry.util.StringNormalizer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds no per-instance state. Every operation is a static method, so the instance from
 * getInstance and the class itself give the same behaviour.
 */
public final class ShoppingRepository {

    /**
     * Assigned once when the class loads and reassigned nowhere in this class, so getInstance
     * returns the same object on every call.
     */
    private static ShoppingRepository INSTANCE = new ShoppingRepository();

    /**
     * Private, so INSTANCE is the only object of this class that can exist.
     */
    private ShoppingRepository() {
    }

    public static ShoppingRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Find a list by title or create a new one.
     * If reuseExisting is true, an existing list with the same title is returned instead of creating one.
     * Returns list_id.
     */
    public static long findOrCreateList(Context context, String title, boolean reuseExisting) {
        // A null, empty or whitespace-only title returns 0 before any query or insert runs.
        // Callers treat 0 as "no list".
        if (title == null || "".equals(title.trim())) return 0;
        long listId = 0;
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            if (reuseExisting) {
                // Matches on the lower-cased, trimmed title against lower(title), so "Milk " finds
                // an existing list titled "milk".
                cursor = resolver.query(ShoppingListContract.CONTENT_URI, ShoppingListContract.SINGLE_ID_PROJECTION,
                        "lower(title)=? ", new String[]{ title.trim().toLowerCase() }, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Only the first matching row is used. Returning here still runs the finally
                    // block, which closes the cursor.
                    listId = cursor.getLong(cursor.getColumnIndex("_id"));
                    return listId;
                }
            }
            // Get default expiry days
            SharedPreferences prefs = context.getSharedPreferences("shopBerry", Context.MODE_PRIVATE);
            // The stored preference is a code string, not a day count. The default "3" gives a due
            // date seven days from now.
            String autoDuePeriod = prefs.getString("shopberry.expired_list.auto_due_period", "3");
            Calendar cal = Calendar.getInstance();
            // Maps each code to an offset from now: "1" is 1 day, "2" is 3 days, "3" is 7 days,
            // "4" is 2 weeks and "5" is 1 month. Any other value, "0" included, leaves the
            // calendar at the current moment.
            if ( "1".equals(autoDuePeriod) ) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            } else if ( "2".equals(autoDuePeriod) ) {
                cal.add(Calendar.DAY_OF_MONTH, 3);
            } else if ( "3".equals(autoDuePeriod) ) {
                cal.add(Calendar.DAY_OF_MONTH, 7);
            } else if ( "4".equals(autoDuePeriod) ) {
                // Adding 2 to WEEK_OF_MONTH moves the date forward by fourteen days.
                cal.add(Calendar.WEEK_OF_MONTH, 2);
            } else if ( "5".equals(autoDuePeriod) ) {
                cal.add(Calendar.MONTH, 1);
            }
            long dueTime = cal.getTimeInMillis();
            // "0" turns off the due date entirely. A due time of 0 also makes scheduleExpiryAlarms
            // skip all alarms for this list.
            if ( "0".equals(autoDuePeriod) ) {
                dueTime = 0;
            }
            // Create new list
            ContentValues values = new ContentValues();
            values.put("title", title.trim());
            // The new list starts with all counters at zero. Later item writes keep them current
            // through the recalculate URIs.
            values.put("checked_items", 0);
            values.put("total_items", 0);
            values.put("total_price", 0);
            values.put("expired_time", dueTime);
            Uri uri = resolver.insert(ShoppingListContract.CONTENT_URI, values);
            // The new row id is parsed from the second path segment of the URI returned by insert.
            // A null URI throws here, and the catch then returns 0.
            listId = Long.parseLong(uri.getPathSegments().get(1));
            // Schedule alarms for the new list
            scheduleExpiryAlarms(context, dueTime, listId, title, uri);
        } catch (Throwable th) {
            // Any exception, including one from alarm scheduling after the insert succeeded, is
            // reported as 0. Rows written before the failure stay in place.
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
        return listId;
    }

    /**
     * Find category by title or create new one.
     * Returns category_id, or 0 if a category with that title already exists.
     */
     public static long findOrCreateCategory(String title) {
        // A blank or null title returns 0 without touching the provider.
        if (title == null || "".equals(title.trim())) return 0;
        long categoryId = 0;
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            // The duplicate check is case-insensitive on the trimmed title, the same rule
            // renameCategory uses.
            cursor = resolver.query(CategoryColumns.contentUri, CategoryColumns.titleProjection,
            "lower(category_title)=? ", new String[]{ title.trim().toLowerCase() } , null);
            // When a match exists, the method returns the still-zero categoryId. The existing
            // row's id is not reported, which is why saveCategory can call this without risking a
            // duplicate.
            if (cursor != null && cursor.getCount() > 0) return categoryId;
            ContentValues values = new ContentValues();
            values.put("category_title", title.trim());
            // Both flags are stored as 0 for every category created here.
            values.put("system_type", 0);
            values.put("default_category", 0);
            Uri uri = resolver.insert(CategoryColumns.contentUri, values);
            // The id comes from the second path segment of the inserted row's URI. A null URI ends
            // in the catch and returns 0.
            categoryId = Long.parseLong(uri.getPathSegments().get(1));
        } catch (Throwable th) {
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
        return categoryId;
    }

    /**
     * Find product by name or create new one.
     * Returns product_id.
     */
    public static long findOrCreateProduct(String name, String measure, long categoryId, String barcode) {
        // A blank or null name returns 0 with no query.
        if (name == null || "".equals(name.trim())) return 0;
        long productId = 0;
        Cursor cursor = null;
        Cursor categoryCursor = null;
        try{

            ContentResolver resolver = ShopBerryApplication.getResolver();
            //Check if product exists in db
            cursor = resolver.query(Uri.withAppendedPath(ProductColumns.filterFullMatchUri, Uri.encode(name.trim())),
                    ProductColumns.searchProjection, null, null, null);
            if (cursor.moveToFirst()) return cursor.getLong(cursor.getColumnIndex("_id"));
            //No product found, add new with default category
            if (categoryId <= 0) {
                categoryCursor = resolver.query(CategoryColumns.defaultUri, CategoryColumns.idProjection, null, null, null);
                if ( categoryCursor.moveToFirst() ) {
                    categoryId = categoryCursor.getLong(0);
                }
            }
            // If no default category exists either, nothing is inserted and the method returns 0.
            if (categoryId > 0) {
                ContentValues values = new ContentValues();
                values.put("product_name", name.trim());
                // Stores a normalized copy of the name alongside the display name, both built from
                // the trimmed input.
                values.put("normalized_name", StringNormalizer.getInstance().normalize(name.trim()));
                values.put("system_type", 0);
                values.put("favorites", 0);
                // Only null or "" fall back to "pcs". A whitespace-only measure such as "  " is
                // not "", so it is trimmed and stored as an empty string. Other measures are
                // trimmed and lower-cased, so " KG" becomes "kg".
                values.put("measure", (measure == null || "".equals(measure)) ? "pcs" : measure.trim().toLowerCase());
                values.put("product_category_id", categoryId);
                // The barcode column is written only for a non-blank barcode, and always trimmed.
                if (barcode != null && !"".equals(barcode.trim())) values.put("barcode_id", barcode.trim());
                Uri uri = resolver.insert(ProductColumns.contentUri, values);
                productId = Long.parseLong(uri.getPathSegments().get(1));
            }
         } catch (Throwable e) {
            // Any failure, including a null cursor from the product lookup, returns 0.
            return 0;
         } finally {
            if (cursor != null) cursor.close();
            if (categoryCursor != null) categoryCursor.close();
         }
         return productId;
    }

    /**
     * Add or increment item in list. If item exists and unchecked, increase number of items in list.
     * If item exists and checked, uncheck item (place it for next shopping).
     * If item does not exist add it to list. Returns item_id.
     */
    private static long addOrIncrementItem(long productId, String measure, double quantity, double price, double unitPrice,
                                          String comment, long listId) {
        // Both ids must be positive. Otherwise nothing is read or written.
        if (productId <=0 || listId <= 0) return 0;
        long itemId = 0;
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            // Looks up the row for this product in this list. Only the first row is considered if
            // several exist.
            cursor = resolver.query(ShoppingListItemContract.CONTENT_URI, ShoppingListItemContract.PROJECTION_CHECKED_SHORT,
                    "product_id=? AND list_id=?",
                    new String[]{String.valueOf(productId), String.valueOf(listId)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                itemId = cursor.getInt(cursor.getColumnIndex("_id"));
                boolean itemChecked = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
                // Quantity is read as an int, so a stored 2.5 is read as 2 and later written back
                // as 3.
                int currentQty = cursor.getInt(cursor.getColumnIndex("quantity"));
                // A negative stored quantity counts as 1, so the next step writes 2. A stored 0
                // stays 0 and becomes 1.
                if (currentQty < 0) currentQty = 1;
                ContentValues values = new ContentValues();
                //if item exists and checked, uncheck it
                if (itemChecked) {
                    values.put("checked", 0);
                }
                else {
                   //increase number of items already in list
                    values.put("quantity", ++currentQty);
                }
                // Updates by the row's own id, so only the row found above changes.
                resolver.update(ShoppingListItemContract.CONTENT_URI, values,
                        "_id=?", new String[]{String.valueOf(itemId)});
                // Unchecking changes only the checked count. Item count and price totals stay as
                // they were, so just that one counter is recalculated.
                if (itemChecked) {
                    resolver.update( ContentUris.withAppendedId(
                            ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, listId),
                            null, null, null);
                }
            } else {
                //if item does not exist add it to list
                ContentValues values = new ContentValues();
                values.put("list_id", listId);
                values.put("product_id", productId);
                // A null or blank measure becomes "pcs". Other measures are stored trimmed but
                // keep their case.
                values.put("measure", (measure!=null && !"".equals(measure.trim())) ? measure.trim() : "pcs" );
                values.put("checked", 0);
                // A zero or negative quantity is stored as 1.
                values.put("quantity", quantity > 0 ? quantity : 1);
                values.put("unit_price", unitPrice);
                values.put("price", price);
                // The comment column is omitted when the comment is null, leaving the provider's
                // default.
                if (comment != null) values.put("comment", comment);
                Uri uri = resolver.insert(ShoppingListItemContract.CONTENT_URI, values);
                itemId = Long.parseLong(uri.getPathSegments().get(1));
                //update number of items in list
                resolver.update(ContentUris.withAppendedId(
                        ShoppingListContract.RECALCULATE_TOTAL_ITEMS_URI, listId),
                        null, null, null);
                //update total price for this list
                resolver.update(ContentUris.withAppendedId(
                        ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI, listId),
                        null, null, null);
            }
        } catch (Throwable e) {
            // Any exception returns 0. Inserts or updates that already ran before the failure are
            // not undone.
            return 0;
        } finally {
           if (cursor != null) cursor.close();
        }
        return itemId;
    }

    /**
     * Add product to list with product's default measure.
     * Returns item_id.
     */
    public static long addProductToListWithMeasure(long productId, long listId) {
        // Uses the product's stored defaults (measure, quantity, price, unit price) as the values
        // for a new item. There is no catch here, so exceptions from the query reach the caller.
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            cursor = resolver.query( ContentUris.withAppendedId(ProductColumns.contentUri, productId),
                    ProductColumns.defaultProjection, null, null, null);
            if (cursor == null) return 0;
            // An unknown product id yields no rows and returns 0 without touching the list.
            if (cursor.getCount() <= 0) return 0;
            cursor.moveToFirst();
            // The product's own measure is passed along. addOrIncrementItem still falls back to
            // "pcs" when that measure is blank.
            return ShoppingRepository.addOrIncrementItem(productId, cursor.getString(cursor.getColumnIndex("measure")),
                    cursor.getDouble(cursor.getColumnIndex("quantity")), //default quantity on store
                    cursor.getDouble(cursor.getColumnIndex("price")),
                    cursor.getDouble(cursor.getColumnIndex("unit_price")),//default unit price
                    null, listId);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Add product to list with no measure (pcs).
     * Returns item_id.
     */
    public static long addProductToListNoMeasure(long productId, long listId) {
        // Same as addProductToListWithMeasure except for the measure. Exceptions from the query
        // are not caught.
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            cursor = resolver.query( ContentUris.withAppendedId(ProductColumns.contentUri, productId), ProductColumns.defaultProjection, null, null, null);
            if (cursor == null) return 0;
            if (cursor.getCount() <= 0) return 0;
            cursor.moveToFirst();
            // Passing a null measure makes a newly inserted row use "pcs". If the product is
            // already in the list, the existing row keeps its own measure, because only its
            // quantity or checked flag changes.
            return ShoppingRepository.addOrIncrementItem(productId,
                    null,//default measure: pcs
                    cursor.getDouble(cursor.getColumnIndex("quantity")), //default quantity on store
                    cursor.getDouble(cursor.getColumnIndex("price")),
                    cursor.getDouble(cursor.getColumnIndex("unit_price")),//default unit price
                    null, listId);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Add item to list.
     * Returns item_id.
     */
    public static long addItemToList(long productId, String measure, double quantity, double price, double unitPrice,
                                    String comment, long listId){
        // Public entry point for callers that supply every value themselves. The
        // increment-or-uncheck rules of addOrIncrementItem still apply when the product is already
        // in the list.
        return addOrIncrementItem(productId, measure, quantity, price, unitPrice, comment, listId);
    }

    /**
     * Clear options for shoppings done.
     * Returns boolean if action completed successfully.
     */
    public static boolean clearHistory(){
        try{
            ContentResolver resolver = ShopBerryApplication.getResolver();
            // History items are deleted before their history lists, and all rows go, since no
            // selection is given.
            resolver.delete(ShoppingListItemHistoryContract.CONTENT_URI, null, null);
            // The result counts only history list rows, so an already empty history returns false
            // even though nothing failed.
            int deleted = resolver.delete(ShoppingListHistoryContract.CONTENT_URI, null, null);
            return deleted > 0;
        } catch (Throwable th) {}
        // Any exception is swallowed and reported as false.
        return false;
    }

    /**
     * Delete category and move all products of that category to default category.
     * Returns boolean if action completed successfully.
     */
    public static boolean deleteCategory(long categoryId) {
        // Non-positive ids return false before any query.
        if (categoryId <= 0) return false;
        boolean success = false;
        Cursor cursor = null;
        try{
            ContentResolver resolver = ShopBerryApplication.getResolver();
            // Finds the default category, reading its id from the first column of the first row.
            cursor = resolver.query(CategoryColumns.defaultUri, CategoryColumns.idProjection, null, null, null);
            long defaultCategory = 0;
            if ( cursor.moveToFirst() ) {
                defaultCategory = cursor.getLong(0);
            }
            //Move products to new category
            if (defaultCategory != 0) {
                ContentValues values = new ContentValues();
                values.put("product_category_id", defaultCategory);
                // Products are reassigned before the category is deleted, so at no point does a
                // product reference a missing category.
                resolver.update(ProductColumns.contentUri, values,
                        "product_category_id=?", new String[]{String.valueOf(categoryId)});
                //Delete category
                int deleted = resolver.delete(
                        ContentUris.withAppendedId(CategoryColumns.contentUri, categoryId), null, null);
                // Success depends only on the category row being deleted. The number of products
                // moved does not count.
                success = deleted > 0;
            }
        } catch (Throwable th) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return success;
    }

    /**
     * Find product_id by barcode.
     * Returns product_id.
     */
    public static long findProductIdByBarcode(String barcode){
        // A blank or null barcode returns 0 with no query.
        if (barcode == null || "".equals(barcode.trim())) return 0;
        long productId = 0;
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            //Look up product by barcode
            cursor = resolver.query(ProductColumns.contentUri, ProductColumns.idProjection, "barcode_id=?",
                    new String[]{ barcode.trim() } , null);
            if ( cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                productId = cursor.getLong(0);
            }
        } finally {
            // There is no catch, so provider exceptions reach the caller. The cursor is still
            // closed.
            if ( cursor != null ) cursor.close();
        }
        return productId;
    }

    /**
     * Adds the products of a shopping history list back into the given list.
     * Returns true if at least one item was added.
     */
    public static boolean restoreHistoryToList(long historyListId, long listId) {
        // Returns false for an unknown or empty history list, and also when no product could be
        // added.
        boolean success = false;
        Cursor cursor = null;
        try{
            ContentResolver resolver = ShopBerryApplication.getResolver();
            //Load historical items
            cursor = resolver.query(ShoppingListItemHistoryContract.CONTENT_URI,
                    ShoppingListItemHistoryContract.PROJECTION_ID_PRODUCT,
                    "history_list_id=?", new String[]{String.valueOf(historyListId)}, null);
            if ( cursor == null ) return false;
            if ( cursor.getCount() <= 0 ) return false;
            cursor.moveToFirst();
            int cnt = 0;
            do{
                long productId = cursor.getLong(
                        cursor.getColumnIndex("product_id"));
                //Add item back into list
                long itemId = ShoppingRepository.addProductToListWithMeasure(productId, listId);
                if ( itemId > 0 ) cnt++;
            } while (cursor.moveToNext());
            // For example, three history rows whose products include one since deleted give cnt 2,
            // so the method returns true.
            if ( cnt > 0 ) success = true;
        } finally {
            if ( cursor != null ) cursor.close();
        }
        return success;
    }

    /**
     * Copies item to list (duplicate item).
     * Returns true if success.
     */
    public static boolean copyItemToList(long itemId, long listId) {
        // The item is loaded by its own id. Its product, measure, quantity, prices and comment are
        // the values offered to the target list.
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            cursor = resolver.query(
                    ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, itemId),
                    ShoppingListItemContract.PROJECTION_ALL,
                    null, null, null);
            // An unknown item id returns false. There is no catch, so provider exceptions reach
            // the caller.
            if ( cursor.getCount () <= 0 ) return false;
            cursor.moveToFirst();
            long productId = cursor.getLong( cursor.getColumnIndex("product_id") );
            //copy to new list
            return addItemToList(productId,
                    cursor.getString( cursor.getColumnIndex("measure") ),
                    cursor.getDouble( cursor.getColumnIndex("quantity") ),
                    cursor.getDouble( cursor.getColumnIndex("price") ),
                    cursor.getDouble( cursor.getColumnIndex("unit_price") ),
                    cursor.getString( cursor.getColumnIndex("comment") ),
                    listId) > 0;
        } finally {
           if ( cursor != null) cursor.close();
        }
    }

    /**
     * Moves item from one list to new list.
     * Returns true if success.
     */
    public static boolean moveItemToList(long itemId, long listId, long oldListId) {
        // Target list counters are recalculated inside addOrIncrementItem. This method
        // recalculates only the old list.
        Cursor cursor = null;
        boolean success = false;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            long newItemId = 0;
            cursor = resolver.query(ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, itemId),
                    ShoppingListItemContract.PROJECTION_ALL, null, null, null);
            if ( cursor.getCount () <= 0 ) return false;
            cursor.moveToFirst();
            long productId = cursor.getLong( cursor.getColumnIndex("product_id") );
            //move to new list
            newItemId = addItemToList(productId,
                    cursor.getString( cursor.getColumnIndex("measure") ),
                    cursor.getDouble( cursor.getColumnIndex("quantity") ),
                    cursor.getDouble( cursor.getColumnIndex("price") ),
                    cursor.getDouble( cursor.getColumnIndex("unit_price") ),
                    cursor.getString(cursor.getColumnIndex("comment")),
                    listId);
            if (newItemId <= 0) return false;
            //delete from old list
            int deleted = resolver.delete(
                    ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, itemId), null, null);
            if ( deleted <= 0 ) return false;
            //update number of items in old list
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_TOTAL_ITEMS_URI, oldListId),
                    null, null, null);
            //update total price for old list
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI, oldListId),
                    null, null, null);
            //recalculate checked items in old list
            resolver.update( ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, oldListId),
                    null, null, null);
            success = true;
        } finally {
           if (cursor != null) cursor.close();
        }
        return success;
    }

    /**
     * Returns history list data to build shareable text.
     */
    public static String buildHistoryText(long listId) {
        // Builds a plain-text summary of one checkout: a header followed by items grouped under
        // category headings. Returns null when either the history list or its items cannot be
        // loaded.
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            StringBuilder result = new StringBuilder();
            //build list header
            cursor = resolver.query(ContentUris.withAppendedId(ShoppingListHistoryContract.CONTENT_URI, listId),
                    ShoppingListHistoryContract.PROJECTION_ALL, null, null, "_id DESC");
            if (cursor != null) {
                // An unknown history id gives no rows and returns null.
                if (cursor.getCount() == 0) return null;
                cursor.moveToFirst();
                // Labels come from the application's string resources, so the text follows the
                // device locale.
                result.append(ShopBerryApplication.getInstance().getApplicationContext().getResources().getString(R.string.list_title)
                        + " " + cursor.getString(cursor.getColumnIndex("title")));
                result.append("\n");
                result.append(ShopBerryApplication.getInstance().getApplicationContext().getResources().getString(R.string.shopping_date)
                        + ": " + DateFormats.getInstance().formatDateTime(
                                new Date(cursor.getLong(cursor.getColumnIndex("checked_out_time")))));
                result.append("\n");
                result.append(ShopBerryApplication.getInstance().getApplicationContext().getResources().getString(R.string.total_items)
                        + ": " + cursor.getInt(cursor.getColumnIndex("total_items")));
                result.append("\n");
                double totalPrice = cursor.getDouble(cursor.getColumnIndex("total_price"));
                // The total price line is written only when the stored total is positive.
                if (totalPrice > 0) {
                    result.append(ShopBerryApplication.getInstance().getApplicationContext().getResources().getString(R.string.list_total_price)
                            + ": " + CurrencyFormatter.formatNumber(totalPrice));
                    result.append("\n");
                }
                // Closed here because the same variable is reused for the item query below. The
                // finally block closes that second cursor.
                cursor.close();
            } else return null;

            String[] historyProjection = ShoppingListItemHistoryContract.PROJECTION_WITH_CATEGORY;
            //Load historical items in list
            cursor = resolver.query(ShoppingListItemHistoryContract.CONTENT_URI, historyProjection,
                   "history_list_id=?", new String[]{String.valueOf(listId)},
                   "category_title ASC, shopping_list_item_history.product_name ASC" );
            if (cursor == null) return null;
            // A history list with no items returns null, and the header built above is discarded.
            if (cursor.getCount() == 0) return null;
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex("product_name");
            int upIndex = cursor.getColumnIndex("unit_price");
            int qIndex = cursor.getColumnIndex("quantity");
            int priceIndex = cursor.getColumnIndex("price");
            int categoryIndex = cursor.getColumnIndex("category_title");
            // The marker starts at "-" so that the first category always gets a header. A null
            // category is stored as "", so consecutive uncategorized items share a single
            // header.
            String lastCategory = "-";
            String category = "";
            do {
                category = cursor.getString(categoryIndex);
                if (!(lastCategory.equals(category == null ? "" : category))) {
                    result.append("\n");
                    result.append(category == null ? ShopBerryApplication.getInstance().getApplicationContext().getResources()
                         .getString(R.string.category_no_category) : "==" + category + "==");
                    result.append("\n");
                    lastCategory = (category == null ? "" : category);
                }
                // Each row is the name, a tab, the quantity part, another tab and the optional
                // total.
                result.append(cursor.getString(nameIndex)).append("\t");
                double quantity = cursor.getDouble(qIndex);
                double unitPrice = cursor.getDouble(upIndex);
                // Quantity is a double, so it prints as "2.0". The " x unit price" part appears
                // only when the unit price is positive.
                result.append(quantity + (unitPrice > 0?
                        " x " + CurrencyFormatter.formatNumber(unitPrice) : ""))
                      .append("\t");
                double price = cursor.getDouble(priceIndex);
                // The total is shown only when the price is positive and differs from the unit
                // price. For example, 2 at 1.5 priced 3 prints name, tab, "2.0 x " with the
                // formatted 1.5, tab, then " = " with the formatted 3. One item priced at its unit
                // price prints no total.
                result.append(!(price <= 0) && (price != unitPrice ) ?
                        " = " + CurrencyFormatter.formatNumber(price) : "");
                result.append("\n");
            } while (cursor.moveToNext());
            return result.toString();
        } finally {
           if (cursor != null) cursor.close();
        }
    }

    /**
     * Create new shopping list from existing list. Copies all items from old list to new one.
     * Returns new list_id.
     */
    public static long copyListToNewList(Context context, String newTitle, long oldListId) {
        // newListId is assigned before any path that reaches the final return, because every
        // earlier exit returns 0 directly.
        Cursor cursor = null;
        long newListId;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            // Loads every item of the old list, checked and unchecked alike.
            cursor = resolver.query(ShoppingListItemContract.CONTENT_URI,
                    ShoppingListItemContract.PROJECTION_ALL,
                    "list_id=?",
                    new String[]{String.valueOf(oldListId)}, null);
            if ( cursor == null ) return 0;
            // An empty or unknown source list returns 0 before any list is created.
            if ( cursor.getCount() <= 0 ) return 0;
            //Create new list
            newListId = ShoppingRepository.findOrCreateList(context, newTitle, true);
            if ( newListId <= 0 ) return 0;
            int productIdIndex = cursor.getColumnIndex("product_id");
            int measureIndex = cursor.getColumnIndex("measure");
            int qIndex = cursor.getColumnIndex("quantity");
            int priceIndex = cursor.getColumnIndex("price");
            int unitPriceIndex = cursor.getColumnIndex("unit_price");
            int commentIndex = cursor.getColumnIndex("comment");
            cursor.moveToFirst();
            // Rows are inserted directly rather than through addOrIncrementItem, so existing rows
            // in the target list are not merged or incremented. Every copy is inserted unchecked,
            // whatever its source state.
            do{
                ContentValues values = new ContentValues();
                values.put("product_id", cursor.getLong(productIdIndex));
                values.put("checked", 0);
                values.put("comment", cursor.getString(commentIndex));
                values.put("measure", cursor.getString(measureIndex));
                values.put("price", cursor.getDouble(priceIndex));
                values.put("unit_price", cursor.getDouble(unitPriceIndex));
                values.put("quantity", cursor.getDouble(qIndex));
                values.put("list_id", newListId);
                //copy item to the new list
                resolver.insert(ShoppingListItemContract.CONTENT_URI, values);
            } while (cursor.moveToNext());
            //Update number of items in list
            resolver.update(
                    ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_TOTAL_ITEMS_URI, newListId),
                    null, null, null);
            //Update total price for  list
            resolver.update(
                    ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI, newListId),
                    null, null, null);
            //Update checked items for list
            resolver.update(
                    ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, newListId),
                    null, null, null);
        } finally {
           if ( cursor != null ) cursor.close();
        }
        return newListId;
    }

    /**
     * Create new shopping list and move all unchecked items into it.
     * Returns new list_id.
     */
    public static long moveUncheckedToNewList(Context context, String newTitle) {
        Cursor cursor = null;
        long newListId = 0;
        // A blank or null title returns 0 before any query.
        if (newTitle == null || "".equals(newTitle.trim())) return 0;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            // The count covers unchecked items in every list, because the selection filters only
            // on checked and not on list_id.
            cursor = resolver.query(ShoppingListItemContract.CONTENT_URI, ShoppingListItemContract.PROJECTION_COUNT,
                    "checked=?",
                    new String[] {"0"}, null);
            if ( cursor == null ) return 0;
            if (cursor.getCount() == 0) return 0;
            cursor.moveToFirst();
            // If no unchecked item exists anywhere, nothing is created and the method returns 0.
            if ( cursor.getInt(0) == 0 ) return 0;
            //Create new list
            newListId = ShoppingRepository.findOrCreateList(context, newTitle, true);
            if (newListId <= 0) return 0;
            //Update all unchecked items with new list id
            ContentValues values = new ContentValues();
            values.put("list_id", newListId);
            // Reassigns every unchecked row in every list to the target list, including rows that
            // were already in it.
            resolver.update(ShoppingListItemContract.CONTENT_URI, values,
                    "checked=?", new String[]{"0"});
            //Delete duplicates in new list
            resolver.delete(
                    ContentUris.withAppendedId(ShoppingListContract.REMOVE_DUPLICATES_URI, newListId),
                    null, null);
            //Update all lists
            resolver.update(ShoppingListContract.RECALCULATE_TOTAL_ITEMS_ALL_URI, null, null, null);
            resolver.update(ShoppingListContract.RECALCULATE_TOTAL_PRICE_ALL_URI, null, null, null);
        }
        finally {
           if ( cursor != null ) cursor.close();
        }
        return newListId;
    }

    /**
     * Checkout list with history details.
     * Returns true if operation succeeded.
     */
    public static boolean checkoutList(long listId) {
        // A non-positive id returns false with no query.
        if (listId <= 0) return false;
        boolean success = false;
        Cursor cursor = null;
        try {
            //checkout history details
            ContentResolver resolver = ShopBerryApplication.getResolver();
            // Only the title is copied from the live list into the new history header.
            cursor = resolver.query(ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId),
                    ShoppingListContract.TITLE_PROJECTION, null, null, null);
            if ( cursor == null ) return false;
            if (cursor.getCount() <= 0) return false;
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            values.put("title", cursor.getString(
                    cursor.getColumnIndex("title")));
            // Closed before the variable is reused for the checked-items query. The finally block
            // closes the later cursor.
            cursor.close();
            // Checked items come from the list's "checked_items" sub-URI, with rows in the full
            // item projection.
            cursor = resolver.query( Uri.withAppendedPath(
                    ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId),
                    "checked_items"),
                    ShoppingListItemContract.PROJECTION_ALL,
                    null, null, null);
            if ( cursor == null ) return false;
            if (cursor.getCount() <= 0) return false; //do not allow checkout empty list
            // total_items is the number of checked rows only. For example, 4 checked out of 10
            // items records 4.
            values.put("total_items", cursor.getCount());
            // The checkout time is stored in epoch milliseconds. buildHistoryText later formats it
            // as the shopping date.
            values.put("checked_out_time", System.currentTimeMillis());
            // The history header is inserted first, because each history item row needs its id.
            Uri uri = resolver.insert(ShoppingListHistoryContract.CONTENT_URI, values);
            long historyListId = Long.parseLong(uri.getPathSegments().get(1));
            double totalPrice = 0;
            // A freshly queried cursor sits before its first row and getCount does not move it, so
            // moveToNext visits every row starting from the first.
            while (cursor.moveToNext()) {
                values = new ContentValues();
                values.put("history_list_id", historyListId);
                values.put("product_name", cursor.getString(cursor.getColumnIndex("product_name")));
                values.put("unit_price", cursor.getDouble(cursor.getColumnIndex("unit_price")));
                values.put("quantity", cursor.getDouble(cursor.getColumnIndex("quantity")));
                values.put("measure", cursor.getString(cursor.getColumnIndex("measure")));
                double price = cursor.getDouble(cursor.getColumnIndex("price"));
                // The history total is the sum of the stored row prices, not quantity times unit
                // price.
                totalPrice += price;
                values.put("price", price);
                values.put("product_id", cursor.getLong(cursor.getColumnIndex("product_id")));
                resolver.insert(ShoppingListItemHistoryContract.CONTENT_URI, values);
            }
            //Update total price in history
            values = new ContentValues();
            values.put("total_price", totalPrice);
            // Written back to the header's URI after the loop, because the sum is known only then.
            resolver.update(uri, values, null, null);
            //delete checked items from current list
            resolver.delete(ShoppingListItemContract.CONTENT_URI,
                    "list_id=? AND checked=1",
                    new String[]{String.valueOf(listId)});
            //update number of items in list
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_TOTAL_ITEMS_URI, listId),
                    null, null, null);
            //update total price
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI, listId),
                    null, null, null);
            //update checked items
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, listId),
                    null, null, null);
            success = true;
        } catch (Throwable th) {
            // Any exception returns false. History rows and deletions already written before the
            // failure remain.
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
        return success;
    }

    /**
     * Removes product from list and updates list.
     * @return true if success
     */
    public static boolean removeProductFromList(long productId, long listId) {
        // Non-positive ids return false before any write.
        if (productId <= 0 || listId <= 0) return false;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            //Delete the product's items from the list
            resolver.delete(ShoppingListItemContract.CONTENT_URI,
                    "product_id=? AND list_id=?",
                    new String[]{String.valueOf(productId), String.valueOf(listId)});
            // Counters are recalculated after the delete. The method returns true even when no row
            // matched.
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_TOTAL_ITEMS_URI, listId),
                    null, null, null);
            //update total price
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI, listId),
                    null, null, null);
            //update checked items
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, listId),
                    null, null, null);
        } catch (Throwable th) {
            return false;
        }
        return true;
    }

    /**
     * Deletes shopping items from list.
     * @return true if success
     */
    public static boolean deleteItemsFromList(List items, long listId) {
        // A null or empty list, or a non-positive listId, returns false with nothing deleted.
        if (items == null || items.isEmpty() || listId <= 0) return false;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                // Every element must be a Long. Any other type throws a ClassCastException, which
                // the catch turns into false. Rows deleted before that element stay deleted, and
                // the recalculation is skipped.
                Long itemId = (Long)it.next();
                // Rows are deleted by item id alone. listId decides only which list's counters are
                // recalculated afterwards.
                resolver.delete( ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, itemId.longValue()), null, null);
            }
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_TOTAL_ITEMS_URI, listId),
                    null, null, null);
            //update total price
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI, listId),
                    null, null, null);
            //update checked items
            resolver.update(ContentUris.withAppendedId(
                    ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, listId),
                    null, null, null);
        } catch (Throwable th) {
            return false;
        }
        return true;
    }

    /**
     * Deletes products from application.
     * @return true if success
     */
    public static boolean deleteProducts(Collection productIds) {
        // A null or empty collection returns false with no query.
        if (productIds == null || productIds.size() == 0) return false;
        boolean success = false;
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            // Builds an IN clause from the ids in iteration order. For ids 4 and 9 it becomes " IN
            // (4, 9)", then is prefixed with "product_id" or "_id" at each use.
            String selection = " IN (";
            Iterator it = productIds.iterator();
            int i = 0;
            while (it.hasNext()) {
                // Every element must be a Long. Another type throws, and there is no catch here.
                long id = ((Long)it.next()).longValue();
                selection = selection + id + (i == productIds.size()-1 ? "" : ", ");
                i++;
            }
            selection = selection + ")";
            //delete all product that are in lists
            cursor = resolver.query(ShoppingListItemContract.CONTENT_URI,
                    ShoppingListItemContract.PROJECTION_LIST_ID,
                    "product_id" + selection,
                    null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    List listIdCollection = new ArrayList();
                    cursor.moveToFirst();
                    // delete products in lists and update lists
                    do {
                        // The second projection column is read as the list id. A list appears once
                        // per matching row, so a list holding two of these products is
                        // recalculated twice.
                        listIdCollection.add(Long.valueOf(cursor.getLong(1)));
                    } while (cursor.moveToNext());
                    // Item rows are removed before the products and before the recalculation, so
                    // the counters reflect the removal.
                    resolver.delete(ShoppingListItemContract.CONTENT_URI,
                            "product_id" + selection, null);
                    it = listIdCollection.iterator();
                    while (it.hasNext()) {
                        long listId = ((Long)it.next()).longValue();
                        //Update number of items in list
                        resolver.update(
                                ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_TOTAL_ITEMS_URI, listId),
                                null, null, null);
                        //Update total price for  list
                        resolver.update(
                                ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI, listId),
                                null, null, null);
                        //Update checked items for list
                        resolver.update(
                                ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, listId),
                                null, null, null);
                    }
                }
            }
            // Product rows are deleted last. Success depends only on how many products were
            // deleted, not on items.
            int deleted = resolver.delete(ProductColumns.contentUri, "_id" + selection, null);
            success = deleted > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
        return success;
    }

    /**
     * Deletes shopping lists from application.
     * @return true if success
     */
    public static boolean deleteLists(Context context, long[] listIds) {
        if (listIds == null || listIds.length == 0) return false;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            // For ids 3 and 7 the clause becomes " IN ( 3, 7 ) ", used first with list_id and then
            // with _id.
            String selection = " IN ( ";
            for (int i = 0; i < listIds.length; i++) {
                selection = selection + String.valueOf(listIds[i]) + ( i == listIds.length - 1 ? "" : ", ");
            }
            selection = selection + " ) ";
            //Delete items in list
            resolver.delete(ShoppingListItemContract.CONTENT_URI, "list_id" + selection, null);
            resolver.delete(ShoppingListContract.CONTENT_URI, "_id" + selection, null);
            //cancel alarms scheduled
            for (long id : listIds) AlarmScheduler.getInstance().cancelAllAlarms(context, id);
            return true;
        } catch (Throwable th) {
        }
        // Any exception is swallowed and reported as false. Deletes that already ran are not
        // undone.
        return false;
    }

    /**
     * Updates shopping list name.
     * @return true if successful
     */
    public static boolean renameList(String title, long listId) {
        // A blank or null title returns false without any query.
        if (title == null || "".equals(title.trim())) return false;
        Cursor cursor = null;
        try{
            ContentResolver resolver = ShopBerryApplication.getResolver();
            //Check if any lists exist with same name in db
            cursor = resolver.query(ShoppingListContract.CONTENT_URI, ShoppingListContract.SINGLE_ID_PROJECTION,
                "lower(title)=? AND _id!=?",
                new String[]{ title.trim().toLowerCase(), String.valueOf(listId) } , null);
            // A title already used by another list returns false without updating.
            if ( cursor != null && cursor.getCount() > 0 ) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("title", title.trim());
            int updated = resolver.update(ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId), values, null, null);
            // True only if a row was updated, so an unknown listId returns false.
            return updated > 0;
        } catch (Throwable th) {
        } finally {
            if ( cursor != null ) cursor.close();
        }
        return false;
    }

    /**
     * Updates shopping category name unless another category already has that name.
     */
    public static void renameCategory(String title, long categoryId) {
        // A blank or null title makes the call a silent no-op, and the caller gets no result
        // either way.
        if (title == null || "".equals(title.trim())) return;
        Cursor cursor = null;
        try{
            ContentResolver resolver = ShopBerryApplication.getResolver();
            //Check if any categories exist with same name in db
            cursor = resolver.query(CategoryColumns.contentUri, CategoryColumns.titleProjection,
                "lower(category_title)=? AND _id!=?",
                new String[]{ title.trim().toLowerCase(), String.valueOf(categoryId) } , null);
            // A name already used by another category leaves the category unchanged, with no
            // signal to the caller.
            if ( cursor != null && cursor.getCount() > 0 ) return;
            ContentValues values = new ContentValues();
            values.put("category_title", title.trim());
            resolver.update(ContentUris.withAppendedId(CategoryColumns.contentUri, categoryId), values, null, null);
        } catch (Throwable th) {
        } finally {
            if ( cursor != null) cursor.close();
        }
    }

    /**
     * Renames the category when categoryId is above 0, else adds a category with that title.
     */
    public static void saveCategory(String title, long categoryId) {
        // A positive id renames that category. Zero or negative creates one, and
        // findOrCreateCategory silently skips titles that already exist.
        if (categoryId > 0) {
            renameCategory(title, categoryId);
        } else {
            findOrCreateCategory(title);
        }
    }

    /**
     * Creates shopping list in tables.
     * @return listId
     */
    public static long createListWithNotes(Context context, String title, long dueTime, String notes) {
        // A blank or null title returns 0 without any query.
        if (title == null || "".equals(title.trim())) return 0;
        long listId = 0;
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            String checkForDuplicate = "lower(title)=? ";
            //Check if a list with this title exists; if so, append the current date to the title
            cursor = resolver.query(ShoppingListContract.CONTENT_URI, ShoppingListContract.SINGLE_ID_PROJECTION, checkForDuplicate,
                    new String[]{ title.trim().toLowerCase() } , null);
            if ( cursor != null && cursor.getCount() > 0 ) {
                // A clash appends the current formatted date and time to the title. The suffixed
                // title is not checked again.
                title = title.trim() + " " + DateFormats.getInstance().formatDateTime(new Date());
            }
            ContentValues values = new ContentValues();
            values.put("title", title.trim());
            values.put("checked_items", 0);
            values.put("total_items", 0);
            values.put("total_price", 0);
            // Unlike findOrCreateList, the due time comes from the caller. A value of 0 means no
            // due date and no alarms.
            values.put("expired_time", dueTime);
            // A null notes value is stored as an empty string.
            values.put("notes", notes == null ? "" : notes);
            Uri uri = resolver.insert(ShoppingListContract.CONTENT_URI, values);
            listId = Long.parseLong(uri.getPathSegments().get(1));
            // Receives the title, including any date suffix, so alarms carry the stored name.
            scheduleExpiryAlarms(context, dueTime, listId, title, uri);
        } catch (Throwable th) {
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
        return listId;
    }

    /**
     * Sets shopping list alarms.
     */
    public static void scheduleExpiryAlarms(Context context, long dueTime, long listId, String title, Uri uri) {
        // Nothing happens for a zero or negative due time.
        if (dueTime > 0) {
            SharedPreferences prefs = context.getSharedPreferences("shopBerry", Context.MODE_PRIVATE);
            // Alarms are on unless the preference has been set to false.
            if (prefs.getBoolean("shopberry.expired_list.allow_alarm", true)) {
                // The preference is a comma-separated string and defaults to "1,3".
                String alarmTime = prefs.getString("shopberry.expired_list.alarm_time", "1,3");
                if ( alarmTime != null && !"".equals(alarmTime.trim()) ) {
                    Date alarmDate = new Date(dueTime);
                    //set alarms for intervals in alarmTime in days
                    StringTokenizer st = new StringTokenizer(alarmTime, ",");
                    while (st.hasMoreTokens()) {
                        // Each token is parsed on its own, with no trimming. In "1, 3" the token "
                        // 3" fails Integer.parseInt and is skipped, while the alarm for 1 is still
                        // persisted.
                        try {
                            AlarmScheduler.getInstance().persistAlarm(context, listId, Integer.parseInt(st.nextToken()), title.trim(), alarmDate);
                        } catch (Throwable th) {}
                    }
                    ContentResolver resolver = ShopBerryApplication.getResolver();
                    ContentValues alarms = new ContentValues();
                    // The full preference string is stored on the list, even if some of its tokens
                    // failed to schedule.
                    alarms.put("alarm_time", alarmTime);
                    // With a null uri, the list's URI is built from listId.
                    resolver.update(uri == null ? ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId) : uri, alarms, null, null);
                }
            }
        }
    }

    /**
     * Checks whether the list has no unchecked items.
     * @return true if empty
     */
    public static boolean isListUncheckedEmpty(long listId) {
        // A non-positive id counts as empty, with no query.
        if ( listId <= 0 ) return true;
        Cursor cursor = null;
        try{
            ContentResolver resolver = ShopBerryApplication.getResolver();

            // Counts this list's unchecked rows. The result is a single count row.
            cursor = resolver.query(ShoppingListItemContract.CONTENT_URI, ShoppingListItemContract.PROJECTION_COUNT,
                    "list_id=? AND checked=?",
                    new String[]{ String.valueOf(listId), "0" } , null);
            // A null cursor or no count row is treated as empty.
            if ( cursor == null || cursor.getCount() == 0 ) return true;
            cursor.moveToFirst();
            return cursor.getInt(0) == 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Checks if there are any favorite items in application.
     * @return true if favorites exist
     */
    public static boolean hasFavorites() {
        Cursor cursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            // The selection names the product table explicitly, product.favorites, in the
            // condition.
            cursor = resolver.query(ProductColumns.contentUri, ProductColumns.idProjection,
                    "product.favorites=1", null, null);
            // True as soon as at least one favourite product exists.
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Delete all expired alarms from database.
     */
    public static int deleteAllAlarms() {
        // Deletes through the provider's expired-alarms URI and returns the affected row count.
        // Exceptions are not caught.
        ContentResolver resolver = ShopBerryApplication.getResolver();
        return resolver.delete(AlarmNotificationColumns.expiredUri, null, null);
    }

    /**
     * Delete all alarms from database for specified owner (list_id).
     */
    public static int deleteAlarmsForOwner(long ownerId) {
        ContentResolver resolver = ShopBerryApplication.getResolver();
        // owner_type is fixed to "1", so only alarms with that owner type and this owner id are
        // deleted.
        return resolver.delete(AlarmNotificationColumns.contentUri, "owner_id=? AND owner_type=?",
                new String[]{ String.valueOf(ownerId), "1" });
    }

    /**
     * Create share text for shopping list, grouped by category.
     * Returns null if the list or its items can not be loaded.
     */
    public static String buildListShareText(long listId, String checkedStr, String titleStr, String listTitle, String dateStr, Date dueDate){
        // A non-positive id returns null with no query.
        if (listId <= 0) return null;
        Cursor cursor = null;
        // used first for the list header, then for the category groups
        Cursor categoryCursor = null;
        try {
            ContentResolver resolver = ShopBerryApplication.getResolver();
            Uri listUri = ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId);
            // When the caller gives no title, both the title and the due date are read from the
            // list row. A title supplied by the caller means the dueDate argument is used as
            // given.
            if (listTitle == null || "".equals(listTitle.trim())) {
                categoryCursor = resolver.query(listUri, ShoppingListContract.EXPIRED_PROJECTION, null, null, null);
                if (categoryCursor == null || categoryCursor.getCount() <= 0) return null;
                categoryCursor.moveToFirst();
                listTitle = categoryCursor.getString(categoryCursor.getColumnIndex("title"));
                long expiredTime = categoryCursor.getLong(categoryCursor.getColumnIndex("expired_time"));
                // A stored expiry of 0 keeps the caller's dueDate. Any positive value replaces it.
                if (expiredTime > 0) dueDate = new Date(expiredTime);
                // Closed before the variable is reassigned to the category query below.
                categoryCursor.close();
            }
            //Load categories with number of items in each
            categoryCursor = resolver.query(Uri.withAppendedPath(listUri, "categories"),
                    ShoppingListItemContract.PROJECTION_COUNT_BY_CATEGORY, null, null,
                    "product_category.category_title ASC");
            if (categoryCursor == null || categoryCursor.getCount() <= 0) return null;
            //Load items in the same order as the categories
            cursor = resolver.query(Uri.withAppendedPath(listUri, "items"),
                    ShoppingListItemContract.PROJECTION_CHECKED, null, null,
                    "product_category.category_title ASC, product.product_name ASC");
            if (cursor == null || cursor.getCount() <= 0) return null;
            StringBuffer result = new StringBuffer();
            result.append(titleStr).append(": ").append(listTitle).append("\n");
            // The due line is written only when both a date and its label are present.
            if (dueDate != null && dateStr != null) {
                result.append(dateStr).append(": ")
                        .append(DateFormats.getInstance().formatDateTime(dueDate)).append("\n");
            }
            result.append("\n");
            categoryCursor.moveToFirst();
            // position runs across all categories. With counts 2 and 1, the first category reads
            // item rows 0 and 1 and the second reads row 2.
            int position = 0;
            int nameIndex = cursor.getColumnIndex("product_name");
            int measureIndex = cursor.getColumnIndex("measure");
            int qIndex = cursor.getColumnIndex("quantity");
            int checkedIndex = cursor.getColumnIndex("checked");
            do {
                // The first column of the category row is written as the heading between "=="
                // marks. The second column is read as its item count.
                result.append("==").append(categoryCursor.getString(0)).append("==");
                int itemCount = categoryCursor.getInt(1);
                for (int n = 0; n < itemCount; n++) {
                    cursor.moveToPosition(position);
                    double quantity = cursor.getDouble(qIndex);
                    result.append("\n").append(cursor.getString(nameIndex)).append(" ");
                    // Quantity and measure appear only for a positive quantity, for example "Milk
                    // (2.0 l)".
                    if (quantity > 0) {
                        result.append("(").append(quantity).append(" ")
                                .append(cursor.getString(measureIndex)).append(")");
                    }
                    // Checked items are marked with the caller's checkedStr in square brackets.
                    if (cursor.getInt(checkedIndex) == 1) {
                        result.append("  [").append(checkedStr).append("]");
                    }
                    position++;
                }
                result.append("\n");
            } while (categoryCursor.moveToNext());
            return result.toString();
        } finally {
            // Both cursors are closed here on every exit path, including the early null returns.
            if (categoryCursor != null) categoryCursor.close();
            if (cursor != null) cursor.close();
        }
    }
}
